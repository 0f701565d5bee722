/*
 * Data holder for another user's profile, filled through setters with values stored unchanged.
 * Counts such as fans, collect and bookNum are Strings, while the follow flag is a boolean. The
 * attention count and the isAttention flag share the setter name setAttention, so the argument
 * type decides which one is set.
 */
package com.f.newfreader.entities;

import java.util.List;

/**
 * Another user: a row of the follow/fans lists or the header of his user centre. attention is
 * the number of people he follows; isAttention says whether the current user follows him.
 */
public class OtherUserInfo {

	private String userId;
	private String userName;
	private String userNick;
	private String avatar;
	private String user_rank;
	private String email;
	private String gender;
	private String mobileNo;
	private String introduction;
	/**
	 * Set by setAttention(String), for example setAttention("12"); setAttention(true) sets the
	 * flag instead.
	 */
	private String attention;
	/**
	 * False until set, meaning the current user does not follow him.
	 */
	private boolean isAttention;
	private String collect;
	private String fans;
	private String experience;
	private String bookNum;
	private String note;
	/**
	 * Comments are held as CommentEntity beans; the list is null when none has been supplied.
	 */
	private List<CommentEntity> comments;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNick() {
		return userNick;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setUser_rank(String user_rank) {
		this.user_rank = user_rank;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getAttention() {
		return attention;
	}

	public void setAttention(String attention) {
		this.attention = attention;
	}

	/**
	 * The flag's getter is isAttention and the count's getter is getAttention; they read two
	 * separate fields.
	 */
	public boolean isAttention() {
		return isAttention;
	}

	public void setAttention(boolean isAttention) {
		this.isAttention = isAttention;
	}

	public String getCollect() {
		return collect;
	}

	public void setCollect(String collect) {
		this.collect = collect;
	}

	public String getFans() {
		return fans;
	}

	public void setFans(String fans) {
		this.fans = fans;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public String getBookNum() {
		return bookNum;
	}

	public void setBookNum(String bookNum) {
		this.bookNum = bookNum;
	}

	public String getNote() {
		return note;
	}

	public List<CommentEntity> getComments() {
		return comments;
	}

	public void setComments(List<CommentEntity> comments) {
		this.comments = comments;
	}
}
