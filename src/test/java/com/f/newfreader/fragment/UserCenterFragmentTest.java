/*
 * Runs the user-centre tab of MainActivity under Robolectric: profile counts, the feed of the
 * user's own comments with paging and pull-to-refresh, the logged-out state and the offline toast.
 * The static helpers (rows, offline, pull, loadTwoMorePagesRetryingOffline and refreshEndsOffline)
 * are shared with the other fragment tests. These helpers control network state through the shadow
 * ConnectivityManager and drive the pull-to-refresh frame and the load-more footer directly.
 * Server data is seeded over HTTP and notes go into the local RMReadingManager store before the
 * activity is built.
 */
package com.f.newfreader.fragment;

import static com.f.newfreader.TestSupport.newUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandlerHook;

import java.lang.reflect.Field;

import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;

@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void profileCountsAndMyFeedWithLoadMoreAndRefresh() throws Exception {
		String me = newUser("uc");
		// Makes alice follow this user, which is where a fans count of "1" and a follows count of
		// "0" come from.
		TestSupport.get("/mobilereader/modifyrelation.do?clickUser=alice&mainUser=" + me);
		TestSupport.get("/mobilereader/collectbook.do?bookId=2&loginName=" + me);
		// 41 records with pages of 20 load as 20, then 40, then 41, so the last page is short.
		for (int i = 0; i < 41; i++) {
			record(me, "t" + i);
		}
		TestSupport.login(me, "p1");
		UserManager.saveAccount(RuntimeEnvironment.getApplication(), me);
		// Two local notes belong to this user and one to someone else, so the note count must read
		// "2".
		note("uck1", me);
		note("uck2", me);
		note("uck3", "someoneelse");

		MainActivity a = openUserTab();
		ListView lv = (ListView) a.findViewById(R.id.ucflist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 20);
		assertEquals(me, text(a, R.id.uc_nikename));
		assertEquals("1", text(a, R.id.fansnum));
		assertEquals("0", text(a, R.id.concernnum));
		assertEquals("1", text(a, R.id.collectionum));
		assertEquals("2", text(a, R.id.notenum));
		// The newest record comes first, so t40 leads the first page and t0 ends up at index 40.
		assertEquals("t40", ((CommentEntity) rows(lv).getItem(0)).getTitle());

		loadTwoMorePagesRetryingOffline(lv);
		assertEquals("t0", ((CommentEntity) rows(lv).getItem(40)).getTitle());

		// After a refresh the list holds 20 rows again with the new record on top, so the refresh
		// replaces the list instead of prepending to it.
		record(me, "newest");
		pull((PtrFrameLayout) a.findViewById(R.id.material_style_ptr_frame));
		TestSupport.waitUntil(() -> rows(lv).getCount() == 20 && "newest".equals(((CommentEntity) rows(lv).getItem(0)).getTitle()));
		assertTrue(refreshEndsOffline(lv));
	}

	@Test
	public void loggedOutAsksForLoginAndOfflineSaysSo() throws Exception {
		MainActivity a = openUserTab();
		assertEquals("暂未登录", text(a, R.id.unlogtip));
		// While logged out, the profile group is INVISIBLE and tapping the notes entry shows a
		// toast instead of opening a screen.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ucg_f).getVisibility());
		a.findViewById(R.id.notelayout).performClick();
		assertEquals("亲，您没有登录哦！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		TestSupport.login("reader", "123456");
		offline();
		// Logged in but offline, opening the tab must report that the network is unavailable.
		openUserTab();
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
	}

	/** What a finished pull gesture does (the gesture's own animation never ends while the clock stands still). */
	static void pull(PtrFrameLayout frame) throws Exception {
		// The handler field is private, so it is read by reflection and its onRefreshBegin is
		// called directly.
		Field f = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
		f.setAccessible(true);
		((PtrHandler) f.get(frame)).onRefreshBegin(frame);
	}

	/**
	 * Posts one comment record on book 2 with the given title; each call adds one row to the
	 * user's feed.
	 */
	private static void record(String user, String title) throws Exception {
		TestSupport.get("/mobilereader/addrecord.do?loginName=" + user + "&bookId=2&type=comment&title=" + title
				+ "&content=c&star=4");
	}

	/**
	 * Saves a note in the local reading store under the given book key and user, not on the
	 * server.
	 */
	private static void note(String bookKey, String user) {
		RMReadingNote n = new RMReadingNote();
		n.object = "book " + bookKey;
		n.noteText = "n";
		new RMReadingManager(RuntimeEnvironment.getApplication(), bookKey, user).addNote(n);
	}

	private static MainActivity openUserTab() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The user tab's list is created after the click, so the helper waits until ucflist can be
		// found.
		a.findViewById(R.id.tab_user).performClick();
		TestSupport.waitUntil(() -> a.findViewById(R.id.ucflist) != null);
		return a;
	}

	/**
	 * Once a header or footer is added, a ListView wraps its adapter in HeaderViewListAdapter;
	 * unwrapping keeps positions and counts to data rows only.
	 */
	static ListAdapter rows(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static void offline() {
		// A null active network is how the app's connectivity check sees the device as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** With 20 of 41 rows shown: the footer's tap for the next page fails offline, is tapped again online, and a
	 * full page leaves the one after it to a further tap. */
	static void loadTwoMorePagesRetryingOffline(ListView lv) {
		// The list sits inside a LoadMoreListViewContainer, whose footer view triggers loading the
		// next page.
		View footer = ((LoadMoreListViewContainer) lv.getParent()).getFooterView();
		offline();
		footer.performClick();
		// Restores a connected Wi-Fi network so the second tap can load.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		footer.performClick();
		// 40 rows means the second full page arrived and only the retried tap loaded it; the
		// one-row third page then makes the count exceed 40.
		TestSupport.waitUntil(() -> rows(lv).getCount() == 40);
		footer.performClick();
		TestSupport.waitUntil(() -> rows(lv).getCount() > 40);
	}

	/** A pull to refresh offline; true if it ends with refreshComplete, which resets the frame's hook first. */
	static boolean refreshEndsOffline(ListView lv) throws Exception {
		// The frame is the list's grandparent, with the load-more container between them.
		PtrFrameLayout frame = (PtrFrameLayout) lv.getParent().getParent();
		// A one-element array so the anonymous hook can record the reset.
		boolean[] complete = new boolean[1];
		frame.setRefreshCompleteHook(new PtrUIHandlerHook() {
			public void run() {
			}

			public void reset() {
				complete[0] = true;
			}
		});
		offline();
		pull(frame);
		// The flag is read right after pull with no wait, so true means the offline refresh
		// completed inside the onRefreshBegin call.
		return complete[0];
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
