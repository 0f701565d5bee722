/*
 * Plain bean for one row of the crowdfunding list. All six values are Strings and are stored and
 * returned unchanged.
 */
package com.f.newfreader.entities;

/**
 * A row of the crowdfunding list. date holds the days left, progress the percentage reached.
 */
public class AllChipModel {

	private String title;
	private String content;
	private String imgUrl;
	private String date;
	private String people;
	/**
	 * Holds text such as "75", which must be parsed before it can be used as a number.
	 */
	private String progress;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPeople() {
		return people;
	}

	public void setPeople(String people) {
		this.people = people;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}
}
