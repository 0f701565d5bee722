/*
 * Holds one nearby reader and the book that reader has open, as a plain bean filled through its
 * setters. Every value, including distance, sex, grade, star and people, is kept as a String
 * exactly as given. Anything numeric or coded must therefore be parsed or compared by the caller,
 * and every field starts as null.
 */
package com.f.newfreader.entities;

/**
 * A nearby reader with the book he reads.
 */
public class PeopleNearModel {

	private String loginName;
	private String usetName;
	private String iconUrl;
	/**
	 * Stored as text with no unit or number check, so sorting readers by distance needs parsing
	 * first; a null or non-numeric value stays as it is.
	 */
	private String distance;
	private String bookId;
	private String bookName;
	private String bookAuthor;
	private String bookCoverPath;
	private String sign;
	private String sex;
	private String grade;
	private String star;
	private String people;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUsetName() {
		return usetName;
	}

	public void setUsetName(String usetName) {
		this.usetName = usetName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getPeople() {
		return people;
	}

	public void setPeople(String people) {
		this.people = people;
	}
}
