/*
 * Robolectric tests drive the login screen against the local server that TestSupport starts. The
 * login screen is reached from the main activity's user tab. setUp clears
 * UserManager.currentUserInfo before each test, because that state is static and would otherwise
 * carry one test's login into the next. openLogin stores the main activity and its
 * start-for-result record in fields, so a test can hand the login result back to main once the
 * login activity finishes.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.activity.WelcomeActivity;
import com.f.newfreader.utils.UserManager;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	/**
	 * Set by openLogin. After a successful login, the first test delivers the login result to this
	 * activity.
	 */
	private MainActivity main;
	/**
	 * The start-for-result record captured in openLogin. Its intent both builds the login activity
	 * and routes the result back to main.
	 */
	private IntentForResult started;

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void loginChecksTheFieldsShowsTheServerErrorThenTheUserCentreShowsTheUser() {
		KindsFragmentActivity kf = openLogin();
		kf.findViewById(R.id.loginbtn).performClick();
		// Empty fields are rejected before any request is made, so the toast is read at once
		// without waiting.
		assertEquals("账户名或密码为空", ShadowToast.getTextOfLatestToast());

		fill(kf, "reader", "wrong");
		// The wrong-password reply comes back asynchronously, so the test polls for the server's
		// error toast instead of reading it directly.
		TestSupport.waitUntil(() -> "登录失败 账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserManager.isLogin());
		// A failed login keeps the login activity open and leaves no user logged in.
		assertFalse(kf.isFinishing());

		fill(kf, "reader", "123456");
		// A correct password finishes the activity with RESULT_OK and saves both account and
		// password for later starts.
		TestSupport.waitUntil(kf::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
		assertEquals("reader", UserManager.getAccount(kf));
		assertEquals("123456", UserManager.getPassword(kf));

		// Feeding the result back to main makes the user centre show the server's nickname. It
		// also hides the login button and shows the settings entry.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("小书虫", ((TextView) main.findViewById(R.id.uc_nikename)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.uc_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ucsetting).getVisibility());
	}

	@Test
	public void aPlatformIconSignsInThroughOtherLoginAfterRegisterAndBackButNotOffline() throws Exception {
		KindsFragmentActivity kf = openLogin();
		ConnectivityManager cm = (ConnectivityManager) kf.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Clearing the active network makes the app treat the device as offline. The saved info is
		// restored afterwards so that later steps run online.
		shadowOf(cm).setActiveNetworkInfo(null);
		kf.findViewById(R.id.sina).performClick();
		TestSupport.waitUntil(() -> "网络不可用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserManager.isLogin());
		shadowOf(cm).setActiveNetworkInfo(online);

		// Register pushes one fragment onto the back stack and back pops it again. The platform
		// icon is then checked to still work on the login fragment the user returns to.
		kf.findViewById(R.id.registerbtn).performClick();
		TestSupport.waitUntil(() -> kf.getSupportFragmentManager().getBackStackEntryCount() == 1);
		kf.onBackPressed();
		TestSupport.waitUntil(() -> kf.getSupportFragmentManager().getBackStackEntryCount() == 0);
		kf.findViewById(R.id.sina).performClick();
		TestSupport.waitUntil(kf::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
		// The platform user id is saved as the "other login" name and becomes the current account.
		String uid = UserManager.getOtherLoginName(kf);
		assertEquals(uid, UserManager.currentUserInfo.getUserAccount());
		assertTrue(UserManager.isLogin());
		assertTrue(UserManager.getOtherToken(kf).length() > 0);
		// The saved nickname is URL-encoded, so it is decoded before it is compared with the
		// in-memory nickname and the server's user info.
		String nick = URLDecoder.decode(UserManager.getOtherNick(kf), "UTF-8");
		assertEquals(nick, UserManager.currentUserInfo.getUserNick());
		assertTrue(TestSupport.get("/mobilereader/userinfo.do?loginName=" + uid).contains(nick));
	}

	@Test
	public void aPasswordWithAmpersandAndPlusLogsInHereAndAtTheNextStart() throws Exception {
		// nanoTime makes the account name unique, so the registration below cannot hit an account
		// that already exists.
		String name = "amp" + System.nanoTime();
		// The password is encoded for this direct request so that & and + reach the server as
		// literal characters; the app's login must encode them the same way.
		TestSupport.get("/mobilereader/register.do?loginName=" + name + "&passWord=" + URLEncoder.encode("a&b+c", "UTF-8"));
		KindsFragmentActivity kf = openLogin();
		fill(kf, name, "a&b+c");
		TestSupport.waitUntil(kf::isFinishing);
		assertEquals("a&b+c", UserManager.getPassword(kf));

		// Clearing the user and marking the welcome screen as already seen simulates a fresh
		// start. The welcome activity must then log in from the saved credentials, including the &
		// and +.
		UserManager.currentUserInfo.clean();
		UserManager.setIsGuided(kf, WelcomeActivity.class.getName());
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		TestSupport.waitUntil(() -> name.equals(UserManager.currentUserInfo.getUserAccount()));
	}

	/**
	 * Each call builds a new main activity, opens the user tab and taps login. The login activity
	 * is built from the intent that main started for a result.
	 */
	private KindsFragmentActivity openLogin() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		// The user tab's views appear asynchronously, so the test waits for the login button
		// before clicking it.
		TestSupport.waitUntil(() -> main.findViewById(R.id.uc_login) != null);
		main.findViewById(R.id.uc_login).performClick();
		started = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(KindsFragmentActivity.class, started.intent).setup().get();
	}

	/**
	 * Fills both fields and taps login. Any server reply arrives later, so callers wait for its
	 * effect.
	 */
	private static void fill(Activity a, String account, String password) {
		((EditText) a.findViewById(R.id.et_account)).setText(account);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		a.findViewById(R.id.loginbtn).performClick();
	}
}
