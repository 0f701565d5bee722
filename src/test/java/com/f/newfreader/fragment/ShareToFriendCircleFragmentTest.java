/*
 * A Robolectric test follows one book share from the detail page, through the share sheet's
 * reader-circle item, to the share form. It then finds the share in the user-tab feed and
 * favourites the book from that row. Login state is switched between steps to check that each
 * action refuses a logged-out user. A final share is sent from an activity that is destroyed at
 * once, and the test checks that the server still records it.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.onekeyshare.OnekeyShare;

@RunWith(RobolectricTestRunner.class)
public class ShareToFriendCircleFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void bookSharedToTheReaderCircleAppearsInTheFeedAndCanBeFavourited() throws Exception {
		String me = TestSupport.newUser("t7u");
		TestSupport.login(me, "p1");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class)
				.putExtra("fgname", "BookdetailFragment").putExtra("bookid", "3");
		KindsFragmentActivity detail = Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
		TestSupport.waitUntil(() -> "星海航行".equals(text(detail.getWindow().getDecorView(), R.id.bookname)));
		detail.findViewById(R.id.share).performClick();
		// The share sheet carries the book title. Its link, cut from "/book.jhtml" onward, is
		// fetched from the local server to confirm it leads to that book's page.
		OnekeyShare sheet = OnekeyShare.getLastShown();
		assertTrue(sheet.getText().contains("《星海航行》"));
		assertTrue(TestSupport.get(sheet.getUrl().substring(sheet.getUrl().indexOf("/book.jhtml"))).contains("星海航行"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int items = dialog.getListView().getCount();
		// The reader-circle entry is the last item in the chooser dialog, and tapping it starts
		// the share-form fragment.
		assertEquals("书友圈", dialog.getListView().getItemAtPosition(items - 1));
		shadowOf(dialog).clickOnItem(items - 1);
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals("ShareToFriendCircleFragment", next.getStringExtra("fgname"));

		KindsFragmentActivity share = Robolectric.buildActivity(KindsFragmentActivity.class, next).setup().get();
		assertEquals("周航", text(share.getWindow().getDecorView(), R.id.bookauthor));
		// The form checks login before it checks the share reason, so an empty reason is reported
		// only once the user is logged in again.
		UserManager.currentUserInfo.clean();
		share.findViewById(R.id.submit).performClick();
		assertEquals("暂未登录 无法分享到书友圈", ShadowToast.getTextOfLatestToast());
		TestSupport.login(me, "p1");
		share.findViewById(R.id.submit).performClick();
		assertEquals("分享理由不能为空哦", ShadowToast.getTextOfLatestToast());
		((TextView) share.findViewById(R.id.share_input)).setText("适合 睡前读");
		share.findViewById(R.id.submit).performClick();
		// A successful share closes the form and shows a success toast.
		TestSupport.waitUntil(() -> share.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// Position 1 of the user-tab feed is awaited until it holds a CommentEntity, which marks
		// that the feed has loaded.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		TestSupport.waitUntil(() -> main.findViewById(R.id.ucflist) != null
				&& ((ListView) main.findViewById(R.id.ucflist)).getItemAtPosition(1) instanceof CommentEntity);
		ListView feed = (ListView) main.findViewById(R.id.ucflist);
		CommentEntity row = (CommentEntity) feed.getItemAtPosition(1);
		assertEquals("share", row.getType());
		assertEquals("适合 睡前读", row.getContent());
		// The row view is built through the adapter so its collect button can be clicked directly.
		View item = feed.getAdapter().getView(1, null, feed);
		assertEquals("分享了图书", text(item, R.id.review));
		item.findViewById(R.id.combookcollection).performClick();
		TestSupport.waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已收藏", text(item, R.id.combookcollection));
		// The favourite is checked on the server's favourites list, not only on the button label.
		assertTrue(TestSupport.get("/mobilereader/favoritesList.do?pageIndex=0&loginName=" + me).contains("星海航行"));
		// Once logged out, the same button shows a toast instead of sending a request.
		UserManager.currentUserInfo.clean();
		item.findViewById(R.id.combookcollection).performClick();
		assertEquals("暂未登录 无法收藏", ShadowToast.getTextOfLatestToast());

		TestSupport.login(me, "p1");
		// The second form is destroyed right after submitting. Polling the server's activity list
		// shows the request still completes.
		ActivityController<KindsFragmentActivity> left = Robolectric.buildActivity(KindsFragmentActivity.class, next).setup();
		((TextView) left.get().findViewById(R.id.share_input)).setText("再分享");
		left.get().findViewById(R.id.submit).performClick();
		left.pause().stop().destroy();
		TestSupport.waitUntil(() -> TestSupport.get("/mobilereader/useractivitylist.do?list_type=1&pageIndex=0&loginName=" + me)
				.contains("再分享"));
		Thread.sleep(300);
		TestSupport.waitUntil(() -> true);
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}
}
