/*
 * Robolectric tests open another user's profile directly in KindsFragmentActivity and check its
 * activity feed, counters and follow button. They reuse list, paging and offline helpers from
 * UserCenterFragmentTest. The profile owner is seeded through server requests, so the expected
 * counts and titles are known before the screen opens.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.f.newfreader.TestSupport.newUser;
import static com.f.newfreader.fragment.UserCenterFragmentTest.loadTwoMorePagesRetryingOffline;
import static com.f.newfreader.fragment.UserCenterFragmentTest.offline;
import static com.f.newfreader.fragment.UserCenterFragmentTest.rows;
import static com.f.newfreader.fragment.UserCenterFragmentTest.refreshEndsOffline;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherUserCenterFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void profileActivityThenFollowAndUnfollow() throws Exception {
		// The owner gets exactly one shared record and one collected book, which fixes the
		// expected values: one feed row, a collection count of 1 and no fans.
		String me = newUser("ou");
		String them = newUser("ot");
		TestSupport.get("/mobilereader/addrecord.do?loginName=" + them + "&bookId=3&type=share&title=o1&content=c");
		TestSupport.get("/mobilereader/collectbook.do?bookId=2&loginName=" + them);
		TestSupport.login(me, "p1");
		KindsFragmentActivity a = open(them);
		ListView lv = (ListView) a.findViewById(R.id.oucflist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 1);
		assertEquals("o1", ((CommentEntity) rows(lv).getItem(0)).getTitle());
		assertEquals(them, text(a, R.id.uc_nikename));
		assertEquals("1", text(a, R.id.collectionum));
		assertEquals("0", text(a, R.id.fansnum));
		// The unfollowed label is "+ 关注" with a space when the profile first loads, but "+关注"
		// without one after unfollowing. Both exact strings are asserted.
		assertEquals("+ 关注", text(a, R.id.uc_btnattention));

		// Following raises the viewer's own attention count to 1. It also puts the viewer into the
		// owner's relation list of type 2 on the server.
		a.findViewById(R.id.uc_btnattention).performClick();
		TestSupport.waitUntil(() -> "已关注".equals(text(a, R.id.uc_btnattention)));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", UserManager.currentUserInfo.getAttention());
		assertTrue(TestSupport.get("/mobilereader/relationlist.do?loginName=" + them + "&type=2&pageIndex=0").contains(me));
		a.findViewById(R.id.uc_btnattention).performClick();
		TestSupport.waitUntil(() -> "+关注".equals(text(a, R.id.uc_btnattention)));
		assertEquals("0", UserManager.currentUserInfo.getAttention());

		// The fans counter opens the fans list for the profile owner, flagged as another user's
		// list.
		a.findViewById(R.id.fansnum).performClick();
		Intent fans = shadowOf(a).getNextStartedActivity();
		assertEquals("UserFansFragment", fans.getStringExtra("fgname"));
		assertEquals(them, fans.getStringExtra("loginname"));
		assertTrue(fans.getBooleanExtra("is_other", false));
	}

	@Test
	public void fullPagesOfActivityLoadOnAfterAnOfflineTryAndAnOfflinePullEnds() throws Exception {
		String them = newUser("op");
		// 41 records fill pages of 20 as 20, 20 and 1.
		for (int i = 0; i < 41; i++) {
			TestSupport.get("/mobilereader/addrecord.do?loginName=" + them + "&bookId=3&type=share&title=p" + i + "&content=c");
		}
		ListView lv = (ListView) open(them).findViewById(R.id.oucflist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 20);
		loadTwoMorePagesRetryingOffline(lv);
		// After two more pages load, all 41 rows are shown. Position 40 holds p0, the first record
		// added.
		assertEquals("p0", ((CommentEntity) rows(lv).getItem(40)).getTitle());
		assertTrue(refreshEndsOffline(lv));
	}

	@Test
	public void loggedOutCannotFollowNorOpenBookListsAndOfflineSaysSo() throws Exception {
		// Because setUp logged the user out, follow and book-list taps are refused with toasts
		// instead of requests.
		KindsFragmentActivity a = open("alice");
		ListView lv = (ListView) a.findViewById(R.id.oucflist);
		TestSupport.waitUntil(() -> rows(lv).getCount() > 0);
		a.findViewById(R.id.uc_btnattention).performClick();
		assertEquals("暂未登录 无法关注", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.booklistlayout).performClick();
		assertEquals("亲，您没有登录哦！", ShadowToast.getTextOfLatestToast());

		// The profile still opens while offline and reports the missing network. The collection
		// entry still launches a screen carrying the owner's login name.
		offline();
		KindsFragmentActivity o = open("alice");
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		o.findViewById(R.id.collectionlayout).performClick();
		assertEquals("alice", shadowOf(o).getNextStartedActivity().getStringExtra("loginName"));
	}

	/**
	 * The "fgname" extra tells KindsFragmentActivity which fragment to host; "loginName" selects
	 * whose profile it shows.
	 */
	private static KindsFragmentActivity open(String loginName) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class)
				.putExtra("fgname", "OtherUserCenterFragment").putExtra("loginName", loginName);
		return Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
	}

	private static String text(KindsFragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
