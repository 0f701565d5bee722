/*
 * Shows a PDF one page at a time in an ImageView. onCreate uses pageView and pageCount after
 * super.onCreate, so getDocumentView, which opens the renderer and sets both, has to have run by
 * then. Every page change goes through showPage, which renders the bitmap, updates progress and
 * toggles the bookmark icon; bookmarks here are notes whose start is the page index. The menu
 * returns a page in onActivityResult, and onDestroy closes the renderer.
 */
package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;

/**
 * PDF reader: one page at a time drawn by the platform's PdfRenderer, zoomed by the font buttons. Where the host has
 * no working PdfRenderer, the pages are counted from the file and none is drawn.
 */
public class PDFReadingActivity extends ReadingBaseActivity<ImageView> {
	private ShelfBook book;
	private ImageView pageView;
	private PdfRenderer renderer;
	private int pageCount;
	private int page;
	private RMReadingManager db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// book, trial state and db are set before super.onCreate, ahead of any base-class setup.
		book = getBookBean();
		setInTrial(book.isTrial());
		db = new RMReadingManager(this, book.getBookId(), UserManager.getAccount(this));
		super.onCreate(savedInstanceState);
		setBookName(book);
		applyReadingSetting(ReadingSetting.sharedInstance());
		// Applies the saved zoom to the new page view; onFontSize doesn't read its second
		// argument.
		onFontSize(pageView, null);
		updateProgressTotal(pageCount);
		// Resumes at the saved page, clamped to the last one, e.g. saved page 40 in a 30-page file
		// opens page 29.
		showPage(Math.min(book.getReadingCurrentPage(), pageCount - 1));
	}

	@Override
	public ImageView getDocumentView(Bundle savedInstanceState) {
		pageView = new ImageView(this);
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			public boolean onSingleTapUp(MotionEvent e) {
				// On a 900px-wide view, x below 300 goes back, x above 600 goes forward, and the
				// middle toggles the toolbar.
				if (e.getX() < pageView.getWidth() / 3) {
					upPage();
				} else if (e.getX() > pageView.getWidth() * 2 / 3) {
					nextPage();
				} else if (isVisiblity()) {
					hideToolView();
				} else {
					showToolView();
				}
				return true;
			}
		});
		pageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Consumes every touch so the detector sees each gesture from down to up.
				return true;
			}
		});
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(book.getBookLocalPath()), ParcelFileDescriptor.MODE_READ_ONLY));
			pageCount = renderer.getPageCount();
		} catch (Throwable e) {
			renderer = null;
			pageCount = countPages();
		}
		return pageView;
	}

	/** Page objects in the file ("/Type /Page", not "/Pages"). */
	private int countPages() {
		int n = 0;
		try {
			// ISO-8859-1 maps each byte to one char, so the raw file can be searched as text; any
			// read error leaves the count at what was found, 0 if nothing.
			Matcher m = Pattern.compile("/Type\\s*/Page(?!s)").matcher(new String(RMEPUBZipObject.readAll(
					new FileInputStream(book.getBookLocalPath())), "ISO-8859-1"));
			while (m.find()) {
				n++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return n;
	}

	private void showPage(int p) {
		page = p;
		if (renderer != null) {
			PdfRenderer.Page pg = renderer.openPage(p);
			// Twice the page's width and height, e.g. a 612 by 792 page gives a 1224 by 1584
			// bitmap, filled white before the page is drawn onto it.
			Bitmap bmp = Bitmap.createBitmap(pg.getWidth() * 2, pg.getHeight() * 2, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.WHITE);
			pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// A PdfRenderer allows only one open page at a time, so it is closed before the next
			// showPage.
			pg.close();
			pageView.setImageBitmap(bmp);
		}
		// The percent uses 1-based page numbers; the progress bar takes the 0-based index.
		setReadPercent(p + 1, pageCount);
		updateProgressValue(p);
		if (findMark() != null) {
			ShowMark();
		} else {
			HideMark();
		}
	}

	private RMReadingNote findMark() {
		for (RMReadingNote m : db.getBookmarks()) {
			// onClickMark stores a page bookmark with start set to the page index, which is what
			// matches here.
			if (m.start == page) {
				return m;
			}
		}
		return null;
	}

	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return BookConfig.DOC_TYPE.PDF;
	}

	@Override
	protected void nextPage() {
		if (hasNextPage()) {
			showPage(page + 1);
		} else if (isInTrial()) {
			initTryOverData(book);
			showTryOverView();
		}
	}

	@Override
	protected void upPage() {
		if (page > 0) {
			showPage(page - 1);
		}
	}

	@Override
	protected int getCurrentPoistion() {
		return page;
	}

	@Override
	protected int getTotalPosition() {
		return pageCount;
	}

	@Override
	protected boolean hasNextPage() {
		// With 10 pages, page 9 is the last: 10 < 10 is false.
		return page + 1 < pageCount;
	}

	@Override
	protected ShelfBook saveBookRecord(ShelfBook book) {
		// A PDF is read as a single chapter, 0.
		book.setReadingChapter(0);
		book.setReadingCurrentPage(page);
		book.setReadingTotalPage(pageCount);
		// Percent with one decimal: index 4 of 30 gives round(5 * 1000 / 30) = 167, stored as
		// 16.7.
		book.setReadingProgress(Math.round((page + 1) * 1000f / pageCount) / 10f);
		return book;
	}

	@Override
	public void onClickMenu() {
		Intent in = new Intent(this, PDFReadingMenuActivity.class);
		in.putExtra("activity_book_key", book);
		// The menu lists page rows from this count.
		in.putExtra("pageCount", pageCount);
		startActivityForResult(in, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Index 1 holds the page: a page row gives its position, a bookmark row its start,
			// which is the page index.
			showPage(data.getIntArrayExtra(ReadingMenuBaseActivity.KEY_RESULT_DIR)[1]);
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
			mark = RMWebReadingActivity.newNote(book, 0, page, page);
			// Labels the bookmark with the 1-based page number, in the same form as the menu's
			// page rows.
			mark.selectText = "第" + (page + 1) + "页";
			db.addBookmark(mark);
			ShowMark();
		}
	}

	@Override
	public void onClickSearch() {
	}

	@Override
	public void onBrightnessNightMode(ImageView view, boolean night) {
	}

	/** The font size doubles as the zoom, in percent. */
	@Override
	public void onFontSize(ImageView view, String which) {
		// E.g. font size 140 scales the page by 1.4.
		float scale = ReadingSetting.sharedInstance().getFontSize() / 100f;
		view.setScaleX(scale);
		view.setScaleY(scale);
	}

	@Override
	public void onFontSpacing(ImageView view, int lineSpace) {
	}

	@Override
	public void onProgressChangePosition(ImageView view, int position) {
		showPage(position);
	}

	@Override
	public void onProgressNextChapter(ImageView view) {
	}

	@Override
	public void onProgressPrevChapter(ImageView view) {
	}

	@Override
	public void onMoreTheme(ImageView view, String themeIndex) {
	}

	@Override
	protected void onDestroy() {
		// renderer is null when opening failed, so only an open renderer is closed.
		if (renderer != null) {
			renderer.close();
		}
		super.onDestroy();
	}
}
