/*
 * Robolectric tests that drive the book readers end to end. Each test writes a two-chapter book
 * into the app's files, stores it as a shelf row, starts it through ReadingHelper from
 * MainActivity, and builds the started reader from the captured intent. Helpers send taps, keys,
 * swipes and clicks, and relay the menu activity's result back into the reader. The fields carry
 * the last started intents and controllers between helpers, so open must run before anything that
 * reads started or reader, and menu must run before back.
 */
package rmkj.android.ggebook.reading.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.entities.RelationTable;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.entities.UserNoteModel;
import com.f.newfreader.utils.DBUtil;
import com.f.newfreader.utils.UserManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.lib.read.db.RMReadingManager;

/**
 * The fixed screen qualifiers keep widthPixels stable, and tap turns its fraction of that width
 * into an x coordinate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReadingHelperTest {
	private MainActivity main;
	/**
	 * Set by assertStarted; the leaving test passes its intent to main so that main receives the
	 * reader's result as an answer to that launch.
	 */
	private ShadowActivity.IntentForResult started;
	/**
	 * The controller of the reader opened last, so a test can run it through pause, stop and
	 * destroy before opening another reader.
	 */
	private ActivityController<? extends RMWebReadingActivity> reader;
	/**
	 * Set by menu and read by back, so back must follow a menu call on the same reader.
	 */
	private ShadowActivity.IntentForResult menuStarted;
	private TxtReadingMenuActivity menuActivity;

	@Before
	public void setUp() throws Exception {
		// Each test starts logged out, because the user info is cleared before MainActivity is
		// built through its whole lifecycle.
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void opensEachTypeInItsReaderAndToastsMissingFileOrType() throws Exception {
		ShelfBook txt = book("txt");
		new ReadingHelper(main).startReading(txt);
		assertStarted(TxtReadingActivity.class);
		ShelfBook other = book("txt");
		other.setBookFileType("pdf");
		new ReadingHelper(main).startReading(other);
		assertStarted(PDFReadingActivity.class);

		// With no file type there is a separate toast, and no reader starts.
		other.setBookFileType(null);
		new ReadingHelper(main).startReading(other);
		assertEquals("无法获取书籍类型", ShadowToast.getTextOfLatestToast());
		other.setBookFileType("mobi");
		new ReadingHelper(main).startReading(other);
		assertEquals("无法识别书籍类型", ShadowToast.getTextOfLatestToast());
		// The suffix points the path at a file that does not exist.
		other.setBookLocalPath(other.getBookLocalPath() + ".gone");
		new ReadingHelper(main).startReading(other);
		assertEquals("书籍文件不存在,请删除书籍", ShadowToast.getTextOfLatestToast());
		// The two successful launches were already taken by assertStarted, so null means none of
		// the three failing cases started anything.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void readsAndTurnsPagesWithHeaderAndFooter() throws Exception {
		// The sticky battery intent has level 37 of scale 50, which the header shows as 37 / 50 =
		// 74%.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
		EpubReadingActivity r = open(book("epub"), EpubReadingActivity.class);
		assertEquals("山行", text(r, R.id.tv_bookname));
		assertEquals("第一章 风起", text(r, R.id.tv_chaptername));
		assertEquals("74%", text(r, R.id.iv_cell));
		assertTrue(text(r, R.id.dc_time).matches("\\d{1,2}:\\d\\d"));
		// Chapter one fills 3 pages at the default font; the percent moves in steps of one sixth,
		// from 16.67% to 33.33% on the next page.
		assertEquals(3, r.container.getPageCount());
		assertEquals("16.67%", text(r, R.id.tv_percent));

		// A tap at 90% of the width turns forward, a tap at 10% turns back, and a tap in the
		// middle shows the control bars.
		tap(r, 0.9f);
		assertEquals(1, r.container.getPageIndex());
		assertEquals("33.33%", text(r, R.id.tv_percent));
		tap(r, 0.1f);
		assertEquals(0, r.container.getPageIndex());
		tap(r, 0.5f);
		assertTrue(r.isVisiblity());

		// The first volume press leaves the page where it is; after btnSingType in the more panel,
		// volume down and up turn forward and back.
		key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, r.container.getPageIndex());
		click(r, R.id.btn_more);
		click(r, R.id.btnSingType);
		key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, r.container.getPageIndex());
		key(r, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, r.container.getPageIndex());

		// The progress panel shows the chapter as n/2, and its buttons move between the two
		// chapters.
		click(r, R.id.btn_progress);
		assertEquals("1/2", text(r, R.id.progress_text));
		click(r, R.id.btnNextChapter);
		assertEquals("第二章 云涌", text(r, R.id.tv_chaptername));
		assertEquals("2/2", text(r, R.id.progress_text));
		click(r, R.id.btnPrevChapter);
		assertEquals(0, r.container.getSpineIndex());
		// A right key on the seek bar moves one chapter, from spine 0 to 1.
		r.findViewById(R.id.SkbProgress).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(1, r.container.getSpineIndex());
		assertEquals("第二章 云涌", text(r, R.id.tv_chaptername));
	}

	@Test
	public void tableOfContentsAndBookmarksJumpThroughTheMenu() throws Exception {
		EpubReadingActivity r = open(book("epub"), EpubReadingActivity.class);
		tap(r, 0.5f);
		// The bookmark is set on page 0, so the mark hides on page 1 and shows again when the
		// bookmark jump returns to page 0.
		click(r, R.id.btnMark);
		assertEquals(View.VISIBLE, r.findViewById(R.id.iv_mark).getVisibility());
		tap(r, 0.9f);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.iv_mark).getVisibility());

		ListView list = menu(r, R.id.reading_menu_tv_directory);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("第二章 云涌", list.getAdapter().getItem(1));
		back(r, list, 1);
		assertEquals("第二章 云涌", text(r, R.id.tv_chaptername));

		// The pair of middle taps toggles the control bars twice before the menu button is
		// clicked.
		tap(r, 0.5f);
		tap(r, 0.5f);
		list = menu(r, R.id.reading_menu_tv_bookmark);
		assertEquals(1, list.getAdapter().getCount());
		back(r, list, 0);
		assertEquals(0, r.container.getSpineIndex());
		assertEquals(0, r.container.getPageIndex());
		assertEquals(View.VISIBLE, r.findViewById(R.id.iv_mark).getVisibility());
		// Clicking btnMark on a marked page removes the mark, so the bookmark tab then shows only
		// the empty hint.
		click(r, R.id.btnMark);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.iv_mark).getVisibility());
		tap(r, 0.5f);
		tap(r, 0.5f);
		menu(r, R.id.reading_menu_tv_bookmark);
		assertEquals("没有数据", text(menuActivity, R.id.reading_menu_hint));
	}

	@Test
	public void selectedTextSavedAsNoteIsListedAndReadByTheUserCentre() throws Exception {
		TestSupport.login("reader", "123456");
		// A saved login lets the note dialog save the note under the user "reader".
		UserManager.saveLogin(RuntimeEnvironment.getApplication(), true);
		ShelfBook book = book("epub");
		EpubReadingActivity r = open(book, EpubReadingActivity.class);
		tap(r, 0.9f);
		// The selection's start and end offsets and its screen rect; with no note at this place
		// the third toolbar button, the delete, stays hidden.
		r.container.select(610, 616, new Rect(40, 300, 300, 330));
		ViewGroup tool = (ViewGroup) r.findViewById(R.id.contentTool);
		assertEquals(View.VISIBLE, r.findViewById(R.id.ll_contentTool).getVisibility());
		assertEquals(View.GONE, tool.getChildAt(2).getVisibility());
		tool.getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("雾很浓");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the posted main-thread work lets the dialog's save finish before the toolbar is
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, r.findViewById(R.id.ll_contentTool).getVisibility());

		tap(r, 0.5f);
		ListView list = menu(r, R.id.reading_menu_tv_note);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().endsWith("雾很浓"));
		// Turning back to page 0 first shows that the note jump really moves to page 1, where the
		// note was made.
		tap(r, 0.1f);
		back(r, list, 0);
		assertEquals(1, r.container.getPageIndex());

		// Reads the stored notes directly: one book for "reader", named 山行, with a note count of
		// "1".
		RMReadingManager notes = new RMReadingManager(RuntimeEnvironment.getApplication(), null, null);
		List<UserNoteModel> books = DBUtil.getDBList(notes.queryLoginNotes(DBUtil.NOTE_BOOK_LIST, "reader"), notes);
		assertEquals(1, books.size());
		assertEquals("山行", books.get(0).getBookName());
		assertEquals("1", books.get(0).getNoteCount());
		assertEquals("雾很浓", notes.getNotes(book.getBookId()).get(0).noteText);

		// For a second user the overlapping selection shows no delete button, because the note
		// belongs to "reader".
		TestSupport.login("alice", "abc123");
		EpubReadingActivity other = open(book, EpubReadingActivity.class);
		tap(other, 0.9f);
		other.container.select(612, 620, new Rect(40, 300, 300, 330));
		assertEquals(View.GONE, ((ViewGroup) other.findViewById(R.id.contentTool)).getChildAt(2).getVisibility());

		// A selection rect near the top of the page puts the toolbar at a top margin of 80. The
		// delete button shows because this selection overlaps the saved note, and clicking it
		// empties the notes of the book.
		r.container.select(612, 620, new Rect(40, 10, 300, 40));
		assertEquals(80, ((ViewGroup.MarginLayoutParams) r.findViewById(R.id.ll_contentTool).getLayoutParams()).topMargin);
		assertEquals(View.VISIBLE, tool.getChildAt(2).getVisibility());
		tool.getChildAt(2).performClick();
		assertEquals(0, notes.getNoteSize(book.getBookId()));
	}

	@Test
	public void searchListsHitsShowsOneAndStepsThroughTheOthers() throws Exception {
		EpubReadingActivity r = open(book("epub"), EpubReadingActivity.class);
		tap(r, 0.5f);
		click(r, R.id.btnSearch);
		RMWebReadingSearchActivity s = Robolectric.buildActivity(RMWebReadingSearchActivity.class,
				shadowOf(r).getNextStartedActivity()).setup().get();
		ListView list = (ListView) s.findViewById(R.id.lv_search);
		// 雪狐 occurs twice, at the start and at the end of chapter two, so two hits are listed once
		// the progress dialog closes.
		Dialog progress = search(s, "雪狐");
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
		assertFalse(progress.isShowing());

		// Row 1 is the later hit, 雪狐回山; prev steps to 雪狐过溪, and next steps back.
		shadowOf(list).performItemClick(1);
		RMWebReadingSearchDetailActivity d = Robolectric.buildActivity(RMWebReadingSearchDetailActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		WebView page = (WebView) ((ViewGroup) d.findViewById(R.id.ll_content)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<span class=\"rm-hit\">雪狐</span>回山"));
		click(d, R.id.tv_prev);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<span class=\"rm-hit\">雪狐</span>过溪"));
		click(d, R.id.tv_next);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<span class=\"rm-hit\">雪狐</span>回山"));

		// A word that occurs nowhere still closes the progress dialog and leaves the list empty.
		Dialog none = search(s, "海豚");
		TestSupport.waitUntil(() -> !none.isShowing());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void settingsStayInBoundsApplyAndCarryToTheNextReader() throws Exception {
		EpubReadingActivity r = open(book("epub"), EpubReadingActivity.class);
		ReadingSetting setting = ReadingSetting.sharedInstance();
		tap(r, 0.5f);
		click(r, R.id.btn_font);
		// Eight increases stop at FONT_LARGE_XX and twelve decreases stop at FONT_SMALL, so the
		// font size stays in range. At the largest size chapter one needs 6 pages.
		for (int i = 0; i < 8; i++) {
			click(r, R.id.btnFontIncrease);
		}
		assertEquals(ReadingSetting.FONT_LARGE_XX, setting.getFontSize());
		assertEquals(6, r.container.getPageCount());
		for (int i = 0; i < 12; i++) {
			click(r, R.id.btnFontDecrease);
		}
		assertEquals(ReadingSetting.FONT_SMALL, setting.getFontSize());
		click(r, R.id.btnLineSpacingSmall);
		assertEquals(210, setting.getLineSpace());
		// Kept to show that the next reader lays out text with the same font and line spacing.
		int perPage = r.epubview.getCharsPerPage();

		click(r, R.id.btn_more);
		click(r, R.id.btnTheme2);
		assertEquals(0xFFCCE8CF, background(r));
		setting.setThemeIndex(0);
		// Applying the setting directly updates the theme radio in the more panel and the
		// line-spacing radio in the font window.
		r.applyReadingSetting(setting);
		assertTrue(((RadioButton) r.findViewById(R.id.btnTheme0)).isChecked());
		assertTrue(((RadioButton) r.getFontWindow().findViewById(R.id.btnLineSpacingSmall)).isChecked());
		click(r, R.id.btnTheme2);
		click(r, R.id.btn_brightness);
		click(r, R.id.btnIncreaseBrightness);
		// The brightness step ends at 138 of 255.
		assertEquals(138 / 255f, r.getWindow().getAttributes().screenBrightness, 0.001f);
		click(r, R.id.btnNightMode);
		assertEquals(0xFF1C1C1C, background(r));
		click(r, R.id.btnReturn);
		reader.pause().stop().destroy();

		// Reloads the shared setting so that the txt reader gets what the epub reader stored.
		ReadingSetting.init(RuntimeEnvironment.getApplication());
		TxtReadingActivity t = open(book("txt"), TxtReadingActivity.class);
		tap(t, 0.5f);
		assertEquals(perPage, t.epubview.getCharsPerPage());
		assertEquals(0xFF1C1C1C, background(t));
		assertEquals(138 / 255f, t.getWindow().getAttributes().screenBrightness, 0.001f);
		click(t, R.id.btn_brightness);
		// Turning night mode off brings back the theme 2 color chosen before.
		click(t, R.id.btnNightMode);
		assertEquals(0xFFCCE8CF, background(t));
		assertEquals(0, menu(t, R.id.reading_menu_tv_note).getAdapter().getCount());
	}

	@Test
	public void trialEndShowsThePriceAndBuyingNeedsALogin() throws Exception {
		ShelfBook book = book("txt");
		// A trial book shows the buy entry istryreadbuy in the control bars and the price on the
		// trial-end panel.
		book.setTrial(true);
		book.setBookPrice("12.00");
		TxtReadingActivity r = open(book, TxtReadingActivity.class);
		tap(r, 0.5f);
		assertEquals(View.VISIBLE, r.findViewById(R.id.istryreadbuy).getVisibility());
		click(r, R.id.btn_progress);
		click(r, R.id.btnNextChapter);
		assertEquals("第二章 云涌", text(r, R.id.tv_chaptername));
		tap(r, 0.5f);
		// A forward tap on the last page of chapter two opens the trial-end panel.
		tap(r, 0.9f);
		assertTrue(r.isTryOverShow());
		assertEquals("12.00", text(r, R.id.tv_price));
		// A 120-pixel horizontal swipe closes the panel; the next forward tap shows it again.
		swipe(r, 100, 120);
		assertFalse(r.isTryOverShow());
		tap(r, 0.9f);
		click(r, R.id.btn_buy);
		// Buying without a login only toasts and keeps the reader open; after a login it finishes
		// with RESULT_OK.
		assertEquals("您未登录，请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
		TestSupport.login("reader", "123456");
		click(r, R.id.btn_buy);
		assertTrue(r.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());

		r = open(book, TxtReadingActivity.class);
		tap(r, 0.5f);
		click(r, R.id.istryreadbuy);
		assertTrue(r.isFinishing());
		// Buying from the control bars returns the book marked as a trial purchase.
		assertTrue(((ShelfBook) shadowOf(r).getResultIntent().getParcelableExtra("activity_book_key")).isTryBuy());
	}

	@Test
	public void leavingSavesThePositionAndReopeningRestoresIt() throws Exception {
		TestSupport.login("reader", "123456");
		ShelfBook book = book("epub");
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		// A relation row for this user and book must exist so that the saved position has a row to
		// update.
		RelationTable rel = new RelationTable();
		rel.setUserId(UserManager.currentUserInfo.getUserId());
		rel.setBookId(book.getBookId());
		db.saveBindingId(rel);
		EpubReadingActivity r = open(book, EpubReadingActivity.class);
		// Two forward taps reach page index 2, which the result reports as the current page.
		tap(r, 0.9f);
		tap(r, 0.9f);
		tap(r, 0.5f);
		click(r, R.id.btnReturn);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		Intent result = shadowOf(r).getResultIntent();
		assertEquals(2, ((ShelfBook) result.getParcelableExtra("activity_book_key")).getReadingCurrentPage());
		// Handing the result to main is what writes the position: page 2 of 3 stored as 50%
		// progress.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);

		ShelfBook saved = db.findFirst(Selector.from(ShelfBook.class).where("bookId", "=", book.getBookId()));
		assertEquals(2, saved.getReadingCurrentPage());
		assertEquals(3, saved.getReadingTotalPage());
		assertEquals(50f, saved.getReadingProgress(), 0.01f);
		rel = db.findFirst(Selector.from(RelationTable.class).where("bookId", "=", book.getBookId()));
		assertEquals(2, rel.getReadingCurrentPage());

		r = open(saved, EpubReadingActivity.class);
		assertEquals(2, r.container.getPageIndex());
		assertEquals("50.00%", text(r, R.id.tv_percent));
	}

	/**
	 * Types the keyword, starts the search, and returns the progress dialog, which must be showing
	 * at once.
	 */
	private Dialog search(RMWebReadingSearchActivity s, String keyword) {
		((EditText) s.findViewById(R.id.et_search)).setText(keyword);
		click(s, R.id.iv_search);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static int background(Activity a) {
		// Throws ClassCastException if the header background is not a plain color.
		return ((ColorDrawable) a.findViewById(R.id.layout_header).getBackground()).getColor();
	}

	/** Opens the reader's menu on a tab and returns its list. */
	private ListView menu(RMWebReadingActivity r, int tab) {
		click(r, R.id.btnMenu);
		menuStarted = shadowOf(r).getNextStartedActivityForResult();
		// The reader opens its menu with request code 1, and the menu class follows the reader
		// type.
		assertEquals(1, menuStarted.requestCode);
		Class<? extends TxtReadingMenuActivity> type = r instanceof TxtReadingActivity ? TxtReadingMenuActivity.class
				: EpubReadingMenuActivity.class;
		assertEquals(type.getName(), menuStarted.intent.getComponent().getClassName());
		menuActivity = Robolectric.buildActivity(type, menuStarted.intent).setup().get();
		click(menuActivity, tab);
		return (ListView) menuActivity.findViewById(R.id.reading_menu_lv_list);
	}

	/** Taps a menu row and hands the menu's result to the reader. */
	private void back(RMWebReadingActivity r, ListView list, int row) {
		shadowOf(list).performItemClick(row);
		// A row click must finish the menu, or there is no result to pass on.
		assertTrue(menuActivity.isFinishing());
		shadowOf(r).receiveResult(menuStarted.intent, shadowOf(menuActivity).getResultCode(),
				shadowOf(menuActivity).getResultIntent());
	}

	/** A two-chapter book in the app's files: an EPUB with an NCX, or a GBK text with chapter headings. */
	private ShelfBook book(String type) throws Exception {
		String c1 = "第一章 风起", c2 = "第二章 云涌";
		// t1 is 150 ten-character sentences, 1500 characters in all; t2 is 310 characters, with 雪狐
		// only at its start and end.
		String t1 = repeat("山中有雾，路上无人。", 150), t2 = "雪狐过溪。" + repeat("溪水长流。", 60) + "雪狐回山。";
		// Every call writes the same name per type, so a test that calls book twice overwrites the
		// earlier file.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "山行." + type);
		if (type.equals("epub")) {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
			entry(zip, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
			entry(zip, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata"
					+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>山行</dc:title><dc:creator>佚名</dc:creator>"
					+ "</metadata><manifest><item id=\"ncx\" href=\"toc.ncx\"/><item id=\"c1\" href=\"c1.xhtml\"/>"
					+ "<item id=\"c2\" href=\"c2.xhtml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/>"
					+ "<itemref idref=\"c2\"/></spine></package>");
			entry(zip, "OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><docTitle><text>山行</text>"
					+ "</docTitle><navMap>" + nav(c1, "c1") + nav(c2, "c2") + "</navMap></ncx>");
			entry(zip, "OEBPS/c1.xhtml", "<html><body><h1>" + c1 + "</h1><p>" + t1 + "</p></body></html>");
			entry(zip, "OEBPS/c2.xhtml", "<html><body><h1>" + c2 + "</h1><p>" + t2 + "</p></body></html>");
			zip.close();
		} else {
			FileOutputStream out = new FileOutputStream(f);
			// The text file is written in GBK, with each chapter title on its own line.
			out.write((c1 + "\n" + t1 + "\n" + c2 + "\n" + t2 + "\n").getBytes("GBK"));
			out.close();
		}
		ShelfBook book = ShelfBook.createFromLocalPath(f.getPath());
		// Stores the shelf row, so the readers and later lookups by bookId find this book.
		DbUtils.create(RuntimeEnvironment.getApplication()).saveBindingId(book);
		return book;
	}

	private static String nav(String title, String src) {
		return "<navPoint><navLabel><text>" + title + "</text></navLabel><content src=\"" + src + ".xhtml\"/></navPoint>";
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		// putNextEntry closes the entry before it, so no closeEntry call is needed.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}

	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}

	private void assertStarted(Class<?> type) {
		// Takes the next launch from main; ReadingHelper starts each reader with request code 257.
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(257, started.requestCode);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
	}

	private <T extends RMWebReadingActivity> T open(ShelfBook book, Class<T> type) {
		new ReadingHelper(main).startReading(book);
		assertStarted(type);
		ActivityController<T> c = Robolectric.buildActivity(type, started.intent).setup();
		reader = c;
		// Waits until loading has set a spine index of zero or more, since the container has no
		// page before that.
		TestSupport.waitUntil(() -> c.get().container.getSpineIndex() >= 0);
		return c.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void key(Activity a, int code) {
		// A down and then an up event, so both press handlers run.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static void tap(RMWebReadingActivity r, float at) {
		// The touch goes to the page view; for example at 0.9 on a screen 720 pixels wide, x is
		// 648, with y fixed at 300 and the up event 50 ms after the down.
		View v = r.epubview;
		long t = SystemClock.uptimeMillis();
		float x = r.getResources().getDisplayMetrics().widthPixels * at;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0));
	}

	private static void swipe(Activity a, float x, float dx) {
		// Running posted main-thread work first lets a panel that was just shown be ready before
		// the gesture.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View v = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		// The up event lands dx pixels to the right of the down, which reads as a horizontal swipe
		// on the window.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 300, 0));
	}
}
