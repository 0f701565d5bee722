/*
 * Runs the book-list screens hosted by KindsFragmentActivity under Robolectric against the server
 * that TestSupport starts, covering three cases: another reader's purchases and borrow requests, a
 * lending accepted by the owner and cancelled by the borrower, and the crowdfunding tab along with
 * its logged-out refusal. Each test first seeds data over HTTP with TestSupport.get, then opens an
 * activity whose "fgname" extra picks the fragment to show. Asynchronous loads are awaited with
 * TestSupport.waitUntil before rows are read through UserCenterFragmentTest.rows. The logged-in
 * user lives in the static UserManager.currentUserInfo, which is cleared before each test and
 * again before switching users.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.f.newfreader.TestSupport.newUser;
import static com.f.newfreader.fragment.UserCenterFragmentTest.rows;
import static com.f.newfreader.fragment.UserCenterFragmentTest.refreshEndsOffline;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserBookListFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		// The user info is static, so a login left over from an earlier test would otherwise carry
		// into this one.
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void anotherReadersPurchasesAndAskingToBorrowOne() throws Exception {
		String owner = newUser("bo");
		// Two purchases by the owner, so the owner's centre must show a book count of "2" before
		// the list is opened.
		buy(owner, 6);
		buy(owner, 1);
		String me = newUser("bm");
		login(me);
		KindsFragmentActivity ouc = open(new Intent().putExtra("fgname", "OtherUserCenterFragment").putExtra("loginName", owner));
		TestSupport.waitUntil(() -> "2".equals(((TextView) ouc.findViewById(R.id.booklistnum)).getText().toString()));
		ouc.findViewById(R.id.booklistlayout).performClick();
		// Robolectric only records the activity started by the click, so open builds it again from
		// the recorded intent.
		KindsFragmentActivity a = open(shadowOf(ouc).getNextStartedActivity());
		ListView lv = list(a, UserBuyFragment.class, R.id.buylist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 2);
		// getView on the unwrapped adapter builds row 0 detached from the list, and clicks on its
		// buttons still run the adapter's listeners.
		View row = rows(lv).getView(0, null, lv);
		assertEquals("春江夜读", text(row, R.id.textview_bookname));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_borrow).getVisibility());
		row.findViewById(R.id.btn_borrow).performClick();
		TestSupport.waitUntil(() -> "借阅申请已发送".equals(ShadowToast.getTextOfLatestToast()));
		// A second request for the same book must be refused with a different toast rather than
		// sent again.
		row.findViewById(R.id.btn_borrow).performClick();
		TestSupport.waitUntil(() -> "已经申请过借阅这本书".equals(ShadowToast.getTextOfLatestToast()));

		lv.performItemClick(row, 0, 0);
		// Row 0 is book 1, the one bought after book 6, and an item click passes its id as the
		// "bookid" extra.
		assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("bookid"));
		assertTrue(refreshEndsOffline(lv));
	}

	@Test
	public void lendingAcceptedInMessagesThenCancelledByTheBorrower() throws Exception {
		String owner = newUser("lo");
		String borrower = newUser("lb");
		buy(owner, 6);
		// The borrower's request for book 6 is made straight on the server, so the owner's message
		// list has one pending row.
		TestSupport.get("/mobilereader/addBorrowRead.do?loginName=" + borrower + "&bookOwnerName=" + owner + "&bookId=6");
		login(owner);
		KindsFragmentActivity m = open(new Intent().putExtra("fgname", "UserMessageFragment"));
		ListView lv = (ListView) m.findViewById(R.id.borrowlist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 1);
		View row = rows(lv).getView(0, null, lv);
		assertTrue(text(row, R.id.textview_desc).startsWith("借给 " + borrower));
		assertTrue(text(row, R.id.textview_desc).endsWith("待同意"));
		row.findViewById(R.id.btn_accept).performClick();
		// The row is rebuilt through getView on each check because the view taken earlier still
		// shows the old status.
		TestSupport.waitUntil(() -> text(rows(lv).getView(0, null, lv), R.id.textview_desc).endsWith("借阅中"));
		assertEquals("已同意借阅", ShadowToast.getTextOfLatestToast());
		// Accepting the loan must place the book in the borrower's own book list on the server.
		assertTrue(TestSupport.get("/mobilereader/booklist.do?loginName=" + borrower + "&pageIndex=0").contains("诗经选读"));

		// Cleared before the second login so the borrower's view does not start from the owner's
		// info.
		UserManager.currentUserInfo.clean();
		login(borrower);
		KindsFragmentActivity a = open(new Intent().putExtra("fgname", "UserBookListFragment"));
		ListView mine = list(a, UserBorrowFragment.class, R.id.borrowlist);
		TestSupport.waitUntil(() -> rows(mine).getCount() == 1);
		View in = rows(mine).getView(0, null, mine);
		assertTrue(text(in, R.id.textview_desc).startsWith("借入"));
		// On the borrower's side the accept button is hidden and the refuse button is relabelled
		// as a cancel.
		assertEquals(View.GONE, in.findViewById(R.id.btn_accept).getVisibility());
		assertEquals("取消", text(in, R.id.btn_refuse));
		in.findViewById(R.id.btn_refuse).performClick();
		TestSupport.waitUntil(() -> text(rows(mine).getView(0, null, mine), R.id.textview_desc).endsWith("已取消"));
		assertEquals("已取消借阅", ShadowToast.getTextOfLatestToast());
		// Cancelling takes the book back out of the borrower's list.
		assertFalse(TestSupport.get("/mobilereader/booklist.do?loginName=" + borrower + "&pageIndex=0").contains("诗经选读"));
	}

	@Test
	public void myCrowdfundingOwnAndJoinedAndListsNeedALogin() throws Exception {
		TestSupport.login("reader", "123456");
		KindsFragmentActivity a = open(new Intent().putExtra("fgname", "UserBookListFragment"));
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		ListView lv = list(a, AllTheChipsFragment.class, R.id.mychipslist);
		// The adapter stays null until the tab's first load finishes, so it is checked before rows
		// is called.
		TestSupport.waitUntil(() -> lv.getAdapter() != null && rows(lv).getCount() == 1);
		View own = rows(lv).getView(0, null, lv);
		assertEquals("《数据之美》插图版", text(own, R.id.textview_bookname));
		assertTrue(text(own, R.id.textview_chippersons).matches("\\d+人"));
		// takeinobj switches the same list from projects the reader owns to projects the reader
		// joined.
		a.findViewById(R.id.takeinobj).performClick();
		TestSupport.waitUntil(() -> "《远方》众筹出版".equals(text(rows(lv).getView(0, null, lv), R.id.textview_bookname)));

		UserManager.currentUserInfo.clean();
		// With no user logged in, only the toast is checked, since no list is expected to load.
		open(new Intent().putExtra("fgname", "UserBookListFragment"));
		assertEquals("暂未登录，无法查看列表", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Buys one book for the user on the server; the list tests only ever use type=1.
	 */
	private static void buy(String user, int bookId) throws Exception {
		TestSupport.get("/mobilereader/buyBook.do?bookIds=" + bookId + "&loginName=" + user + "&type=1");
	}

	/**
	 * Logs in on the server and also saves the account name in the app, since the screens under
	 * test read the saved account.
	 */
	private static void login(String user) throws Exception {
		TestSupport.login(user, "p1");
		UserManager.saveAccount(RuntimeEnvironment.getApplication(), user);
	}

	/**
	 * Copies the given extras onto an explicit intent; setup takes the activity through create,
	 * start and resume.
	 */
	private static KindsFragmentActivity open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class).putExtras(extras);
		return Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
	}

	/**
	 * Returns the list in the given tab by searching the child fragments of the fragment shown in
	 * content_frame.
	 */
	private static ListView list(KindsFragmentActivity a, Class<?> tab, int id) {
		// The condition is true at once, so this call only gives waitUntil its single pass before
		// the fragments are read.
		TestSupport.waitUntil(() -> true);
		for (Fragment c : a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
				.getFragments()) {
			if (tab.isInstance(c)) {
				return (ListView) c.getView().findViewById(id);
			}
		}
		// Reached when the pager has not created the tab's fragment, for example a tab that was
		// never scrolled to.
		throw new AssertionError(tab.getSimpleName() + " not shown");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
