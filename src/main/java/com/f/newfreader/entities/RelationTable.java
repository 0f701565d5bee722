/*
 * Keeps one user-to-book row with the book's type, its trial flag and the reading position, all
 * set and read through plain accessors. Nothing here checks that the page numbers or the progress
 * stay in range or agree with each other.
 */
package com.f.newfreader.entities;

/**
 * Links a user to a shelf book in the xUtils database: the book type, the trial flag and the
 * user's reading position in it.
 */
public class RelationTable {

	/**
	 * xUtils DbUtils uses a field named id as the table key by default; no accessor exists here,
	 * so only the database sets it.
	 */
	private int id;
	private String userId;
	private String bookId;
	private String bookType;
	private boolean isTrial;
	private int readingChapter;
	private int readingCurrentPage;
	private float readingProgress;
	private int readingTotalPage;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public boolean getIsTrial() {
		return isTrial;
	}

	public void setIsTrial(boolean isTrial) {
		this.isTrial = isTrial;
	}

	public int getReadingChapter() {
		return readingChapter;
	}

	public void setReadingChapter(int readingChapter) {
		this.readingChapter = readingChapter;
	}

	public int getReadingCurrentPage() {
		return readingCurrentPage;
	}

	public void setReadingCurrentPage(int readingCurrentPage) {
		this.readingCurrentPage = readingCurrentPage;
	}

	public float getReadingProgress() {
		return readingProgress;
	}

	public void setReadingProgress(float readingProgress) {
		this.readingProgress = readingProgress;
	}

	public int getReadingTotalPage() {
		return readingTotalPage;
	}

	public void setReadingTotalPage(int readingTotalPage) {
		this.readingTotalPage = readingTotalPage;
	}
}
