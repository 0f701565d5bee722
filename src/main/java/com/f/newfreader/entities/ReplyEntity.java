/*
 * Carries one reply or like under a comment record, with the author's avatar, names and device
 * text, as a bean filled through setters. All ten values are Strings kept exactly as given, so
 * star and time are neither parsed nor validated here.
 */
package com.f.newfreader.entities;

/**
 * A reply to a comment, or a like of it (then replyId holds the smile id).
 */
public class ReplyEntity {

	private String replyId;
	private String recordId;
	private String content;
	private String deviceOS;
	/**
	 * The star rating is kept as text, so any numeric use needs parsing by the reader of this
	 * object.
	 */
	private String star;
	private String time;
	private String avatar;
	private String nickName;
	private String userName;
	private String user_rank;

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUser_rank(String user_rank) {
		this.user_rank = user_rank;
	}
}
