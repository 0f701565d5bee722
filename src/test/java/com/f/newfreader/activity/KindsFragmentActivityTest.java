/*
 * Checks KindsFragmentActivity, which shows in content_frame the fragment named by the "fgname"
 * extra. One test opens every screen with the extras its callers pass. Another checks that back
 * first pops a pushed screen and only then finishes. The third checks which share-platform
 * callbacks raise a toast. Each test starts with the stub server running and the session cleared.
 */
package com.f.newfreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.entities.UserNoteModel;
import com.f.newfreader.fragment.LoginFragment;
import com.f.newfreader.fragment.RegisterFragment;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KindsFragmentActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		// Clears the shared session so a login from an earlier test cannot leak into this one.
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void everyFgnameItsCallersUseOpensThatScreen() throws Exception {
		// Several screens read the logged-in session or load that user's data, so the test logs in
		// before opening them.
		TestSupport.login("reader", "123456");
		ShelfBook book = new ShelfBook();
		book.setBookId("1");
		book.setBookName("书");
		UserNoteModel note = new UserNoteModel();
		note.setBookKey("1");
		// Each row is a fragment's simple name followed by key and value pairs for extras; for
		// example, {"BookdetailFragment", "bookid", "1"} becomes fgname plus the string bookid.
		// The comment entry is the first one the stub server lists for reader.
		Object[][] screens = {
				{ "LoginFragment" }, { "UserDataFragment" }, { "UserMessageFragment" }, { "UserSettingFragment" },
				{ "UserFoucusFragment" }, { "UserFansFragment" }, { "UserNoteFragment" }, { "CollectionFragment" },
				{ "ExperienceFragment", "isSelf", true }, { "UserBookListFragment" }, { "ShoppingCartFragment" },
				{ "ShareToFriendCircleFragment", "book", book }, { "BookdetailFragment", "bookid", "1" },
				{ "CommentDetailFragment", "commententity", JsonParser.parserUserComment(TestSupport.get(
						"/mobilereader/useractivitylist.do?list_type=3&pageIndex=0&loginName=reader")).get(0) },
				{ "OtherUserCenterFragment", "loginName", "alice" },
				{ "UserFoucusFragment", "is_other", true, "loginname", "alice" },
				{ "UserFansFragment", "is_other", true, "loginname", "alice" },
				{ "CollectionFragment", "is_other", true, "loginName", "alice", "sex_other", "0" },
				{ "ExperienceFragment", "isSelf", false, "loginName", "alice", "sex_other", "0" },
				{ "UserBookListFragment", "is_other", true, "sex_other", "0" },
				{ "UserNoteDetailFragment", "model", note } };
		for (Object[] s : screens) {
			Intent in = new Intent().putExtra("fgname", (String) s[0]);
			// Steps two at a time: s[i] is the extra's key and s[i + 1] its value.
			for (int i = 1; i < s.length; i += 2) {
				// The value's runtime type picks the putExtra overload. Parcelable is tested
				// before Serializable, so an object that is both goes in as a Parcelable.
				if (s[i + 1] instanceof Boolean) {
					in.putExtra((String) s[i], (Boolean) s[i + 1]);
				} else if (s[i + 1] instanceof String) {
					in.putExtra((String) s[i], (String) s[i + 1]);
				} else if (s[i + 1] instanceof android.os.Parcelable) {
					in.putExtra((String) s[i], (android.os.Parcelable) s[i + 1]);
				} else {
					in.putExtra((String) s[i], (java.io.Serializable) s[i + 1]);
				}
			}
			KindsFragmentActivity a = open(in);
			Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// Proves the fgname picked the right fragment, and the next line proves its view was
			// created.
			assertEquals(s[0], f.getClass().getSimpleName());
			assertNotNull(s[0].toString(), f.getView());
			// Lets a second of posted work and server answers run, so a screen that closes itself
			// after loading fails here.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			assertFalse(s[0].toString(), a.isFinishing());
		}
	}

	@Test
	public void backPopsPushedScreensThenLeavesAndTheDataScreenReportsOk() {
		KindsFragmentActivity login = open(new Intent().putExtra("fgname", "LoginFragment"));
		// The register button pushes RegisterFragment over the login screen.
		login.findViewById(R.id.registerbtn).performClick();
		TestSupport.waitUntil(() -> login.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame) instanceof RegisterFragment);
		login.onBackPressed();
		TestSupport.waitUntil(() -> login.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame) instanceof LoginFragment);
		assertFalse(login.isFinishing());
		// With nothing left to pop, back finishes the activity.
		login.onBackPressed();
		assertTrue(login.isFinishing());

		// Logged out again, so the data screen is opened with no session.
		UserManager.currentUserInfo.clean();
		KindsFragmentActivity data = open(new Intent().putExtra("fgname", "UserDataFragment"));
		data.onBackPressed();
		assertTrue(data.isFinishing());
		// Leaving the data screen by back sets RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
	}

	@Test
	public void onlyTheUserInfoAuthActionIsToasted() {
		KindsFragmentActivity a = open(new Intent().putExtra("fgname", "LoginFragment"));
		Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
		// Cancel and error callbacks for action 1 must show no toast; the same callbacks for
		// action 8 show auth_cancel and then auth_error.
		a.onCancel(sina, 1);
		a.onError(sina, 1, new Exception("test"));
		// Idles the looper once, so a toast posted by the callbacks would appear before the count
		// is checked.
		TestSupport.waitUntil(() -> true);
		assertEquals(0, ShadowToast.shownToastCount());
		a.onCancel(sina, 8);
		TestSupport.waitUntil(() -> a.getString(R.string.auth_cancel).equals(ShadowToast.getTextOfLatestToast()));
		a.onError(sina, 8, new Exception("test"));
		TestSupport.waitUntil(() -> a.getString(R.string.auth_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static KindsFragmentActivity open(Intent in) {
		// The intent needs the component set before Robolectric builds the activity from it.
		in.setClass(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class);
		return Robolectric.buildActivity(KindsFragmentActivity.class, in).setup().get();
	}
}
