/*
 * Holds one book's note summary for a list row: its key, name, author, cover, last note time and
 * note count, all as Strings kept as given. Implementing Serializable lets an instance be put in
 * an Intent or Bundle as a serializable extra. The count and the time are not parsed here.
 */
package com.f.newfreader.entities;

import java.io.Serializable;

/**
 * A book with reading notes, as the note list shows it.
 */
public class UserNoteModel implements Serializable {

	private String bookKey;
	private String bookName;
	private String bookAuthor;
	private String bookCover;
	private String lastTime;
	private String noteCount;

	public String getBookKey() {
		return bookKey;
	}

	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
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

	public String getBookCover() {
		return bookCover;
	}

	public void setBookCover(String bookCover) {
		this.bookCover = bookCover;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(String noteCount) {
		this.noteCount = noteCount;
	}
}
