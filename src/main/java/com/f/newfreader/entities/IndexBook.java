package com.f.newfreader.entities;

/**
 * A book in the "last read" strip of the shelf, kept in the xUtils database.
 */
public class IndexBook {

	private int id;
	private String bookId;
	private long readTime;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}
}
