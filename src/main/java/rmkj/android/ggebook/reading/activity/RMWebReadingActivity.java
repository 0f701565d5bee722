/*
 * Shared reader for web-view books: the subclass getDocumentView builds epubview and container and
 * starts loading, and onLoadDone applies the saved settings, jumps to the saved position and sets
 * the progress range in chapters. The controller calls onJSClick for taps, onPageChange after page
 * turns and onSpineChanged with each chapter title. selectionListener keeps the latest selection
 * and any overlapping note for the content tool's copy, note and delete actions. Bookmarks and
 * notes go through db, keyed by book and account, and saveBookRecord writes the position back to
 * the book.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.EditText;

import com.f.newfreader.R;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.android.ggebook.reading.view.RMWebContentViewTool;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.view.RMEPUBView;

/**
 * Reader of EPUB and TXT books in an RMEPUBView: paging, chapters, settings, bookmarks and notes. The subclass builds
 * the view and controller in getDocumentView and starts loading.
 */
public abstract class RMWebReadingActivity extends ReadingBaseActivity<RMEPUBView> implements
		RMReadController.OnJSClickListener, RMReadController.OnPageChangeListener,
		RMReadController.OnSpineChangedListener, RMReadController.OnLoadListener,
		RMWebContentViewTool.RMEpubContentToolListener {
	protected RMEPUBView epubview;
	protected RMReadController container;
	protected ShelfBook book;
	private RMReadingManager db;
	/**
	 * The latest selection, read by the content tool actions; selectedNote is a saved note
	 * overlapping it, or null.
	 */
	private RMReadingNote selection;
	private RMReadingNote selectedNote;

	protected RMReadController.OnSelectionListener selectionListener = new RMReadController.OnSelectionListener() {
		public void onSelection(int spineIndex, int start, int end, String text, Rect rect) {
			selection = new RMReadingNote();
			selection.spineIndex = spineIndex;
			selection.start = start;
			selection.end = end;
			selection.selectText = text;
			selectedNote = null;
			for (RMReadingNote n : db.getNotes(book.getBookId())) {
				// Ranges overlap when each starts before the other ends: note 10–20 and selection
				// 15–30 overlap, 10–20 and 20–30 don't. If several overlap, the last one in the
				// list is kept.
				if (n.spineIndex == spineIndex && n.start < end && start < n.end) {
					selectedNote = n;
				}
			}
			RMWebContentViewTool tool = (RMWebContentViewTool) findViewById(R.id.contentTool);
			if (selectedNote == null) {
				tool.hideDeleteView();
			} else {
				tool.showDeleteView();
			}
			showContentTool(rect, selectedNote == null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// book, trial state and db are set before super.onCreate, ahead of any base-class setup.
		book = getBookBean();
		setInTrial(book.isTrial());
		db = new RMReadingManager(this, book.getBookId(), UserManager.getAccount(this));
		super.onCreate(savedInstanceState);
		setContentToolListener(this);
	}

	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return BookConfig.DOC_TYPE.TEXT;
	}

	@Override
	public void onLoadDone(RMEPUBZipObject doc) {
		RMReadController.GLOBAL_DATA.BOOK_INFO = book;
		setBookName(book);
		ReadingSetting setting = ReadingSetting.sharedInstance();
		applyReadingSetting(setting);
		// Settings applied on first load pass false; the settings callbacks further down pass
		// true.
		epubview.setWebViewFontColor(setting.getTheme().fontWebColor, false);
		epubview.setWebViewLineSpace(setting.getLineSpace(), false);
		epubview.setWebViewFontSize(setting.getFontSize(), false);
		// The saved page index becomes a character offset, e.g. page 3 at 500 chars per page
		// resumes at offset 1500.
		container.goTo(book.getReadingChapter(), book.getReadingCurrentPage() * epubview.getCharsPerPage());
		// The progress range counts chapters.
		updateProgressTotal(getTotalPosition());
	}

	@Override
	public void onLoadError(String message) {
		showMessage(message);
	}

	/** Left third of the screen: previous page, right third: next page, middle: toolbar on or off. */
	@Override
	public void onJSClick(float x, float y) {
		int width = getResources().getDisplayMetrics().widthPixels;
		// An open content tool takes the tap and closes, with no paging.
		if (isShowContentTool) {
			hideContentTool();
		} else if (x < width / 3) {
			upPage();
		} else if (x > width * 2 / 3) {
			nextPage();
		} else if (isVisiblity()) {
			hideToolView();
		} else {
			showToolView();
		}
	}

	@Override
	public void onPageChange(int spineIndex, int pageIndex, int pageCount) {
		// The percent comes from the controller, while the progress bar follows the chapter index.
		setReadPercent(container.getPercent());
		updateProgressValue(spineIndex);
		if (findMark() != null) {
			ShowMark();
		} else {
			HideMark();
		}
	}

	@Override
	public void onSpineChanged(int spineIndex, String title) {
		setReadChaptername(title);
	}

	private RMReadingNote findMark() {
		for (RMReadingNote m : db.getBookmarks()) {
			// A bookmark is on this page when it is in the same chapter and its start lies from
			// pageStart up to pageStart + charsPerPage, e.g. start 1000 at 500 chars per page
			// matches starts 1000 to 1499.
			if (m.spineIndex == container.getSpineIndex() && m.start >= container.getPageStart()
					&& m.start < container.getPageStart() + epubview.getCharsPerPage()) {
				return m;
			}
		}
		return null;
	}

	/** At the end of a trial copy the trial-end notice shows instead. */
	@Override
	protected void nextPage() {
		if (hasNextPage()) {
			container.nextPage();
		} else if (isInTrial()) {
			initTryOverData(book);
			showTryOverView();
		}
	}

	@Override
	protected void upPage() {
		container.prevPage();
	}

	@Override
	protected int getCurrentPoistion() {
		return container.getSpineIndex();
	}

	@Override
	protected int getTotalPosition() {
		return container.getSpineCount();
	}

	@Override
	protected boolean hasNextPage() {
		return container.hasNextPage();
	}

	@Override
	protected ShelfBook saveBookRecord(ShelfBook book) {
		// Nothing is recorded before a document has loaded, so the book keeps its old position.
		if (container.getDocument() != null) {
			book.setReadingChapter(container.getSpineIndex());
			book.setReadingCurrentPage(container.getPageIndex());
			book.setReadingTotalPage(container.getPageCount());
			// getPercent is a fraction: 0.4567 gives round(456.7) = 457, stored as 45.7.
			book.setReadingProgress(Math.round(container.getPercent() * 1000) / 10f);
		}
		return book;
	}

	@Override
	public void onClickMenu() {
		Intent in = new Intent(this, EpubReadingMenuActivity.class);
		in.putExtra("activity_book_key", book);
		startActivityForResult(in, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// target is {chapter, character offset} from the menu.
			int[] target = data.getIntArrayExtra(ReadingMenuBaseActivity.KEY_RESULT_DIR);
			container.goTo(target[0], target[1]);
		}
	}

	@Override
	public void onClickFinish() {
		finish();
	}

	@Override
	public void onClickMark() {
		RMReadingNote mark = findMark();
		if (mark != null) {
			db.deleteBookmark(mark.noteID);
			HideMark();
		} else {
			mark = newNote(book, container.getSpineIndex(), container.getPageStart(), container.getPageEnd());
			// The label is the page's text from its start, at most 100 chars, e.g. start 1000 and
			// end 1600 take chars 1000 to 1099.
			mark.selectText = epubview.getChapterText().substring(mark.start, Math.min(mark.end, mark.start + 100));
			db.addBookmark(mark);
			ShowMark();
		}
	}

	/**
	 * Makes a note or bookmark for a chapter and character range, copying the book's name, cover
	 * path and author into object, object1 and object2; the PDF reader calls it with chapter 0 and
	 * the page index as range.
	 */
	static RMReadingNote newNote(ShelfBook book, int spine, int start, int end) {
		RMReadingNote n = new RMReadingNote();
		n.spineIndex = spine;
		n.start = start;
		n.end = end;
		n.object = book.getBookName();
		n.object1 = book.getBookCoverPath();
		n.object2 = book.getBookAuthor();
		return n;
	}

	@Override
	public void onClickSearch() {
		startActivity(new Intent(this, RMWebReadingSearchActivity.class));
	}

	@Override
	public void onBrightnessNightMode(RMEPUBView view, boolean night) {
		// getTheme already switches to the night theme, so only the web font colour needs
		// reapplying.
		view.setWebViewFontColor(ReadingSetting.sharedInstance().getTheme().fontWebColor, true);
	}

	@Override
	public void onFontSize(RMEPUBView view, String which) {
		view.setWebViewFontSize(ReadingSetting.sharedInstance().getFontSize(), true);
	}

	@Override
	public void onFontSpacing(RMEPUBView view, int lineSpace) {
		view.setWebViewLineSpace(lineSpace, true);
	}

	@Override
	public void onProgressChangePosition(RMEPUBView view, int position) {
		container.goTo(position, 0);
	}

	@Override
	public void onProgressNextChapter(RMEPUBView view) {
		// Moves only when a later chapter exists.
		if (container.getSpineIndex() + 1 < container.getSpineCount()) {
			container.goTo(container.getSpineIndex() + 1, 0);
		}
	}

	@Override
	public void onProgressPrevChapter(RMEPUBView view) {
		container.goTo(container.getSpineIndex() - 1, 0);
	}

	@Override
	public void onMoreTheme(RMEPUBView view, String themeIndex) {
		view.setWebViewFontColor(ReadingSetting.sharedInstance().getTheme().fontWebColor, true);
	}

	@Override
	public void onContentToolCopy() {
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, selection.selectText));
		hideContentTool();
	}

	@Override
	public void onContentToolNote() {
		final EditText et = new EditText(this);
		new AlertDialog.Builder(this).setTitle(selection.selectText).setView(et)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The note takes the selection's chapter and range plus the typed text.
						RMReadingNote note = newNote(book, selection.spineIndex, selection.start, selection.end);
						note.selectText = selection.selectText;
						note.noteText = et.getText().toString();
						db.addNote(note);
						hideContentTool();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onContentToolDelete() {
		// selectedNote is set only when a note overlaps the selection, which is when the delete
		// button is shown.
		db.deleteNote(selectedNote.noteID);
		hideContentTool();
	}
}
