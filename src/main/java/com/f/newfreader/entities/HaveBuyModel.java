/*
 * Plain data holder for one book the user has bought or borrowed. It mixes book fields with record
 * fields such as the begin and end times and the borrower. Setters store values unchanged and
 * nothing is validated. Every field is a String, so unset values stay null and times arrive as
 * text for the caller to parse.
 */
package com.f.newfreader.entities;

/**
 * A bought or borrowed book of a user.
 */
public class HaveBuyModel {

	private String bookId;
	private String bookName;
	private String bookAuthor;
	private String bookFileType;
	/**
	 * Status is free text as received; this class gives it no meaning.
	 */
	private String status;
	private String bookCoverPath;
	/**
	 * Begin and end times are kept as text, not as parsed dates, so any comparison needs parsing
	 * first.
	 */
	private String beginTime;
	private String endTime;
	private String recordId;
	private String bookClass;
	private String bookBorrower;
	private String bookAvater;
	private String borrowerName;
	private String bookContent;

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

	public void setBookFileType(String bookFileType) {
		this.bookFileType = bookFileType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public void setBookClass(String bookClass) {
		this.bookClass = bookClass;
	}

	public String getBookBorrower() {
		return bookBorrower;
	}

	public void setBookBorrower(String bookBorrower) {
		this.bookBorrower = bookBorrower;
	}

	public void setBookAvater(String bookAvater) {
		this.bookAvater = bookAvater;
	}

	public String getBorrowerName() {
		return borrowerName;
	}

	public void setBorrowerName(String borrowerName) {
		this.borrowerName = borrowerName;
	}

	public String getBookContent() {
		return bookContent;
	}

	public void setBookContent(String bookContent) {
		this.bookContent = bookContent;
	}
}
