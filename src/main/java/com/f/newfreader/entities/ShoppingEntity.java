/*
 * Holds one cart entry for a book, keyed by its releaselibID, with both the regular price and the
 * member price, plus display data and the time it was added. All values are Strings kept as given,
 * so prices must be parsed before any sum or comparison, and nothing here checks that they are
 * numeric.
 */
package com.f.newfreader.entities;

/**
 * A book in the shopping cart.
 */
public class ShoppingEntity {

	private String releaselibID;
	private String bookPrice;
	private String memberprice;
	private String bookName;
	private String bookAuthor;
	private String bookCoverPath;
	private String addTime;

	public String getReleaselibID() {
		return releaselibID;
	}

	public void setReleaselibID(String releaselibID) {
		this.releaselibID = releaselibID;
	}

	public String getBookPrice() {
		return bookPrice;
	}

	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}

	public String getMemberprice() {
		return memberprice;
	}

	public void setMemberprice(String memberprice) {
		this.memberprice = memberprice;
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

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
}
