/*
 * Drives the crowdfunding project detail screen end to end inside a Robolectric MainActivity
 * against the test server. Each test calls open, which switches to the store tab and sends the
 * store web view's JavaScript bridge a cid message. It then waits until the detail fragment in the
 * store's child container has its title filled in. The data object returned by detail, read before
 * an action, is the baseline that the screen's counters are compared with afterwards. So detail
 * must be read before the click whose effect is measured. Each action that needs a login is first
 * tried logged out to check the refusal toast, then tried again after newUser logs in.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.download.DownloadManager;
import com.f.newfreader.download.DownloadService;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;

import com.lidroid.xutils.http.HttpHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class AllTheChipsDetailFragmentTest {

	/**
	 * Activity from the latest open call, replaced on each open, so started intents and tab views
	 * are read from the activity that hosts the detail fragment.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Store fragment found by open; child reads the store's child container through it.
	 */
	private BookStoreFragment store;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// The current user is static state shared across tests, so clearing it makes every test
		// start logged out.
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void detailShowsTheProjectAndPagesThroughItsComments() throws Exception {
		String me = newUser("cfview");
		// Posts 41 four-star replies so the project has more than two pages of comments, which
		// forces two footer taps below.
		for (int i = 0; i < 41; i++) {
			TestSupport.get("/mobilereader/addCrowdfundReply.do?&content=c" + i + "&loginName=" + me + "&star=4&cid=1&title=t");
		}
		JSONObject d = detail("1");
		View v = open("1").getView();
		assertEquals("众筹中", text(v, R.id.all_tip));
		assertEquals("《远方》众筹出版", text(v, R.id.all_title));
		int real = d.getInt("userReal");
		// Progress is the backer count over 50 as a percent in float form: 10 backers give 100f *
		// 10 / 50 = 20.0 and the text "20.0%".
		assertEquals(100f * real / 50 + "%", text(v, R.id.all_progress));
		assertEquals(real + "人", text(v, R.id.all_action));
		// Remaining days are counted from today to the project's fixed end date, so the expected
		// text changes on each day the test runs.
		assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2027, 1, 31)) + "天", text(v, R.id.all_days));
		// The cover loads asynchronously, so the check waits until the image view has a drawable.
		TestSupport.waitUntil(() -> ((ImageView) v.findViewById(R.id.all_image)).getDrawable() != null);
		assertEquals("评论(" + d.getString("usersComment") + ")", text(v, R.id.all_comment));
		assertEquals("点赞(" + d.getString("usersOk") + ")", text(v, R.id.all_praise));
		assertEquals("分享(" + d.getString("usersshare") + ")", text(v, R.id.all_share));
		ListView list = (ListView) v.findViewById(R.id.commentlist);
		// The adapter holds two rows besides the comments, as the later total + 2 check shows, so
		// a first page of 20 comments gives a count of 22.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() > 20);
		assertEquals(22, list.getAdapter().getCount());
		View footer = ((in.srain.cube.views.loadmore.LoadMoreListViewContainer) v
				.findViewById(R.id.load_more_list_view_container)).getFooterView();
		// Each footer tap loads one more page; the second wait passes only once every comment the
		// server counts is in the list.
		footer.performClick();
		TestSupport.waitUntil(() -> list.getAdapter().getCount() > 22);
		footer.performClick();
		int total = d.getInt("usersComment");
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == total + 2);
		// Once nothing is left to load, the footer shows the all-loaded text.
		assertEquals("全部数据加载完毕", ((TextView) footer).getText().toString());
		// Comments start at position 1, so position total is the last comment row; tapping its
		// head icon opens the author's user center.
		list.getAdapter().getView(total, null, list).findViewById(R.id.headicon).performClick();
		Intent other = shadowOf(main.get()).getNextStartedActivity();
		// Both extras are joined so one assertion checks the target fragment name and the author's
		// login name.
		assertEquals("OtherUserCenterFragment" + "reader", other.getStringExtra("fgname") + other.getStringExtra("loginName"));
	}

	@Test
	public void likeCountsOncePerUserAndNeedsALogin() throws Exception {
		View v = open("2").getView();
		JSONObject d = detail("2");
		// Logged out, a like only brings up the please-log-in toast.
		v.findViewById(R.id.all_praise).performClick();
		TestSupport.waitUntil(() -> "请先登录".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		newUser("cflike");
		// A successful like raises both the like count and the backer count by one over the
		// baseline in d.
		v.findViewById(R.id.all_praise).performClick();
		TestSupport.waitUntil(() -> "众筹点赞成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("点赞(" + (d.getInt("usersOk") + 1) + ")", text(v, R.id.all_praise));
		assertEquals(d.getInt("userReal") + 1 + "人", text(v, R.id.all_action));
		// A second like from the same user is refused and the shown count stays the same.
		v.findViewById(R.id.all_praise).performClick();
		TestSupport.waitUntil(() -> "已经点过赞了".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("点赞(" + (d.getInt("usersOk") + 1) + ")", text(v, R.id.all_praise));
		// The server's count has risen by exactly one, so the refused like was not stored.
		assertEquals(d.getInt("usersOk") + 1, detail("2").getInt("usersOk"));
	}

	@Test
	public void commentIsPostedAndShownFirst() throws Exception {
		View v = open("2").getView();
		// Without a login the refusal toast appears at once, so no wait is needed.
		v.findViewById(R.id.all_comment).performClick();
		assertEquals("暂未登录 无法评论", ShadowToast.getTextOfLatestToast());

		String me = newUser("cfcomm");
		// The baseline is read after login and before the comment is posted.
		JSONObject d = detail("2");
		v.findViewById(R.id.all_comment).performClick();
		// The comment form replaces the detail fragment in the store's container.
		TestSupport.waitUntil(() -> child() instanceof AllChipCommentFragment);
		View c = child().getView();
		// An empty form is rejected on the spot with the content-empty toast.
		c.findViewById(R.id.submit).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.editText1_title)).setText("好书");
		((EditText) c.findViewById(R.id.displayText)).setText("值得支持");
		((RatingBar) c.findViewById(R.id.cratingBar1)).setRating(4);
		// A successful post puts the detail fragment back in the container, now with one more
		// comment and one more backer.
		c.findViewById(R.id.submit).performClick();
		TestSupport.waitUntil(() -> child() instanceof AllTheChipsDetailFragment);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("评论(" + (d.getInt("usersComment") + 1) + ")", text(v, R.id.all_comment));
		assertEquals(d.getInt("userReal") + 1 + "人", text(v, R.id.all_action));
		ListView list = (ListView) v.findViewById(R.id.commentlist);
		// Row 0 is one of the two extra rows, so row 1 holds the newest comment, which must be the
		// one just posted.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(me, text(row, R.id.username));
		assertEquals("好书", text(row, R.id.comment1));
		assertEquals("值得支持", text(row, R.id.comment2));
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.cratingBar)).getRating(), 0f);
		// Tapping your own head icon starts no activity, unlike another user's icon in the first
		// test.
		row.findViewById(R.id.headicon).performClick();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		// Page 0 of the server's reply list starts with this comment, and star comes back as the
		// string 4.0.
		JSONObject first = new JSONObject(TestSupport.get("/mobilereader/crowdfundReplyList.do?cid=2&pageIndex=0"))
				.getJSONArray("data").getJSONObject(0);
		assertEquals(me + "值得支持4.0", first.getString("loginName") + first.getString("content") + first.getString("star"));
	}

	@Test
	public void shareIsCountedOnReturn() throws Exception {
		View v = open("1").getView();
		v.findViewById(R.id.all_share).performClick();
		assertEquals("暂未登录 无法分享", ShadowToast.getTextOfLatestToast());

		newUser("cfshare");
		JSONObject d = detail("1");
		// With a login the share sheet opens, and its text carries the project title inside
		// book-title brackets.
		v.findViewById(R.id.all_share).performClick();
		assertTrue(cn.sharesdk.onekeyshare.OnekeyShare.getLastShown().getText().contains("《《远方》众筹出版》"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picking the first item leaves the app; the share is counted only when the activity
		// resumes, which pause then resume triggers here.
		shadowOf(dialog).clickOnItem(0);
		main.pause().resume();
		TestSupport.waitUntil(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("分享(" + (d.getInt("usersshare") + 1) + ")", text(v, R.id.all_share));
		// The server's share count has also risen by one.
		assertEquals(d.getInt("usersshare") + 1, detail("1").getInt("usersshare"));
	}

	@Test
	public void freeBookLandsOnTheShelfAndDownloads() throws Exception {
		View v = open("1").getView();
		v.findViewById(R.id.all_try_read).performClick();
		assertEquals("暂未登录 无法添加", ShadowToast.getTextOfLatestToast());

		String me = newUser("cffree");
		// Claiming the free copy puts it on the user's server shelf; the check only looks for the
		// quoted string 4 anywhere in the booklist response.
		v.findViewById(R.id.all_try_read).performClick();
		TestSupport.waitUntil(() -> "领取成功，已放入书架".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(TestSupport.get("/mobilereader/booklist.do?loginName=" + me + "&pageIndex=0").contains("\"4\""));
		main.get().findViewById(R.id.tab_shelf).performClick();
		// The shelf grid exists only after the tab switch, so it is looked up once it appears.
		TestSupport.waitUntil(() -> main.get().findViewById(R.id.bookshelf_grid) != null);
		GridView shelf = (GridView) main.get().findViewById(R.id.bookshelf_grid);
		// The shelf adapter can hold items that are not books, so the first ShelfBook's position
		// is searched for.
		TestSupport.waitUntil(() -> firstBook(shelf) >= 0);
		int at = firstBook(shelf);
		ShelfBook book = (ShelfBook) shelf.getAdapter().getItem(at);
		// Id and type are joined: the claimed copy is book 7 with type 4.
		assertEquals("7" + "4", book.getBookId() + book.getBookType());
		View row = shelf.getAdapter().getView(at, null, shelf);
		// The cell marks the crowdfunding copy with the zctag drawable, checked by the resource it
		// was created from.
		assertEquals(R.drawable.zctag, shadowOf(((ImageView) row.findViewById(R.id.read_tag)).getDrawable()).getCreatedFromResId());
		// Tapping the cell of a book not yet downloaded asks for confirmation, and the positive
		// button starts the download.
		row.findViewById(R.id.bookshelfitembg).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DownloadManager downloads = DownloadService.getDownloadManager(main.get());
		// The download manager keys entries by book id; the wait ends only when book 7's entry has
		// reached SUCCESS.
		TestSupport.waitUntil(() -> downloads.getdDownloadInfo("7") != null
				&& downloads.getdDownloadInfo("7").getState() == HttpHandler.State.SUCCESS);
		assertTrue(new File(book.getBookLocalPath()).length() > 0);
	}

	/**
	 * Returns -1 while no ShelfBook is in the adapter, as before the shelf's first load; the
	 * caller's wait relies on that.
	 */
	private static int firstBook(GridView shelf) {
		for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
			if (shelf.getAdapter().getItem(i) instanceof ShelfBook) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Null until the store has put a fragment in its child container.
	 */
	private Fragment child() {
		return store.getChildFragmentManager().findFragmentById(R.id.storeframe);
	}

	private AllTheChipsDetailFragment open(String cid) throws Exception {
		// A fresh MainActivity is built on each call and kept in main for the test's later intent
		// checks.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_store).performClick();
		TestSupport.waitUntil(() -> true);
		// The last BookStoreFragment found is kept; store must be set before child is used.
		for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof BookStoreFragment) {
				store = (BookStoreFragment) f;
			}
		}
		// The bridge object is the store web view's registered JavaScript interface, called with
		// the same cid message the store page sends.
		Object js = shadowOf((android.webkit.WebView) store.getView().findViewById(R.id.webview))
				.getJavascriptInterface("androidJsInterface");
		Method send = js.getClass().getMethod("sendToAndroid", String.class);
		// setAccessible lets invoke succeed even if the bridge's class is not public, which
		// getMethod alone would not allow.
		send.setAccessible(true);
		send.invoke(js, "{\"cid\":\"" + cid + "\"}");
		// A non-empty title means the detail's data has arrived, not just that the fragment's view
		// exists.
		TestSupport.waitUntil(() -> child() != null && child().getView() != null
				&& text(child().getView(), R.id.all_title).length() > 0);
		return (AllTheChipsDetailFragment) child();
	}

	private static JSONObject detail(String cid) throws Exception {
		// Returns the data object of the project info; tests read it before an action to compare
		// counters after it.
		return new JSONObject(TestSupport.get("/mobilereader/crowdfundingInfo.do?id=" + cid)).getJSONObject("data");
	}

	/**
	 * Registers a user under the prefix and logs in with password p1, returning the login name the
	 * server requests need.
	 */
	private static String newUser(String prefix) throws Exception {
		String name = TestSupport.newUser(prefix);
		TestSupport.login(name, "p1");
		return name;
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView, and
	 * NullPointerException if v has no such view.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
