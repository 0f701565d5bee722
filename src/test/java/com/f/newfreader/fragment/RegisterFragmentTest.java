/*
 * Robolectric tests drive the register screen, which is opened from the login activity's register
 * button. One test checks each form rule in turn, a successful registration with its delayed
 * finish, and the duplicate-account refusal. The other opens the agreement and privacy pages and
 * returns. kf holds the current activity and top() reads the fragment shown in its content frame.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.utils.BPUtil;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

	/**
	 * Replaced by each openRegister call, so after a second call top() and the finish checks refer
	 * to the newest activity.
	 */
	private KindsFragmentActivity kf;

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void registerChecksEachFieldThenLogsInAndRejectsTheSameAccountAgain() {
		// The account contains "+" and has email form, so it passes the format check. nanoTime
		// keeps it unique across runs, and it is reused as the security email.
		String account = "r+" + System.nanoTime() + "@example.com";
		View f = openRegister();
		// Each call leaves one field invalid while the fields checked before it are valid. The
		// toast therefore names the first rule the form enforces that fails.
		assertEquals("账户名不能为空", submit(f, "", "abc123", "abc123", "", ""));
		assertEquals("邮箱或手机格式不正确", submit(f, "12345", "abc123", "abc123", "", ""));
		assertEquals("密码不能为空", submit(f, account, "abc123", "", "", ""));
		assertEquals("密码格式不符", submit(f, account, "ab!", "ab!", "", ""));
		assertEquals("两次输入密码不一致", submit(f, account, "abc123", "abc124", "", ""));
		assertEquals("密保邮箱不能为空", submit(f, account, "abc123", "abc123", "", ""));
		assertEquals("密保邮箱格式不正确", submit(f, account, "abc123", "abc123", "mail", ""));
		assertEquals("验证码不能为空", submit(f, account, "abc123", "abc123", account, ""));
		// Tapping the captcha image replaces the code, so the old code is reported as wrong.
		String oldCode = BPUtil.getInstance().getCode();
		f.findViewById(R.id.picsign).performClick();
		assertEquals("验证码输入错误", submit(f, account, "abc123", "abc123", account, oldCode));

		// The upper-cased current code is accepted, so the captcha check ignores case.
		submit(f, account, "abc123", "abc123", account, BPUtil.getInstance().getCode().toUpperCase());
		TestSupport.waitUntil(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		// The activity finishes only after a delay that follows the success toast. Advancing the
		// clock one second lets that delayed step run, and it logs the new account in and saves
		// it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		TestSupport.waitUntil(kf::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
		assertEquals(account, UserManager.currentUserInfo.getUserAccount());
		assertEquals(account, UserManager.getAccount(kf));

		UserManager.currentUserInfo.clean();
		f = openRegister();
		// Registering the same account again gets the server's duplicate refusal.
		submit(f, account, "xyz789", "xyz789", account, BPUtil.getInstance().getCode());
		TestSupport.waitUntil(() -> "注册失败 该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// Even with the clock two seconds on, the activity stays open and nobody is logged in, so
		// the delayed finish follows success only.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		TestSupport.waitUntil(() -> true);
		assertFalse(kf.isFinishing());
		assertFalse(UserManager.isLogin());

		// Prefixing "s" gives a fresh account that registers successfully.
		submit(f, "s" + account, "xyz789", "xyz789", account, BPUtil.getInstance().getCode());
		TestSupport.waitUntil(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		// Pressing back before the one-second delay elapses pops the register fragment. The user
		// then stays logged out after the delay passes.
		kf.onBackPressed();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		TestSupport.waitUntil(() -> kf.getSupportFragmentManager().getBackStackEntryCount() == 0);
		assertFalse(UserManager.isLogin());
	}

	@Test
	public void agreementAndPrivacyOpenFromTheRegisterScreenAndGoBack() throws Exception {
		View f = openRegister();
		// The three arrays line up by index: link view, web view it opens, and the asset URL that
		// web view must load.
		String[] urls = {"file:///android_asset/useragreement.htm", "file:///android_asset/privacy_policy.html"};
		int[] links = {R.id.user_agree, R.id.user_privacy};
		int[] webs = {R.id.webView1_user, R.id.web_user_privacy};
		for (int i = 0; i < 2; i++) {
			f.findViewById(links[i]).performClick();
			View page = top().getView();
			assertEquals(urls[i], shadowOf((WebView) page.findViewById(webs[i])).getLastLoadedUrl());
			kf.getAssets().open(urls[i].substring(22)).close();
			// The page's back button must return to the register form before the next link is
			// tried.
			page.findViewById(R.id.useragreeback).performClick();
			TestSupport.waitUntil(() -> top() instanceof RegisterFragment);
		}
	}

	/**
	 * Goes main → user tab → login → register, and stores the login activity in kf. It returns the
	 * register fragment's root view once that fragment is on top.
	 */
	private View openRegister() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		TestSupport.waitUntil(() -> main.findViewById(R.id.uc_login) != null);
		main.findViewById(R.id.uc_login).performClick();
		kf = Robolectric.buildActivity(KindsFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup()
				.get();
		kf.findViewById(R.id.registerbtn).performClick();
		TestSupport.waitUntil(() -> top() instanceof RegisterFragment);
		return top().getView();
	}

	private Fragment top() {
		// Queued fragment commits are applied first, so the lookup sees the fragment just shown.
		kf.getSupportFragmentManager().executePendingTransactions();
		return kf.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * The five ids and values are paired by index in form order. Each call overwrites every field,
	 * so earlier input never carries into a later call.
	 */
	private static String submit(View f, String account, String pass, String again, String mail, String sign) {
		int[] ids = {R.id.et_account, R.id.et_pass, R.id.et_passagain, R.id.et_lostemail, R.id.et_sign};
		String[] values = {account, pass, again, mail, sign};
		for (int i = 0; i < ids.length; i++) {
			((EditText) f.findViewById(ids[i])).setText(values[i]);
		}
		// Returns only this click's toast, or null if the click shows none.
		ShadowToast.reset();
		f.findViewById(R.id.registbtn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
