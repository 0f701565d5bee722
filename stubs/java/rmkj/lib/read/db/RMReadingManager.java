// Stand-in for the reading engine's RMReadingManager (not the library): notes (tb_book_notes) and bookmarks
// (tb_book_marks) of one book and user in SQLite.
package rmkj.lib.read.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RMReadingManager extends SQLiteOpenHelper {
	private static final String NOTES = "tb_book_notes";
	private static final String MARKS = "tb_book_marks";
	private static final String COLUMNS = "(id integer primary key autoincrement, book_key text, loginName text,"
			+ " create_time text, select_text text, note_text text, object text, object1 text, object2 text,"
			+ " spine_index integer, start_pos integer, end_pos integer)";
	private final String bookKey;
	private final String loginName;
	/** Made for no user (the user centre's managers): notes of every user are read. */
	private final boolean everyUser;

	public RMReadingManager(Context context, String bookKey, String loginName) {
		super(context, "rmreading.db", null, 1);
		this.bookKey = bookKey;
		this.loginName = loginName == null ? "" : loginName;
		this.everyUser = loginName == null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + NOTES + COLUMNS);
		db.execSQL("create table " + MARKS + COLUMNS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<RMReadingNote> queryLoginNotes(String sql, String loginName) {
		return list(getReadableDatabase().rawQuery(sql, new String[] { loginName }));
	}

	public int getNoteSize(String bookKey) {
		return (int) android.database.DatabaseUtils.queryNumEntries(getReadableDatabase(), NOTES, "book_key=?",
				new String[] { bookKey });
	}

	/** Notes of a book for this manager's user, as bookmarks are. */
	public List<RMReadingNote> getNotes(String bookKey) {
		return list(getReadableDatabase().query(NOTES, null, everyUser ? "book_key=?" : "book_key=? and loginName=?",
				everyUser ? new String[] { bookKey } : new String[] { bookKey, loginName }, null, null,
				"spine_index, start_pos"));
	}

	public boolean deleteNote(String noteID) {
		return getWritableDatabase().delete(NOTES, "id=?", new String[] { noteID }) > 0;
	}

	public void addNote(RMReadingNote note) {
		insert(NOTES, note);
	}

	/** Bookmarks of this manager's book and user. */
	public List<RMReadingNote> getBookmarks() {
		return list(getReadableDatabase().query(MARKS, null, "book_key=? and loginName=?",
				new String[] { bookKey, loginName }, null, null, "spine_index, start_pos"));
	}

	public void addBookmark(RMReadingNote mark) {
		insert(MARKS, mark);
	}

	public boolean deleteBookmark(String id) {
		return getWritableDatabase().delete(MARKS, "id=?", new String[] { id }) > 0;
	}

	private void insert(String table, RMReadingNote n) {
		n.bookKey = bookKey;
		n.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		ContentValues v = new ContentValues();
		v.put("book_key", n.bookKey);
		v.put("loginName", loginName);
		v.put("create_time", n.createDate);
		v.put("select_text", n.selectText);
		v.put("note_text", n.noteText);
		v.put("object", n.object);
		v.put("object1", n.object1);
		v.put("object2", n.object2);
		v.put("spine_index", n.spineIndex);
		v.put("start_pos", n.start);
		v.put("end_pos", n.end);
		n.noteID = String.valueOf(getWritableDatabase().insert(table, null, v));
	}

	private static List<RMReadingNote> list(Cursor c) {
		List<RMReadingNote> list = new ArrayList<RMReadingNote>();
		while (c.moveToNext()) {
			RMReadingNote n = new RMReadingNote();
			n.noteID = c.getString(c.getColumnIndex("id"));
			n.bookKey = c.getString(c.getColumnIndex("book_key"));
			n.createDate = c.getString(c.getColumnIndex("create_time"));
			n.selectText = c.getString(c.getColumnIndex("select_text"));
			n.noteText = c.getString(c.getColumnIndex("note_text"));
			n.object = c.getString(c.getColumnIndex("object"));
			n.object1 = c.getString(c.getColumnIndex("object1"));
			n.object2 = c.getString(c.getColumnIndex("object2"));
			n.spineIndex = c.getInt(c.getColumnIndex("spine_index"));
			n.start = c.getInt(c.getColumnIndex("start_pos"));
			n.end = c.getInt(c.getColumnIndex("end_pos"));
			list.add(n);
		}
		c.close();
		return list;
	}
}
