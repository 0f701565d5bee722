/*
 * Runs the settings screen that the user centre opens for a result: the update check, the about
 * page, account binding through ShareSDK, and logging out. openSettings stores the main activity,
 * the recorded intent and the built KindsFragmentActivity in fields, so the tests and top() can
 * reach them. top() reports which fragment currently fills content_frame, which is how moves
 * between settings sub-pages are checked. Each test starts logged in as alice.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.utils.UserManager;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSettingFragmentTest {

	/**
	 * Set by openSettings, which each test calls first; top() and the logout test depend on them.
	 */
	private MainActivity main;
	private IntentForResult started;
	private KindsFragmentActivity kf;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
		TestSupport.login("alice", "abc123");
	}

	@Test
	public void rowsCheckForUpdatesOpenAboutAndBindAccountsWithoutLeaving() {
		ListView list = openSettings();
		// Rows are clicked by position with no view; position 2 is the update check.
		list.performItemClick(null, 2, 2);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

		// Position 3 replaces the settings fragment with the about page inside the same activity.
		list.performItemClick(null, 3, 3);
		assertTrue(top() instanceof SoftAboutFragment);
		top().getView().findViewById(R.id.back).performClick();
		TestSupport.waitUntil(() -> top() instanceof UserSettingFragment);

		list.performItemClick(null, 1, 1);
		View bind = top().getView();
		// Existing authorisations are removed and toasts reset, so the checks below show that
		// binding both platforms authorised them without any toast.
		ShareSDK.getPlatform(SinaWeibo.NAME).removeAccount();
		ShareSDK.getPlatform(Wechat.NAME).removeAccount();
		ShadowToast.reset();
		bind.findViewById(R.id.sina).performClick();
		bind.findViewById(R.id.weixin).performClick();
		TestSupport.waitUntil(() -> ShareSDK.getPlatform(Wechat.NAME).isAuthValid());
		assertTrue(ShareSDK.getPlatform(SinaWeibo.NAME).isAuthValid());
		assertNull(ShadowToast.getLatestToast());
		// Binding other accounts must not change the logged-in account.
		assertEquals("alice", UserManager.currentUserInfo.getUserAccount());
		bind.findViewById(R.id.bindback).performClick();
		TestSupport.waitUntil(() -> top() instanceof UserSettingFragment);
		// Back from binding returns to settings without finishing the activity.
		assertFalse(kf.isFinishing());
	}

	@Test
	public void logOutClearsTheSavedAccountAndTheUserCentreShowsLoggedOut() {
		openSettings();
		kf.findViewById(R.id.quituserbtn).performClick();
		// Logging out finishes settings with RESULT_OK and empties the saved account, password and
		// user id.
		assertTrue(kf.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
		assertFalse(UserManager.isLogin());
		assertEquals("", UserManager.getAccount(kf));
		assertEquals("", UserManager.getPassword(kf));
		assertEquals("", UserManager.getUserID(kf));

		// The result handed back to the main activity makes the user centre switch to its
		// logged-out layout.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.uc_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ucsetting).getVisibility());
		assertEquals("暂未登录", ((TextView) main.findViewById(R.id.unlogtip)).getText().toString());
	}

	private ListView openSettings() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		TestSupport.waitUntil(() -> main.findViewById(R.id.ucsetting) != null);
		main.findViewById(R.id.ucsetting).performClick();
		started = shadowOf(main).getNextStartedActivityForResult();
		kf = Robolectric.buildActivity(KindsFragmentActivity.class, started.intent).setup().get();
		return (ListView) kf.findViewById(R.id.settinglist);
	}

	private Fragment top() {
		// Fragment changes are committed asynchronously, so pending transactions are run before
		// content_frame is read.
		kf.getSupportFragmentManager().executePendingTransactions();
		return kf.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
