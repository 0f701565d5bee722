/*
 * Plain data holder for the detail of one crowdfunding project together with the book it offers.
 * It has no logic: each setter stores its argument as given and each getter returns it unchanged,
 * so fields never set stay null. Every value, counts and times included, is kept as a String, so a
 * caller needing a number or a date has to parse it.
 */
package com.f.newfreader.entities;

/**
 * A crowdfunding project with its book.
 */
public class AllChipDetailModel {

	/**
	 * Identifiers are plain strings; nothing here checks that they are present or unique.
	 */
	private String id;
	private String releaselibID;
	private String picLink;
	private String title;
	private String status;
	private String contentDes;
	private String addTime;
	private String pubTime;
	/**
	 * Count fields are text, so a value such as "120" must be parsed before any arithmetic.
	 */
	private String hitCount;
	private String starTime;
	private String endTime;
	private String users;
	private String userReal;
	private String commentCount;
	private String okCount;
	private String shareCount;
	private String shareUrl;
	/**
	 * The fields from here to the end describe the project's book rather than the project itself.
	 */
	private String bookAuthor;
	private String bookAuthordes;
	private String bookContent;
	private String bookCoverPath;
	private String bookDownLoadPath;
	private String bookFileType;
	private String bookName;
	private String categoryName;

	public void setId(String id) {
		this.id = id;
	}

	public String getReleaselibID() {
		return releaselibID;
	}

	public void setReleaselibID(String releaselibID) {
		this.releaselibID = releaselibID;
	}

	public String getPicLink() {
		return picLink;
	}

	public void setPicLink(String picLink) {
		this.picLink = picLink;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getContentDes() {
		return contentDes;
	}

	public void setContentDes(String contentDes) {
		this.contentDes = contentDes;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public void setHitCount(String hitCount) {
		this.hitCount = hitCount;
	}

	public void setStarTime(String starTime) {
		this.starTime = starTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getUserReal() {
		return userReal;
	}

	public void setUserReal(String userReal) {
		this.userReal = userReal;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getOkCount() {
		return okCount;
	}

	public void setOkCount(String okCount) {
		this.okCount = okCount;
	}

	public String getShareCount() {
		return shareCount;
	}

	public void setShareCount(String shareCount) {
		this.shareCount = shareCount;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public void setBookAuthordes(String bookAuthordes) {
		this.bookAuthordes = bookAuthordes;
	}

	public String getBookContent() {
		return bookContent;
	}

	public void setBookContent(String bookContent) {
		this.bookContent = bookContent;
	}

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}

	public String getBookDownLoadPath() {
		return bookDownLoadPath;
	}

	public void setBookDownLoadPath(String bookDownLoadPath) {
		this.bookDownLoadPath = bookDownLoadPath;
	}

	public String getBookFileType() {
		return bookFileType;
	}

	public void setBookFileType(String bookFileType) {
		this.bookFileType = bookFileType;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
