/*
 * Describes one shelf book: the stored columns, server data such as price and share link, the
 * local file path, the reading position, and two runtime-only values. Books imported from disk
 * come from createFromLocalPath, which fills only the name, type, path, a random id and the local
 * flag. The class also travels between Android components as a Parcel, so the constructor that
 * reads it and writeToParcel must list the same fields in the same order.
 */
package com.f.newfreader.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * A book on the shelf, kept in the xUtils database (isLocal marks an imported file). The reading
 * position is copied in from the user's RelationTable row. tryBuy (set by the reader when the
 * trial ends and the user wants to buy) and the download row are not stored; the parcel carries
 * everything but the download row.
 */
public class ShelfBook implements Parcelable {

	/**
	 * No accessor exists for id; xUtils DbUtils treats an int field named id as the table key by
	 * default and fills it itself. It is still parcelled, so a copy keeps its row key.
	 */
	private int id;
	private String bookId;
	private String bookName;
	private String bookAuthor;
	private String bookPrice;
	private String bookMemberprice;
	private String bookFileType;
	private String bookSize;
	private String bookContent;
	private String bookType;
	private String downloadPath;
	private String bookCoverPath;
	private String bookLocalPath;
	private String shareUrl;
	private boolean isLocal;
	private boolean isTrial;
	private int readingChapter;
	private int readingCurrentPage;
	private float readingProgress;
	private int readingTotalPage;
	/**
	 * The transient keyword keeps xUtils from storing this column, but it does not affect the
	 * hand-written parcel code, which still writes and reads it.
	 */
	private transient boolean tryBuy;
	/**
	 * This value is not written to the parcel, so a copy rebuilt from a Parcel has it as null.
	 */
	private transient DownloadInfo downloadinfo;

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

	public String getBookPrice() {
		return bookPrice;
	}

	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}

	public String getBookMemberprice() {
		return bookMemberprice;
	}

	public void setBookMemberprice(String bookMemberprice) {
		this.bookMemberprice = bookMemberprice;
	}

	public String getBookFileType() {
		return bookFileType;
	}

	public void setBookFileType(String bookFileType) {
		this.bookFileType = bookFileType;
	}

	public String getBookSize() {
		return bookSize;
	}

	public void setBookSize(String bookSize) {
		this.bookSize = bookSize;
	}

	public void setBookContent(String bookContent) {
		this.bookContent = bookContent;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}

	public String getBookLocalPath() {
		return bookLocalPath;
	}

	public void setBookLocalPath(String bookLocalPath) {
		this.bookLocalPath = bookLocalPath;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public boolean isTrial() {
		return isTrial;
	}

	public void setTrial(boolean isTrial) {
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

	public boolean isTryBuy() {
		return tryBuy;
	}

	public void setTryBuy(boolean tryBuy) {
		this.tryBuy = tryBuy;
	}

	public DownloadInfo getDownloadinfo() {
		return downloadinfo;
	}

	public void setDownloadinfo(DownloadInfo downloadinfo) {
		this.downloadinfo = downloadinfo;
	}

	/**
	 * A book imported from a file: named after the file, typed by its lower-case extension, with a new
	 * unique book id (used for its cover and cache paths).
	 */
	public static ShelfBook createFromLocalPath(String path) {
		ShelfBook book = new ShelfBook();
		// Only the last path segment is used. A null path makes new File throw
		// NullPointerException, and the file is not checked to exist.
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// A random UUID, so importing the same file twice gives two books with different ids.
		book.bookId = UUID.randomUUID().toString();
		// The test dot > 0 keeps whole a name that starts with its only dot. For
		// "/sdcard/a/My.Novel.TXT" dot is 8, giving the name "My.Novel" and the type "txt".
		// ".hidden" gives dot 0 and "README" gives -1, so both keep the full name and get an empty
		// type.
		book.bookName = dot > 0 ? name.substring(0, dot) : name;
		// Locale.ENGLISH keeps the lowercasing independent of the device locale; a Turkish locale,
		// for example, would turn "I" into a dotless i. A trailing dot, as in "a.", yields an
		// empty type.
		book.bookFileType = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
		book.bookLocalPath = path;
		book.isLocal = true;
		return book;
	}

	/**
	 * Declaring the parcel constructor removes Java's default constructor, so this public no-arg
	 * one has to be written out for plain new ShelfBook() and for reflective creation by the
	 * database layer.
	 */
	public ShelfBook() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Adding, removing or
	 * reordering a field on only one side shifts every later read and corrupts the copy.
	 */
	private ShelfBook(Parcel in) {
		id = in.readInt();
		bookId = in.readString();
		bookName = in.readString();
		bookAuthor = in.readString();
		bookPrice = in.readString();
		bookMemberprice = in.readString();
		bookFileType = in.readString();
		bookSize = in.readString();
		bookContent = in.readString();
		bookType = in.readString();
		downloadPath = in.readString();
		bookCoverPath = in.readString();
		bookLocalPath = in.readString();
		shareUrl = in.readString();
		// Booleans travel as ints: 1 reads as true, and any other value reads as false.
		isLocal = in.readInt() == 1;
		isTrial = in.readInt() == 1;
		readingChapter = in.readInt();
		readingCurrentPage = in.readInt();
		readingProgress = in.readFloat();
		readingTotalPage = in.readInt();
		tryBuy = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(bookId);
		dest.writeString(bookName);
		dest.writeString(bookAuthor);
		dest.writeString(bookPrice);
		dest.writeString(bookMemberprice);
		dest.writeString(bookFileType);
		dest.writeString(bookSize);
		dest.writeString(bookContent);
		dest.writeString(bookType);
		dest.writeString(downloadPath);
		dest.writeString(bookCoverPath);
		dest.writeString(bookLocalPath);
		dest.writeString(shareUrl);
		dest.writeInt(isLocal ? 1 : 0);
		dest.writeInt(isTrial ? 1 : 0);
		dest.writeInt(readingChapter);
		dest.writeInt(readingCurrentPage);
		dest.writeFloat(readingProgress);
		dest.writeInt(readingTotalPage);
		dest.writeInt(tryBuy ? 1 : 0);
	}

	/**
	 * Android finds this creator through a public static field named CREATOR and uses it to
	 * rebuild ShelfBook objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ShelfBook> CREATOR = new Parcelable.Creator<ShelfBook>() {
		@Override
		public ShelfBook createFromParcel(Parcel in) {
			return new ShelfBook(in);
		}

		@Override
		public ShelfBook[] newArray(int size) {
			return new ShelfBook[size];
		}
	};
}
