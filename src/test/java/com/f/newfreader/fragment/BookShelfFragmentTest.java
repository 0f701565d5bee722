/*
 * Exercises the bookshelf fragment of a Robolectric MainActivity against the test server and the
 * app's xUtils database. Books reach the shelf in three ways here: login seeds the server shelf
 * before logging in, local writes a file and saves its ShelfBook row, and IndexBook rows record
 * read times for the last-read strip. Each shelf call builds a new activity, so a second call
 * checks what survives a restart, such as the grid or list choice and the offline fallback to the
 * database. names, find, row and withText read the current adapter and the laid-out views, and
 * grid lays the views out at a fixed size before each lookup.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.LocalFileActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.adapter.BookShelfListAdapter;
import com.f.newfreader.download.DownloadService;
import com.f.newfreader.entities.IndexBook;
import com.f.newfreader.entities.RelationTable;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rmkj.android.ggebook.reading.activity.TxtReadingActivity;

@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
		// The download manager is a static singleton; clearing it makes each test build a fresh
		// one instead of keeping the previous test's downloads.
		ReflectionHelpers.setStaticField(DownloadService.class, "DOWNLOAD_MANAGER", null);
	}

	@Test
	public void shelfMergesTheServersBooksWithTheDatabaseAndFallsBackToItOffline() throws Exception {
		// Books 1 and 6 are bought and book 2 is only added to the shelf (see login), giving three
		// server books.
		login("1", "2", "6");
		local("mine", "txt");
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 4);
		assertTrue(names(f).containsAll(Arrays.asList("春江夜读", "山河故事", "诗经选读", "mine")));
		// Only the three server books get relation rows for the user; the local book has none.
		assertEquals(3, db().findAll(Selector.from(RelationTable.class)
				.where("userId", "=", UserManager.currentUserInfo.getUserId())).size());
		// With fewer books than a full page the load-more text stays hidden, and with no read
		// history the last-read placeholder shows.
		assertFalse(grid(f).findViewById(R.id.cube_views_load_more_default_footer_text_view).isShown());
		assertTrue(grid(f).findViewById(R.id.indexnull).isShown());

		// With no active network a new shelf still lists all four books, now from the database.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		BookShelfFragment offline = shelf();
		TestSupport.waitUntil(() -> names(offline).size() == 4);
		// After logout only the local book remains.
		UserManager.currentUserInfo.clean();
		BookShelfFragment loggedOut = shelf();
		TestSupport.waitUntil(() -> names(loggedOut).equals(Arrays.asList("mine")));
	}

	@Test
	public void aFullPageShowsLoadMoreAndATapLoadsTheNextPage() throws Exception {
		// 21 books are one more than a page of 20, so the first load must leave one out.
		String[] ids = new String[21];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(i + 1);
		}
		login(ids);
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 20);
		// Book 1, the first one added, is the one left for the second page.
		assertFalse(names(f).contains("春江夜读"));
		// The footer is a private field, so it is read by reflection.
		View footer = ReflectionHelpers.getField(f, "footer");
		TextView more = (TextView) footer.findViewById(R.id.cube_views_load_more_default_footer_text_view);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals("点击加载更多", more.getText().toString());
		footer.performClick();
		// The text changes as soon as the footer is tapped, before the next page arrives.
		assertEquals("加载中...", more.getText().toString());
		// Once the 21st book arrives, the footer reports that everything is loaded.
		TestSupport.waitUntil(() -> names(f).size() == 21);
		assertTrue(names(f).contains("春江夜读"));
		assertEquals("全部数据加载完毕", more.getText().toString());
	}

	@Test
	public void lastReadStripShowsTheFourNewestAndOpensThem() throws Exception {
		// Read times 1 to 5 make b5 the newest read and b1 the oldest.
		for (int i = 1; i <= 5; i++) {
			IndexBook index = new IndexBook();
			index.setBookId(local("b" + i, "txt").getBookId());
			index.setReadTime(i);
			db().saveBindingId(index);
		}
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 5);
		assertFalse(grid(f).findViewById(R.id.indexnull).isShown());
		List<String> opened = new ArrayList<String>();
		// The strip has four slots, with lastread4 showing the newest read; b1, the fifth newest,
		// is not shown.
		for (int id : new int[] {R.id.lastread4, R.id.lastread3, R.id.lastread2, R.id.lastread1}) {
			f.getView().findViewById(id).performClick();
			// Each tap opens the txt reader for a result, passing the book as a parcel under
			// activity_book_key.
			Intent reader = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
			assertEquals(TxtReadingActivity.class.getName(), reader.getComponent().getClassName());
			opened.add(((ShelfBook) reader.getParcelableExtra("activity_book_key")).getBookName());
		}
		assertEquals(Arrays.asList("b5", "b4", "b3", "b2"), opened);
		IndexBook gone = new IndexBook(); // read last, then its book left the shelf
		gone.setBookId("gone");
		gone.setReadTime(6);
		db().saveBindingId(gone);
		// With a newest read record whose book is gone, the strip still shows and the placeholder
		// stays hidden.
		assertFalse(grid(shelf()).findViewById(R.id.indexnull).isShown());
	}

	@Test
	public void aCrowdfundingCopyThatBecameTheFullEditionIsShownAsIt() throws Exception {
		String me = login();
		// Claiming the free crowdfunding copy of book 5 puts a single book on the user's shelf.
		TestSupport.get("/mobilereader/crowdfundingFree.do?bookId=5&loginName=" + me);
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 1);
		// checkIndex runs on that copy before the project reaches its backers.
		f.checkIndex(find(f, "数据之美"));
		for (int i = 0; i < 20; i++) { // project 2 reaches its 20 backers
			TestSupport.get("/mobilereader/addPointCrow.do?cid=2&loginName=" + TestSupport.newUser("t5b"));
		}
		BookShelfFragment again = shelf();
		// After a restart the shelf still holds one entry, and the last-read placeholder shows.
		TestSupport.waitUntil(() -> names(again).size() == 1 && grid(again).findViewById(R.id.indexnull).isShown());
		// That entry now has type 6.
		assertEquals("6", ((ShelfBook) again.getCurrentAdapter().getItem(0)).getBookType());
	}

	@Test
	public void gridOrListIsRememberedAcrossStarts() throws Exception {
		BookShelfFragment f = shelf();
		// Switching to the list swaps in the list adapter and drops the grid to one column.
		f.getView().findViewById(R.id.button1_gol).performClick();
		assertTrue(f.getCurrentAdapter() instanceof BookShelfListAdapter);
		assertEquals(1, grid(f).getNumColumns());
		BookShelfFragment again = shelf();
		// A new activity starts in list mode, so the choice is stored.
		assertTrue(again.getCurrentAdapter() instanceof BookShelfListAdapter);
		again.getView().findViewById(R.id.button1_gol).performClick();
		// Back in grid mode the grid has three columns, and the next start keeps the grid.
		assertEquals(3, grid(again).getNumColumns());
		assertFalse(shelf().getCurrentAdapter() instanceof BookShelfListAdapter);
	}

	@Test
	public void searchFindsShelfBooksByTitleAndBackCloses() throws Exception {
		local("春江笔记", "txt");
		local("远行", "txt");
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 2);
		f.getView().findViewById(R.id.search_btn).performClick();
		// The search view is a child fragment of the shelf.
		TestSupport.waitUntil(() -> f.getChildFragmentManager().getFragments().size() == 1);
		f.getActivity().findViewById(R.id.tab_store).performClick(); // the search view is made again on return
		TestSupport.waitUntil(() -> f.isDetached());
		f.getActivity().findViewById(R.id.tab_shelf).performClick();
		TestSupport.waitUntil(() -> f.getChildFragmentManager().getFragments().get(0).getView() != null);
		View search = f.getChildFragmentManager().getFragments().get(0).getView();
		EditText et = (EditText) search.findViewById(R.id.search_et);
		et.setText("春江");
		// Filtering runs as the text changes: the typed prefix matches only the first of the two
		// titles.
		assertEquals(1, ((ListView) search.findViewById(R.id.search_list)).getAdapter().getCount());
		assertFalse(search.findViewById(R.id.no_result).isShown());
		View hit = ((ListView) search.findViewById(R.id.search_list)).getAdapter().getView(0, null, null);
		// Tapping a result opens the book in the txt reader.
		hit.performClick();
		assertEquals(TxtReadingActivity.class.getName(),
				shadowOf(f.getActivity()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		et.setText("没有的书");
		// Text that matches no title shows the no-result view.
		assertTrue(search.findViewById(R.id.no_result).isShown());
		search.findViewById(R.id.searchlocalback).performClick();
		// The back button removes the search fragment.
		TestSupport.waitUntil(() -> f.getChildFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void tapDownloadsPausesResumesThenOpensTheBook() throws Exception {
		login("1");
		// The default active network is kept so it can be restored after going offline; the dialog
		// below treats it as non-wifi.
		NetworkInfo mobile = connectivity().getActiveNetworkInfo();
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 1);
		// The same ShelfBook object stays in the adapter, so its download info is polled through
		// this reference.
		ShelfBook book = (ShelfBook) f.getCurrentAdapter().getItem(0);
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		row(f, "春江夜读").performClick();
		// Offline, a tap only shows the network-unavailable toast and starts no download.
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		assertNull(book.getDownloadinfo());
		shadowOf(connectivity()).setActiveNetworkInfo(mobile);
		row(f, "春江夜读").performClick();
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前非wifi网络，有可能产生流量费用，是否继续？", shadowOf(wifi).getMessage().toString());
		// Pending main-thread work is flushed before the dialog's click is queued.
		shadowOf(Looper.getMainLooper()).idle();
		wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // only the dialog's click, so the download is still running
		assertNotNull(book.getDownloadinfo());
		// A tap during the download pauses it, which the download handler reports as CANCELLED.
		row(f, "春江夜读").performClick();
		TestSupport.waitUntil(() -> book.getDownloadinfo().getState() == HttpHandler.State.CANCELLED);
		// A paused book keeps its progress percent visible.
		assertTrue(row(f, "春江夜读").findViewById(R.id.progresspercent).isShown());
		// The next tap asks again, and the positive button resumes the download.
		row(f, "春江夜读").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> book.getDownloadinfo().getState() == HttpHandler.State.SUCCESS);
		// The saved file matches the server's file byte for byte.
		assertArrayEquals(bytes("/files/1.txt"), Files.readAllBytes(new File(book.getBookLocalPath()).toPath()));
		assertFalse(row(f, "春江夜读").findViewById(R.id.progresspercent).isShown());
		row(f, "春江夜读").performClick();
		assertEquals(TxtReadingActivity.class.getName(),
				shadowOf(f.getActivity()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The downloaded server book stays on the shelf after logout, unlike the books in the
		// first test, which were never downloaded.
		UserManager.currentUserInfo.clean();
		BookShelfFragment loggedOut = shelf();
		TestSupport.waitUntil(() -> names(loggedOut).equals(Arrays.asList("春江夜读")));
	}

	@Test
	public void deleteByLongPressInListOrDragInGridAsksThenDropsTheBookFromTheServer() throws Exception {
		// Two server books and one local book, three in all.
		String user = login("1", "6");
		local("mine", "txt");
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 3);
		// grid: a touch puts the window in touch mode, then a long press starts the drag
		View cell = row(f, "诗经选读");
		ReflectionHelpers.callInstanceMethod(cell.getViewRootImpl(), "ensureTouchModeLocally",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// performLongClick returns true only if the long press was handled, here by starting the
		// drag.
		assertTrue(cell.performLongClick());
		View layer = f.getView().findViewById(R.id.drag_layer);
		// A move and a release 5 px below the drag layer's top end the drag, after which the sheet
		// with the delete choice appears.
		touch(layer, android.view.MotionEvent.ACTION_MOVE, 5);
		touch(layer, android.view.MotionEvent.ACTION_UP, 5);
		sheetButton(f, "删除").performClick();
		// Deletion on the server is asynchronous, so the wait polls the user's booklist.
		TestSupport.waitUntil(() -> !TestSupport.get(booklist(user)).contains("诗经选读"));
		assertFalse(names(f).contains("诗经选读"));

		// In list mode a long press opens the sheet directly.
		f.getView().findViewById(R.id.button1_gol).performClick();
		// The path is read before deleting, because the book then leaves the adapter.
		String path = ((ShelfBook) find(f, "mine")).getBookLocalPath();
		row(f, "mine").performLongClick();
		// For a local book the sheet offers removing the file too, and the file is gone right
		// after the tap.
		sheetButton(f, "删除书架及本地文件").performClick();
		assertFalse(new File(path).exists());
		assertEquals(Arrays.asList("春江夜读"), names(f));
		row(f, "春江夜读").performLongClick();
		sheetButton(f, "删除").performClick();
		// An empty data array means the user's server shelf is empty.
		TestSupport.waitUntil(() -> TestSupport.get(booklist(user)).contains("\"data\":[]"));
		assertTrue(names(f).isEmpty());
	}

	@Test
	public void importAddsTheNewPickedFilesWithTheirEpubTitleAuthorAndCover() throws Exception {
		// The old file is already on the shelf, so the file browser must receive it as
		// pre-selected.
		String old = local("old", "txt").getBookLocalPath();
		BookShelfFragment f = shelf();
		f.getView().findViewById(R.id.importlocalbtn).performClick();
		Intent browse = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
		assertEquals(LocalFileActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(Arrays.asList(old), browse.getStringArrayListExtra("selectedFiles"));
		// The epub is a minimal zip: container.xml points to b.opf, whose metadata gives the title
		// and author and whose manifest lists the PNG cover and one spine page.
		File epub = new File(file("a.epub"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 60 by 80 PNG gives the importer a real image to save as the cover.
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
			entry(zip, "META-INF/container.xml", ("<container><rootfiles><rootfile full-path=\"b.opf\"/></rootfiles>"
					+ "</container>").getBytes("UTF-8"));
			entry(zip, "b.opf", ("<package xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><metadata><dc:title>书名</dc:title>"
					+ "<dc:creator>作者</dc:creator></metadata><manifest><item id=\"i\" href=\"c.png\" media-type=\"image/png\"/>"
					+ "<item id=\"t\" href=\"t.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine>"
					+ "<itemref idref=\"t\"/></spine></package>").getBytes("UTF-8"));
			entry(zip, "t.xhtml", "<html><body><p>1</p></body></html>".getBytes("UTF-8"));
			entry(zip, "c.png", png.toByteArray());
		}
		// The pdf holds only the plain text bytes that file writes; it is listed under its file
		// name without the extension, p.
		String pdf = file("p.pdf");
		Intent picked = new Intent().putStringArrayListExtra("selectedFiles",
				new ArrayList<String>(Arrays.asList(old, epub.getPath(), pdf)));
		// The old path comes back along with the two new ones, and only the two new files must be
		// added.
		shadowOf(f.getActivity()).receiveResult(browse, Activity.RESULT_OK, picked);
		TestSupport.waitUntil(() -> names(f).size() == 3);
		ShelfBook e = find(f, "书名");
		assertEquals("作者", e.getBookAuthor());
		assertTrue(new File(e.getBookCoverPath()).length() > 0);
		assertNotNull(find(f, "p"));
		// All three shelf books are stored as local rows.
		assertEquals(3, db().findAll(Selector.from(ShelfBook.class).where("isLocal", "=", true)).size());
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
		// putNextEntry closes the previous entry, and the caller's try-with-resources closes the
		// last one.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
	}

	@Test
	public void backFromTheReaderShowsProgressOrOpensTheBookToBuy() throws Exception {
		ShelfBook book = local("b", "txt");
		BookShelfFragment f = shelf();
		TestSupport.waitUntil(() -> names(f).size() == 1);
		row(f, "b").performClick();
		Intent reader = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
		// The reader's result carries the book back, and progress 42f shows as the read text with
		// 42.0%.
		book.setReadingProgress(42f);
		shadowOf(f.getActivity()).receiveResult(reader, Activity.RESULT_OK,
				new Intent().putExtra("activity_book_key", book));
		TestSupport.waitUntil(() -> ((TextView) row(f, "b").findViewById(R.id.readprogress)).getText().toString()
				.equals("已读42.0%"));
		// A result for a book marked tryBuy opens the book detail as a child of the shelf instead.
		book.setTryBuy(true);
		row(f, "b").performClick();
		reader = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
		shadowOf(f.getActivity()).receiveResult(reader, Activity.RESULT_OK,
				new Intent().putExtra("activity_book_key", book));
		TestSupport.waitUntil(() -> f.getChildFragmentManager().getFragments().size() == 1);
		assertTrue(f.getChildFragmentManager().getFragments().get(0) instanceof BookdetailFragment);
	}

	private static String login(String... books) throws Exception {
		String name = TestSupport.newUser("t5u");
		for (String b : books) {
			// Ids 1 and 6 are bought with buyBook type 1; any other id is only added with
			// addshelf.
			TestSupport.get("/mobilereader/" + ("1".equals(b) || "6".equals(b) ? "buyBook.do?type=1&bookIds="
					: "addshelf.do?bookId=") + b + "&loginName=" + name);
		}
		// Login comes after the server-side setup and returns the generated user name.
		TestSupport.login(name, "p1");
		return name;
	}

	private static String booklist(String user) {
		return "/mobilereader/booklist.do?pageIndex=0&loginName=" + user;
	}

	private static ShelfBook local(String name, String type) throws Exception {
		// file first writes the file, then createFromLocalPath builds the book from its path and
		// saveBindingId stores its row so the shelf loads it from the database.
		ShelfBook book = ShelfBook.createFromLocalPath(file(name + "." + type));
		db().saveBindingId(book);
		return book;
	}

	private static String file(String name) throws Exception {
		// Writes the word text into the app's files directory, overwriting any earlier file of
		// that name, and returns its path.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), "text".getBytes("UTF-8"));
		return file.getPath();
	}

	private static DbUtils db() {
		// Opens the app's default xUtils database, which the shelf also reads.
		return DbUtils.create(RuntimeEnvironment.getApplication());
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static BookShelfFragment shelf() {
		// setup runs the activity through create, start and resume; the shelf is the fragment in
		// main_frame when the activity starts.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (BookShelfFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_frame);
	}

	private static List<String> names(BookShelfFragment f) {
		// Book names in the current adapter's order; any item that is not a ShelfBook would throw
		// ClassCastException.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < f.getCurrentAdapter().getCount(); i++) {
			names.add(((ShelfBook) f.getCurrentAdapter().getItem(i)).getBookName());
		}
		return names;
	}

	/**
	 * Returns the first book with exactly this name, or null if none matches.
	 */
	private static ShelfBook find(BookShelfFragment f, String name) {
		for (int i = 0; i < f.getCurrentAdapter().getCount(); i++) {
			if (((ShelfBook) f.getCurrentAdapter().getItem(i)).getBookName().equals(name)) {
				return (ShelfBook) f.getCurrentAdapter().getItem(i);
			}
		}
		return null;
	}

	private static GridView grid(BookShelfFragment f) {
		GridView grid = (GridView) f.getView().findViewById(R.id.bookshelf_grid);
		// A GridView creates its cell views only on layout, so measuring and laying out at 720 by
		// 1200 lets withText find the cells and gives isShown real sizes.
		grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 720, 1200);
		return grid;
	}

	/** The clickable shelf cell or row that shows this title. */
	private static View row(BookShelfFragment f, String name) {
		// Walks up from the matching text view to the first ancestor with a click listener; if no
		// view shows the title, v is null and this throws NullPointerException.
		View v = withText(grid(f), name);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static View sheetButton(BookShelfFragment f, String text) {
		// The sheet is taken to be the shelf's first child fragment, so no other child fragment
		// may be open.
		TestSupport.waitUntil(() -> !f.getChildFragmentManager().getFragments().isEmpty());
		android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) f
				.getChildFragmentManager().getFragments().get(0);
		return withText(sheet.getDialog().getWindow().getDecorView(), text);
	}

	private static View withText(View v, String text) {
		// Depth-first search that returns the first TextView whose text equals the given one
		// exactly, or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void touch(View v, int action, float y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// The event is placed 10 px right of the view's left edge and y px below its top, in
		// screen coordinates.
		android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + y, 0);
		v.dispatchTouchEvent(e);
	}

	private static byte[] bytes(String path) throws Exception {
		// The base URL comes from the newfreader.server system property; read returns -1 at the
		// end of the stream, which ends the loop.
		try (InputStream in = new URL(System.getProperty("newfreader.server") + path).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
