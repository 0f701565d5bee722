/*
 * Robolectric tests of the favourites list opened in KindsFragmentActivity with fgname
 * CollectionFragment. Favourites are seeded over HTTP before logging in, rows are read through
 * UserCenterFragmentTest.rows, and the offline case uses that class's offline(). They check row
 * contents, removing a favourite on the server and in the user's count, opening a book from a row,
 * and the read-only view of another reader's list.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.f.newfreader.TestSupport.newUser;
import static com.f.newfreader.fragment.UserCenterFragmentTest.offline;
import static com.f.newfreader.fragment.UserCenterFragmentTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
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
public class CollectionFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void myFavouritesRemoveOneAndOpenAnother() throws Exception {
		String me = newUser("co");
		// Book 2 is added before book 3; the list is expected to show book 3 first and leave book
		// 2 after the removal.
		TestSupport.get("/mobilereader/collectbook.do?bookId=2&loginName=" + me);
		TestSupport.get("/mobilereader/collectbook.do?bookId=3&loginName=" + me);
		TestSupport.login(me, "p1");
		KindsFragmentActivity a = open(new Intent());
		ListView lv = (ListView) a.findViewById(R.id.collectionlist);
		TestSupport.waitUntil(() -> rows(lv).getCount() == 2);
		View row = rows(lv).getView(0, null, lv);
		assertEquals("星海航行", text(row, R.id.textview_bookname));
		assertEquals("原价：20.00", text(row, R.id.textview_pricey));
		assertEquals("折扣价：15.00", text(row, R.id.textview_pricesale));

		// Deleting the first row must remove it on the server and bring the user's favourite count
		// from 2 to 1.
		row.findViewById(R.id.collection_delete).performClick();
		TestSupport.waitUntil(() -> rows(lv).getCount() == 1);
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", UserManager.currentUserInfo.getCollect());
		assertFalse(TestSupport.get("/mobilereader/favoritesList.do?pageIndex=0&loginName=" + me).contains("星海航行"));

		// Tapping the remaining row swaps in BookdetailFragment within the same activity, carrying
		// bookid 2.
		lv.performItemClick(rows(lv).getView(0, null, lv), 0, 0);
		TestSupport.waitUntil(() -> true);
		Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof BookdetailFragment);
		assertEquals("2", shown.getArguments().getString("bookid"));
	}

	@Test
	public void anotherReadersFavouritesCannotBeRemovedAndOfflineSaysSo() throws Exception {
		TestSupport.login("reader", "123456");
		// The extras mark the list as another reader's; sex_other 0 gives the female title, and
		// the delete control is hidden on every row.
		KindsFragmentActivity a = open(new Intent().putExtra("is_other", true).putExtra("loginName", "alice")
				.putExtra("sex_other", "0"));
		ListView lv = (ListView) a.findViewById(R.id.collectionlist);
		TestSupport.waitUntil(() -> rows(lv).getCount() > 0);
		assertEquals("她的收藏", ((TextView) a.findViewById(R.id.collecttitle)).getText().toString());
		assertEquals(View.GONE, rows(lv).getView(0, null, lv).findViewById(R.id.collection_delete).getVisibility());

		// With the network off, opening the list must only toast that the network is unavailable.
		offline();
		open(new Intent());
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
	}

	private static KindsFragmentActivity open(Intent extras) {
		// The caller's extras go in first, so fgname always ends as CollectionFragment.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class).putExtras(extras)
				.putExtra("fgname", "CollectionFragment");
		return Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
