/*
 * Bean for a comment that can be put into an Intent or Bundle because it implements Parcelable.
 * writeToParcel writes all twenty-two fields in declaration order, and the private Parcel
 * constructor reads them back in that same order, so the two lists must change together. All
 * fields are Strings except isFavorite, which travels as an int.
 */
package com.f.newfreader.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment (a record) on a book or a crowdfunding project, with its author and book.
 */
public class CommentEntity implements Parcelable {

	private String id;
	private String cid;
	private String recordId;
	private String type;
	private String title;
	private String content;
	/**
	 * The star rating is kept as text; converting it to a number is left to the caller.
	 */
	private String star;
	private String deviceOS;
	private String time;
	private String reply;
	private String smileNum;
	/**
	 * The only field that is not a String; it is false until set.
	 */
	private boolean isFavorite;
	private String loginName;
	private String userId;
	private String userName;
	private String userNick;
	private String avatar;
	private String user_rank;
	private String bookId;
	private String bookName;
	private String bookAuthor;
	private String bookCoverPath;

	public void setId(String id) {
		this.id = id;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getSmileNum() {
		return smileNum;
	}

	public void setSmileNum(String smileNum) {
		this.smileNum = smileNum;
	}

	public boolean getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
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

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}

	/**
	 * Public no-argument constructor for building an instance and filling it through the setters.
	 */
	public CommentEntity() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. A Parcel carries no field
	 * names, so one mismatch silently shifts every later value.
	 */
	private CommentEntity(Parcel in) {
		id = in.readString();
		cid = in.readString();
		recordId = in.readString();
		type = in.readString();
		title = in.readString();
		content = in.readString();
		star = in.readString();
		deviceOS = in.readString();
		time = in.readString();
		reply = in.readString();
		smileNum = in.readString();
		// 1 means favourite; any other int reads as false.
		isFavorite = in.readInt() == 1;
		loginName = in.readString();
		userId = in.readString();
		userName = in.readString();
		userNick = in.readString();
		avatar = in.readString();
		user_rank = in.readString();
		bookId = in.readString();
		bookName = in.readString();
		bookAuthor = in.readString();
		bookCoverPath = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here defines the layout that the Parcel constructor reads back; a new field
		// has to be written and read at the same position in both.
		dest.writeString(id);
		dest.writeString(cid);
		dest.writeString(recordId);
		dest.writeString(type);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(star);
		dest.writeString(deviceOS);
		dest.writeString(time);
		dest.writeString(reply);
		dest.writeString(smileNum);
		// The flag is stored as the int 1 for true and 0 for false.
		dest.writeInt(isFavorite ? 1 : 0);
		dest.writeString(loginName);
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeString(userNick);
		dest.writeString(avatar);
		dest.writeString(user_rank);
		dest.writeString(bookId);
		dest.writeString(bookName);
		dest.writeString(bookAuthor);
		dest.writeString(bookCoverPath);
	}

	/**
	 * Required by the Parcelable contract. The system calls createFromParcel when it unpacks an
	 * instance, for example from Intent extras.
	 */
	public static final Parcelable.Creator<CommentEntity> CREATOR = new Parcelable.Creator<CommentEntity>() {
		@Override
		public CommentEntity createFromParcel(Parcel in) {
			return new CommentEntity(in);
		}

		@Override
		public CommentEntity[] newArray(int size) {
			// Returns an array of nulls of the requested size, which Parcel fills when it reads
			// arrays of this type.
			return new CommentEntity[size];
		}
	};
}
