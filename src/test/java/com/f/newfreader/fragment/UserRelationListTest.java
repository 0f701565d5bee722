/*
 * Runs the follows and fans lists in KindsFragmentActivity for the logged-in user and for another
 * reader. It checks follow and unfollow buttons, the counts stored in UserManager.currentUserInfo,
 * opening people's centres, paging with an offline retry, and the offline toast. setUp builds a
 * small fixed graph of accounts on the server before each test and logs in as me. Results are
 * confirmed on the server with relationlist.do.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.f.newfreader.TestSupport.newUser;
import static com.f.newfreader.fragment.UserCenterFragmentTest.loadTwoMorePagesRetryingOffline;
import static com.f.newfreader.fragment.UserCenterFragmentTest.offline;
import static com.f.newfreader.fragment.UserCenterFragmentTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.OtherUserInfo;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserRelationListTest {
	/**
	 * Login names of the accounts created in setUp: me follows a1 and a2, while fan, a1 and a2
	 * follow me, so me has 2 follows and 3 fans and only fan is not followed back.
	 */
	private String me, a1, a2, fan;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
		me = newUser("rl");
		a1 = newUser("ra");
		a2 = newUser("rb");
		fan = newUser("rf");
		follow(me, a1);
		follow(me, a2);
		follow(fan, me);
		follow(a1, me);
		follow(a2, me);
		TestSupport.login(me, "p1");
		UserManager.saveAccount(RuntimeEnvironment.getApplication(), me);
	}

	@Test
	public void myFollowsWithUnfollow() throws Exception {
		KindsFragmentActivity a = open("UserFoucusFragment", null);
		ListView lv = (ListView) a.findViewById(R.id.foucuslist);
		TestSupport.waitUntil(() -> lv.getAdapter() != null && rows(lv).getCount() == 2);
		assertEquals("关注2", ((TextView) a.findViewById(R.id.foucuscount)).getText().toString());
		// a2, followed after a1, is listed first.
		assertEquals(a2, ((OtherUserInfo) rows(lv).getItem(0)).getUserName());

		row(lv, 0).findViewById(R.id.foucus).performClick();
		TestSupport.waitUntil(() -> rows(lv).getCount() == 1);
		assertEquals("关注1", ((TextView) a.findViewById(R.id.foucuscount)).getText().toString());
		// Unfollowing also updates the stored follows count, from "2" to "1".
		assertEquals("1", UserManager.currentUserInfo.getAttention());
		// In these tests type 1 lists the people a user follows.
		assertFalse(relations(me, 1).contains(a2));
	}

	@Test
	public void myFansWithFollowBackThenUnfollow() throws Exception {
		KindsFragmentActivity a = open("UserFansFragment", null);
		ListView lv = (ListView) a.findViewById(R.id.fanslist);
		TestSupport.waitUntil(() -> lv.getAdapter() != null && rows(lv).getCount() == 3);
		assertEquals("粉丝 3", ((TextView) a.findViewById(R.id.fanscount)).getText().toString());
		// Opening my own fans list stores my fans and follows counts.
		assertEquals("3", UserManager.currentUserInfo.getFans());
		assertEquals("2", UserManager.currentUserInfo.getAttention());
		View fanRow = row(lv, indexOf(lv, fan));
		Button btn = (Button) fanRow.findViewById(R.id.foucus);
		// A fan not followed back shows "+关注", while the mutual a1 shows "取消".
		assertEquals("+关注", btn.getText().toString());
		assertEquals("取消", ((Button) row(lv, indexOf(lv, a1)).findViewById(R.id.foucus)).getText().toString());

		btn.performClick();
		// The same button toggles, and each press changes both the label and the stored follows
		// count, 2 to 3 and back to 2.
		TestSupport.waitUntil(() -> "取消".equals(btn.getText().toString()));
		assertEquals("3", UserManager.currentUserInfo.getAttention());
		assertTrue(relations(me, 1).contains(fan));
		btn.performClick();
		TestSupport.waitUntil(() -> "+关注".equals(btn.getText().toString()));
		assertEquals("2", UserManager.currentUserInfo.getAttention());
		assertFalse(relations(me, 1).contains(fan));
	}

	@Test
	public void anotherReadersListsHaveNoButtonsAndOpenTheirPeopleButNotMe() throws Exception {
		// Passing me as the other reader shows my list as seen by another, so the rows have no
		// buttons.
		KindsFragmentActivity a = open("UserFansFragment", me);
		ListView lv = (ListView) a.findViewById(R.id.fanslist);
		TestSupport.waitUntil(() -> lv.getAdapter() != null && rows(lv).getCount() == 3);
		View r = row(lv, indexOf(lv, fan));
		assertEquals(View.GONE, r.findViewById(R.id.foucus).getVisibility());
		r.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("OtherUserCenterFragment", next.getStringExtra("fgname"));
		assertEquals(fan, next.getStringExtra("loginName"));

		KindsFragmentActivity f = open("UserFoucusFragment", fan);
		ListView flv = (ListView) f.findViewById(R.id.foucuslist);
		TestSupport.waitUntil(() -> flv.getAdapter() != null && rows(flv).getCount() == 1);
		assertEquals(View.GONE, row(flv, 0).findViewById(R.id.foucus).getVisibility());
		row(flv, 0).performClick();
		// In fan's follows list the only row is me, and tapping it starts no activity.
		assertNull(shadowOf(f).getNextStartedActivity());

		offline();
		open("UserFansFragment", null);
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullPagesOfFansLoadOnAndOnlyAShortListOfMyOwnSetsMyFansCount() throws Exception {
		String star = newUser("rs");
		for (int i = 0; i < 41; i++) {
			follow(newUser("rx"), star);
		}
		ListView lv = (ListView) open("UserFansFragment", star).findViewById(R.id.fanslist);
		TestSupport.waitUntil(() -> lv.getAdapter() != null && rows(lv).getCount() == 20);
		// Viewing another reader's fans leaves my stored fans count at "3".
		assertEquals("3", UserManager.currentUserInfo.getFans());
		loadTwoMorePagesRetryingOffline(lv);

		TestSupport.login(star, "p1");
		ListView own = (ListView) open("UserFansFragment", null).findViewById(R.id.fanslist);
		TestSupport.waitUntil(() -> own.getAdapter() != null && rows(own).getCount() == 20);
		// As star, the own list shows 20 rows but the stored count is "41", so the count is not
		// taken from the rows shown.
		assertEquals("41", UserManager.currentUserInfo.getFans());
	}

	@Test
	public void fullPagesOfFollowsLoadOnAfterAnOfflineTry() throws Exception {
		String reader = newUser("rr");
		for (int i = 0; i < 41; i++) {
			follow(reader, newUser("ry"));
		}
		ListView lv = (ListView) open("UserFoucusFragment", reader).findViewById(R.id.foucuslist);
		TestSupport.waitUntil(() -> lv.getAdapter() != null && rows(lv).getCount() == 20);
		loadTwoMorePagesRetryingOffline(lv);
	}

	/**
	 * who follows whom.
	 */
	private static void follow(String who, String whom) throws Exception {
		TestSupport.get("/mobilereader/modifyrelation.do?clickUser=" + who + "&mainUser=" + whom);
	}

	private static String relations(String user, int type) throws Exception {
		return TestSupport.get("/mobilereader/relationlist.do?loginName=" + user + "&type=" + type + "&pageIndex=0");
	}

	/**
	 * A non-null other opens that reader's list, passing the name under the key "loginname"
	 * together with is_other.
	 */
	private static KindsFragmentActivity open(String fgname, String other) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class).putExtra("fgname", fgname);
		if (other != null) {
			i.putExtra("is_other", true).putExtra("loginname", other);
		}
		return Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
	}

	private static View row(ListView lv, int i) {
		return rows(lv).getView(i, null, lv);
	}

	/**
	 * Finds a user's row by login name, since the tests do not rely on row order; throws
	 * AssertionError if the user is absent.
	 */
	private static int indexOf(ListView lv, String user) {
		for (int i = 0; i < rows(lv).getCount(); i++) {
			if (user.equals(((OtherUserInfo) rows(lv).getItem(i)).getUserName())) {
				return i;
			}
		}
		throw new AssertionError(user + " not listed");
	}
}
