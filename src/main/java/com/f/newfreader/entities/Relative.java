package com.f.newfreader.entities;

/**
 * A related book shown in the gallery of the book detail page.
 */
public class Relative {

	private String bookId;
	private String bookName;
	private String bookCoverPath;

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

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}
}
