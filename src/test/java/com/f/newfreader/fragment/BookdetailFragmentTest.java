/*
 * Robolectric tests that drive the book detail screen, hosted in KindsFragmentActivity, against
 * the local server from TestSupport. They cover what the screen shows, refusals while logged out,
 * adding a free book to the study, a confirmed purchase and the drop in balance, trial downloads,
 * favourite and cart toggles, and posting reviews. Each test clears the shared
 * UserManager.currentUserInfo, usually logs in, then calls open(), which replaces the activity
 * field. The view, click and text helpers read whatever fragment currently fills content_frame, so
 * they follow the screen after it navigates.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.download.DownloadService;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.entities.DownloadInfo;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BookdetailFragmentTest {

	/**
	 * Set by open() and by the purchase test's direct build; every helper reads from the latest
	 * instance, so once a second book is opened the earlier screen is no longer inspected.
	 */
	private KindsFragmentActivity activity;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// The current user is process-wide, so clearing it keeps one test's login from leaking
		// into the next.
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void detailShowsTheBookAndRefusesActionsWhenLoggedOut() {
		// Opened while logged out, so every action below must hit the login check.
		open("2");
		assertEquals("9.90开元", text(R.id.member1price));
		assertEquals("12.00开元", text(R.id.highprice));
		assertEquals("陈默", text(R.id.author));
		assertTrue(text(R.id.booksize).endsWith("M"));
		assertEquals("购买", text(R.id.btnread));
		assertEquals("免费试读", text(R.id.btntryread));
		assertTrue(((RatingBar) view(R.id.ratingBar)).getRating() > 0);
		assertTrue(text(R.id.expand_text_view1).contains("几代人走出山村"));
		ListView reviews = (ListView) view(R.id.commentl);
		assertTrue(reviews.getCount() >= 3);
		// Reviews start at position 1; the review test below also reads its newest review from
		// that index.
		assertEquals("2", ((CommentEntity) reviews.getItemAtPosition(1)).getBookId());
		// Each of these four buttons must refuse with the not-logged-in toast rather than act.
		for (int id : new int[] { R.id.btnread, R.id.btntryread, R.id.scart, R.id.collection }) {
			click(id);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("暂未登录"));
		}
		// The cart shortcut is not gated on login; it starts a new KindsFragmentActivity naming
		// ShoppingCartFragment.
		click(R.id.buy);
		assertEquals("ShoppingCartFragment", shadowOf(activity).getNextStartedActivity().getStringExtra("fgname"));

		// J34: a related book opens in its own detail page
		RecyclerView related = (RecyclerView) view(R.id.id_recyclerview_horizontal);
		assertEquals(6, related.getAdapter().getItemCount());
		// A RecyclerView creates no child views until it is measured and laid out, so without
		// these two calls getChildAt(0) would be null.
		related.measure(0, 0);
		related.layout(0, 0, 2000, 300);
		related.getChildAt(0).performClick();
		// Done once the related book's fragment sits on the back stack and its title differs from
		// the first book's.
		TestSupport.waitUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1
				&& !text(R.id.bookname).isEmpty() && !"山河故事".equals(text(R.id.bookname)));
	}

	@Test
	public void freeBookGoesToTheStudyThenDownloadsAndReads() throws Exception {
		// A fresh user owns nothing, so free book 1 first offers adding to the study.
		login(TestSupport.newUser("t7u"));
		open("1");
		assertEquals("加入书房", text(R.id.btnread));
		click(R.id.btnread);
		TestSupport.waitUntil(() -> "下载书籍".equals(text(R.id.btnread)));
		assertEquals("加入书房成功", ShadowToast.getTextOfLatestToast());
		// Checks the server's shelf for this account, not just the button label.
		assertTrue(TestSupport.get("/mobilereader/booklist.do?pageIndex=0&loginName="
				+ UserManager.currentUserInfo.getUserAccount()).contains("\"bookId\":\"1\""));
		click(R.id.btnread);
		readOnceDownloaded("1", R.id.btnread, "/files/1.txt");
		assertEquals("阅读书籍", text(R.id.btnread));
	}

	@Test
	public void paidBookIsBoughtOnlyAfterConfirmingAndTheBalanceDrops() throws Exception {
		// The fixed account is used here because it has a balance to spend; login() gives it its
		// own password.
		login("13800000000");
		double before = serverBalance();
		// Book id 0 is not on the server; the screen must drop its loading dialog, and the click
		// below must not throw, before a real book is opened.
		activity = Robolectric.buildActivity(KindsFragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				KindsFragmentActivity.class).putExtra("fgname", "BookdetailFragment").putExtra("bookid", "0")).setup().get();
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the server has no such book
		click(R.id.btnread);
		open("8");
		click(R.id.btnread);
		AlertFragment alert = alert();
		assertEquals("您确定花3.00开元购买这本书吗？", ((TextView) alert.getView().findViewById(R.id.usercenterabout)).getText());
		alert.getView().findViewById(R.id.cancel).performClick();
		// Cancelling the dialog must leave the server balance untouched.
		assertEquals(before, serverBalance(), 0.001);

		click(R.id.btnread);
		alert().getView().findViewById(R.id.sure).performClick();
		TestSupport.waitUntil(() -> "下载书籍".equals(text(R.id.btnread)));
		assertEquals("购买成功，花费3.00开元", ShadowToast.getTextOfLatestToast());
		// Example: with a starting balance of 10.00 both the server and the local user info must
		// now show 7.00.
		assertEquals(before - 3, serverBalance(), 0.001);
		assertEquals(before - 3, Double.parseDouble(UserManager.currentUserInfo.getBalance()), 0.001);
		// After a purchase the second button offers a review instead of the trial.
		assertEquals("立即评论", text(R.id.btntryread));
	}

	@Test
	public void freeTrialDownloadsTheTrialFileAndReadsIt() throws Exception {
		login(TestSupport.newUser("t7u"));
		open("5");
		click(R.id.btntryread);
		readOnceDownloaded("5", R.id.btntryread, "/files/5_trial.epub");
		// The trial puts an entry on the shelf that the server marks with part type 1.
		assertTrue(TestSupport.get("/mobilereader/booklist.do?pageIndex=0&loginName="
				+ UserManager.currentUserInfo.getUserAccount()).contains("\"bookPartType\":\"1\""));
		// buying it with no balance is refused by the server and the trial stays
		click(R.id.btnread);
		// A new user has no balance, so the confirmed purchase is refused and both buttons keep
		// their pre-purchase labels.
		alert().getView().findViewById(R.id.sure).performClick();
		TestSupport.waitUntil(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("购买", text(R.id.btnread));
		assertEquals("免费试读", text(R.id.btntryread));
	}

	@Test
	public void favouriteAndCartToggleOnTheServer() throws Exception {
		String me = TestSupport.newUser("t7u");
		login(me);
		open("3");
		click(R.id.collection);
		TestSupport.waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Each toggle is checked against the server list, and the second click must undo the
		// first.
		assertTrue(TestSupport.get("/mobilereader/favoritesList.do?pageIndex=0&loginName=" + me).contains("星海航行"));
		click(R.id.collection);
		TestSupport.waitUntil(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.get("/mobilereader/favoritesList.do?pageIndex=0&loginName=" + me).contains("\"data\":[]"));

		click(R.id.scart);
		TestSupport.waitUntil(() -> "添加购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.get("/mobilereader/cartlist.do?pageIndex=0&loginName=" + me).contains("\"totalNumber\":\"1\""));
		click(R.id.scart);
		TestSupport.waitUntil(() -> "删除购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.get("/mobilereader/cartlist.do?pageIndex=0&loginName=" + me).contains("\"totalNumber\":\"0\""));
	}

	@Test
	public void reviewNeedsLoginAndContentThenShowsOnTop() throws Exception {
		// Book 6 is opened logged out, yet the review button is still offered.
		open("6");
		assertEquals("立即评论", text(R.id.btntryread));
		click(R.id.btntryread);
		TestSupport.waitUntil(() -> view(R.id.editText1_title) != null);
		// The login check runs at submit time: the form stays open, and the same submit passes it
		// once login() has run, then fails on empty content.
		click(R.id.submit);
		assertEquals("暂未登录，无法评论", ShadowToast.getTextOfLatestToast());
		login(TestSupport.newUser("t7u"));
		click(R.id.submit);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) view(R.id.editText1_title)).setText("读后感 一");
		((TextView) view(R.id.displayText)).setText("三十首诗，篇篇都好。");
		((RatingBar) view(R.id.cratingBar1)).setRating(4);
		click(R.id.submit);
		// The form fragment is gone once view() can no longer find its title field.
		TestSupport.waitUntil(() -> view(R.id.editText1_title) == null);
		CommentEntity top = (CommentEntity) ((ListView) view(R.id.commentl)).getItemAtPosition(1);
		assertEquals("读后感 一", top.getTitle());
		String info = TestSupport.get("/mobilereader/bookinfo.do?bookId=6&loginName=null");
		// The new content must appear after the commentlist key in the server's book info, with
		// the star value stored as 4.0.
		assertTrue(info.indexOf("三十首诗，篇篇都好。") > info.indexOf("\"commentlist\""));
		assertTrue(info.contains("\"star\":\"4.0\""));

		click(R.id.btntryread);
		((TextView) view(R.id.displayText)).setText("再读一遍");
		// Submitting and then leaving at once: the pending back navigation is executed, and the
		// review must still reach the server.
		view(R.id.submit).performClick();
		view(R.id.back).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		TestSupport.waitUntil(() -> TestSupport.get("/mobilereader/bookinfo.do?bookId=6&loginName=null").contains("再读一遍"));
		Thread.sleep(300);
		TestSupport.waitUntil(() -> true);
	}

	/**
	 * Waits for the download manager to report SUCCESS for the book, clicks the button again, and
	 * compares the file named by the reading intent's ShelfBook byte for byte with the file served
	 * at the newfreader.server system property plus the given path.
	 */
	private void readOnceDownloaded(String bookId, int button, String served) throws Exception {
		TestSupport.waitUntil(() -> {
			DownloadInfo d = DownloadService.getDownloadManager(activity).getdDownloadInfo(bookId);
			return d != null && d.getState() == HttpHandler.State.SUCCESS;
		});
		click(button);
		Intent reading = shadowOf(activity).getNextStartedActivity();
		ShelfBook book = reading.getParcelableExtra("activity_book_key");
		assertArrayEquals(bytes(System.getProperty("newfreader.server") + served),
				Files.readAllBytes(Paths.get(book.getBookLocalPath())));
	}

	/**
	 * Reads the whole response into memory in 8 KiB chunks; try-with-resources closes the stream
	 * even if a read fails.
	 */
	private static byte[] bytes(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Expects the confirmation dialog to be the first child fragment of the detail fragment;
	 * get(0) throws if none has been added yet.
	 */
	private AlertFragment alert() {
		TestSupport.waitUntil(() -> true);
		BookdetailFragment detail = (BookdetailFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		return (AlertFragment) detail.getChildFragmentManager().getFragments().get(0);
	}

	private double serverBalance() throws Exception {
		String p = TestSupport.get("/mobilereader/login.do?loginName=13800000000&passWord=pass123");
		// Pulls the balance out of the login response with a regex, e.g. ..."balance":"12.50"...
		// gives 12.5; if the key is missing the whole response reaches parseDouble and it throws.
		return Double.parseDouble(p.replaceAll(".*\"balance\":\"([0-9.]+)\".*", "$1"));
	}

	private static void login(String name) throws Exception {
		// Only the fixed account uses pass123; every TestSupport.newUser account is given p1.
		TestSupport.login(name, "13800000000".equals(name) ? "pass123" : "p1");
	}

	private void open(String bookId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class)
				.putExtra("fgname", "BookdetailFragment").putExtra("bookid", bookId);
		activity = Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
		// The screen counts as loaded once the book name is filled in from the server.
		TestSupport.waitUntil(() -> !text(R.id.bookname).isEmpty());
	}

	/**
	 * Looks in the fragment now in content_frame first, because a related book or the review form
	 * replaces the detail there; views outside it come from the activity.
	 */
	private View view(int id) {
		Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		View v = top.getView() == null ? null : top.getView().findViewById(id);
		return v != null ? v : activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		// The condition already holds, so the next check runs after TestSupport.waitUntil's pass
		// rather than straight after the click.
		TestSupport.waitUntil(() -> true);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
