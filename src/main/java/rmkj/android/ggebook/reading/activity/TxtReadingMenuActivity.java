/*
 * Fills the reading menu with three lists: chapter titles from the document in
 * RMReadController.GLOBAL_DATA, and the bookmarks and notes read from db. Each adapter call
 * reloads marks or notes, so a tapped row position indexes the same list, and every tap ends in
 * back, which sets the result and closes the menu. The book arrives in the activity_book_key
 * extra.
 */
package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;

import java.util.ArrayList;
import java.util.List;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;

/**
 * Reading menu of a TXT book: the open document's chapters, and the book's bookmarks and notes. A row tap returns
 * {chapter, character offset} under KEY_RESULT_DIR.
 */
public class TxtReadingMenuActivity extends ReadingMenuBaseActivity {
	private ShelfBook book;
	private RMReadingManager db;
	private List<RMReadingNote> marks;
	private List<RMReadingNote> notes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		book = getIntent().getParcelableExtra("activity_book_key");
		// Set before super.onCreate, so it exists during any base-class setup.
		db = new RMReadingManager(this, book.getBookId(), UserManager.getAccount(this));
		super.onCreate(savedInstanceState);
		setBookName(book.getBookName());
		setBookAuthor(book.getBookAuthor());
	}

	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return BookConfig.DOC_TYPE.TEXT;
	}

	protected BaseAdapter rows(List<String> rows) {
		return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
	}

	@Override
	protected BaseAdapter getDirAdapter() {
		List<String> rows = new ArrayList<String>();
		// Needs the reader's loaded document; the toc order fixes the row positions that
		// onDirItemClick maps back.
		for (RMEPUBZipObject.NavPoint p : RMReadController.GLOBAL_DATA.object.toc) {
			rows.add(p.title);
		}
		return rows(rows);
	}

	@Override
	protected BaseAdapter getBookMarkAdapter() {
		// Kept so onBookMarkItemClick maps a row position to the same bookmark.
		marks = db.getBookmarks();
		List<String> rows = new ArrayList<String>();
		for (RMReadingNote m : marks) {
			rows.add(m.createDate + "\n" + m.selectText);
		}
		return rows(rows);
	}

	@Override
	protected BaseAdapter getNoteAdapter() {
		notes = db.getNotes(book.getBookId());
		List<String> rows = new ArrayList<String>();
		for (RMReadingNote n : notes) {
			rows.add(n.selectText + "\n" + n.noteText);
		}
		return rows(rows);
	}

	protected void back(int spineIndex, int offset) {
		setResult(RESULT_OK, new Intent().putExtra(KEY_RESULT_DIR, new int[] { spineIndex, offset }));
		finish();
	}

	@Override
	public void onDirItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A chapter row jumps to the chapter's start, offset 0.
		back(RMReadController.GLOBAL_DATA.object.toc.get(position).spineIndex, 0);
	}

	@Override
	public void onBookMarkItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Bookmark and note rows return their chapter and start offset.
		back(marks.get(position).spineIndex, marks.get(position).start);
	}

	@Override
	public void onNoteItemClick(AdapterView<?> parent, View view, int position, long id) {
		back(notes.get(position).spineIndex, notes.get(position).start);
	}
}
