/*
 * Holds the signed-in user's account, profile and counters, all as Strings filled by setters; the
 * balance and the follower, note, collection, read and book counts are not parsed here. The object
 * in UserManager.currentUserInfo is read and updated in place by screens such as the profile and
 * borrow pages. clean empties it instead of replacing it, so every holder of that reference sees
 * the signed-out state.
 */
package com.f.newfreader.entities;

/**
 * The signed-in user, as login.do reports it.
 */
public class UserInfo {

	private String userId;
	private String userAccount;
	private String userPassWord;
	private String userNick;
	private String iconUrl;
	private String balance;
	private String attention;
	private String fans;
	private String note;
	private String collect;
	private String readNum;
	private String bookNum;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUserPassWord() {
		return userPassWord;
	}

	public void setUserPassWord(String userPassWord) {
		this.userPassWord = userPassWord;
	}

	public String getUserNick() {
		return userNick;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getAttention() {
		return attention;
	}

	public void setAttention(String attention) {
		this.attention = attention;
	}

	public String getFans() {
		return fans;
	}

	public void setFans(String fans) {
		this.fans = fans;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getCollect() {
		return collect;
	}

	public void setCollect(String collect) {
		this.collect = collect;
	}

	public String getReadNum() {
		return readNum;
	}

	public void setReadNum(String readNum) {
		this.readNum = readNum;
	}

	public String getBookNum() {
		return bookNum;
	}

	public void setBookNum(String bookNum) {
		this.bookNum = bookNum;
	}

	/**
	 * Forgets everything, which signs the user out (UserManager.isLogin checks the user id).
	 */
	public void clean() {
		// After this every getter returns null; UserBorrowFragment.getBorrowList checks
		// UserManager.isLogin before it concatenates the account into a URL.
		userId = null;
		userAccount = null;
		userPassWord = null;
		userNick = null;
		iconUrl = null;
		balance = null;
		attention = null;
		fans = null;
		note = null;
		collect = null;
		readNum = null;
		bookNum = null;
	}
}
