/*
 * Robolectric tests of the friends tab in MainActivity, whose pager holds MyFriendFragment,
 * BookReviewfragment and UserNearbyFragment at pages 0, 1 and 2. Users, posts, follows and
 * locations are seeded over HTTP before MainActivity is built. view() finds a page's fragment
 * among FriendsFragment's children, and list() returns its row adapter through
 * UserCenterFragmentTest.rows. The tests check that each page loads once when shown, paging past
 * full pages of 20 with an offline retry, nearby users from the last known location, and the
 * logged-out state.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.f.newfreader.TestSupport.newUser;
import static com.f.newfreader.fragment.UserCenterFragmentTest.loadTwoMorePagesRetryingOffline;
import static com.f.newfreader.fragment.UserCenterFragmentTest.rows;
import static com.f.newfreader.fragment.UserCenterFragmentTest.refreshEndsOffline;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.entities.PeopleNearModel;
import com.f.newfreader.utils.UserManager;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void friendsActivityAndReviewPlazaLoadOnceWhenShown() throws Exception {
		String me = newUser("fr");
		String friend = newUser("fd");
		post(friend, "f1");
		// The logged-in user follows the friend, so the friend's post feeds the first page.
		TestSupport.get("/mobilereader/modifyrelation.do?clickUser=" + me + "&mainUser=" + friend);
		TestSupport.login(me, "p1");
		MainActivity a = openFriends();
		ListAdapter friends = list(a, MyFriendFragment.class);
		TestSupport.waitUntil(() -> friends.getCount() == 1);
		assertEquals(friend, ((CommentEntity) friends.getItem(0)).getLoginName());
		ListAdapter plaza = list(a, BookReviewfragment.class);
		// The review plaza stays empty until its page is shown.
		assertEquals(0, plaza.getCount());

		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		TestSupport.waitUntil(() -> plaza.getCount() > 0);
		assertEquals("f1", ((CommentEntity) plaza.getItem(0)).getTitle());
		int shown = plaza.getCount();
		// A new post, then leaving the page and coming back, must not reload: the count stays as
		// first shown.
		post(friend, "f2");
		pager.setCurrentItem(0);
		pager.setCurrentItem(1);
		TestSupport.waitUntil(() -> true);
		assertEquals(shown, plaza.getCount());

		// Tapping the poster's head icon opens that user's center for the friend.
		plaza.getView(0, null, new ListView(a)).findViewById(R.id.headicon).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("OtherUserCenterFragment", next.getStringExtra("fgname"));
		assertEquals(friend, next.getStringExtra("loginName"));
	}

	@Test
	public void friendsActivityLoadsOnAfterAnOfflineTryAndAnOfflinePullEnds() throws Exception {
		String me = newUser("fo");
		String friend = newUser("fp");
		// 41 posts are two full pages plus one, enough for the shared helper to load two more
		// pages.
		for (int i = 0; i < 41; i++) {
			post(friend, "p" + i);
		}
		TestSupport.get("/mobilereader/modifyrelation.do?clickUser=" + me + "&mainUser=" + friend);
		TestSupport.login(me, "p1");
		ListView lv = (ListView) view(openFriends(), MyFriendFragment.class).findViewById(R.id.ucflist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 20);
		loadTwoMorePagesRetryingOffline(lv);
		assertTrue(refreshEndsOffline(lv));
	}

	@Test
	public void fullPagesOfPeopleNearbyLoadOnAndAnOfflinePullEnds() throws Exception {
		for (int i = 0; i < 41; i++) {
			// Each call uses a new user at lon 120, lat 30, so the nearby list has 41 entries to
			// page through.
			TestSupport.get("/mobilereader/nearbyMemberList.do?loginName=" + newUser("nf") + "&lon=120&lat=30&pageIndex=0");
		}
		TestSupport.login(newUser("nm"), "p1");
		MainActivity a = openFriends();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		TestSupport.waitUntil(() -> true);
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		ListView lv = (ListView) view(a, UserNearbyFragment.class).findViewById(R.id.ucflist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 20);
		loadTwoMorePagesRetryingOffline(lv);
		assertTrue(refreshEndsOffline(lv));
	}

	@Test
	public void peopleNearbyFromTheLastKnownLocation() throws Exception {
		String me = newUser("nb");
		String near = newUser("ne");
		post(near, "n1");
		// The neighbour sits 0.001 degrees of longitude away at latitude -60: about 111.32 km ×
		// 0.001 × cos 60° ≈ 0.056 km, which the test expects as "0.06".
		TestSupport.get("/mobilereader/nearbyMemberList.do?loginName=" + near + "&lon=-40.001&lat=-60&pageIndex=0");
		// The permission and a GPS fix are supplied so the nearby page can read the device's last
		// known location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(-40);
		fix.setLatitude(-60);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		TestSupport.login(me, "p1");
		UserManager.saveAccount(RuntimeEnvironment.getApplication(), me);

		MainActivity a = openFriends();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		TestSupport.waitUntil(() -> true);
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		ListAdapter people = list(a, UserNearbyFragment.class);
		TestSupport.waitUntil(() -> people.getCount() > 0);
		PeopleNearModel first = (PeopleNearModel) people.getItem(0);
		assertEquals(near, first.getLoginName());
		assertEquals("0.06", first.getDistance());
		// The neighbour's only post was about book 2, so that is the book shown on its row.
		assertEquals("2", first.getBookId());

		// The row's book link and name each start an activity carrying the book id or the
		// neighbour's login name.
		View row = people.getView(0, null, new ListView(a));
		row.findViewById(R.id.bookdetail2).performClick();
		assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("bookid"));
		row.findViewById(R.id.name).performClick();
		assertEquals(near, shadowOf(a).getNextStartedActivity().getStringExtra("loginName"));
	}

	@Test
	public void loggedOutFriendsAndNearbyAskForLoginWhileThePlazaStillLoads() throws Exception {
		MainActivity a = openFriends();
		// Logged out, the friends page shows the not-logged-in tip at once, while the plaza still
		// loads reviews.
		assertEquals("暂未登录", ((TextView) view(a, MyFriendFragment.class).findViewById(R.id.nodatatip)).getText().toString());
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		ListAdapter plaza = list(a, BookReviewfragment.class);
		TestSupport.waitUntil(() -> plaza.getCount() > 0);
		pager.setCurrentItem(2);
		TestSupport.waitUntil(() -> true);
		assertEquals("暂未登录", ((TextView) view(a, UserNearbyFragment.class).findViewById(R.id.nodatatip)).getText().toString());
		// The nearby page shows the same tip and lists nobody.
		assertTrue(list(a, UserNearbyFragment.class).isEmpty());
	}

	@Test
	public void reviewPlazaPagesOnAfterAFullPageAndAnOfflineTry() throws Exception {
		String u = newUser("pz");
		for (int i = 0; i < 41; i++) {
			post(u, "p" + i);
		}
		MainActivity a = openFriends();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		ListAdapter plaza = list(a, BookReviewfragment.class);
		TestSupport.waitUntil(() -> plaza.getCount() == 20);
		View footer = ((LoadMoreListViewContainer) view(a, BookReviewfragment.class)
				.findViewById(R.id.load_more_list_view_container)).getFooterView();
		footer.performClick();
		TestSupport.waitUntil(() -> plaza.getCount() == 40);
		// The active network is saved so it can be restored after the offline footer click.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		UserCenterFragmentTest.offline();
		footer.performClick();
		shadowOf(cm).setActiveNetworkInfo(online);
		footer.performClick();
		// The retried click must load the third page after the failed one.
		TestSupport.waitUntil(() -> plaza.getCount() > 40);
		String third = TestSupport.get("/mobilereader/useractivitylist.do?list_type=3&pageIndex=2&loginName=" + u);
		// Item 40 is the first of the third page (pages of 20 count from 0), so it must be in the
		// server's pageIndex=2 list.
		assertTrue(third.contains("\"recordId\":\"" + ((CommentEntity) plaza.getItem(40)).getRecordId() + "\""));
	}

	private static void post(String user, String title) throws Exception {
		// Every post is a 4-star comment on book 2 with fixed content; only the title varies.
		TestSupport.get("/mobilereader/addrecord.do?loginName=" + user + "&bookId=2&type=comment&title=" + title + "&content=c&star=4");
	}

	private static MainActivity openFriends() {
		// Building MainActivity and tapping the friends tab; the pager is only present after the
		// tab's fragment has been added.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.tab_friends).performClick();
		TestSupport.waitUntil(() -> a.findViewById(R.id.pager) != null);
		return a;
	}

	/**
	 * Searches FriendsFragment's child fragments for the page's class; a page the pager has not
	 * created yet throws AssertionError.
	 */
	private static View view(MainActivity a, Class<?> tab) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof FriendsFragment) {
				for (Fragment c : f.getChildFragmentManager().getFragments()) {
					if (tab.isInstance(c)) {
						return c.getView();
					}
				}
			}
		}
		throw new AssertionError(tab.getSimpleName() + " not shown");
	}

	private static ListAdapter list(MainActivity a, Class<?> tab) {
		return rows((ListView) view(a, tab).findViewById(R.id.ucflist));
	}
}
