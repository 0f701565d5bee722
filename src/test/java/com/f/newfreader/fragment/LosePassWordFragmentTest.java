/*
 * A Robolectric test walks the forgotten-password flow, from the login screen to the success page
 * and back. Form checks show their toast synchronously. Server outcomes are polled with
 * TestSupport.waitUntil. The current fragment is read from the activity's content frame after
 * pending transactions are flushed.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LosePassWordFragmentTest {

	/**
	 * Assigned inside the test before top() is first called; top() reads fragments from it.
	 */
	private KindsFragmentActivity kf;

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void forgottenPasswordChecksAccountAndCaptchaThenShowsTheSuccessPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		TestSupport.waitUntil(() -> main.findViewById(R.id.uc_login) != null);
		main.findViewById(R.id.uc_login).performClick();
		kf = Robolectric.buildActivity(KindsFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup()
				.get();
		kf.findViewById(R.id.losepassw).performClick();
		TestSupport.waitUntil(() -> top() instanceof LosePassWordFragment);
		View f = top().getView();

		// Each check is local, so send returns its toast right after the click.
		assertEquals("账户名不能为空", send(f, "", "abcd"));
		assertEquals("验证码不能为空", send(f, "reader", ""));
		// Tapping the captcha image replaces the code held by BPUtil, so the code read before the
		// tap is rejected.
		String oldCode = BPUtil.getInstance().getCode();
		f.findViewById(R.id.picsign).performClick();
		assertEquals("验证码输入错误", send(f, "reader", oldCode));

		// An unknown account gets a failure toast and the form stays on screen.
		send(f, "nobody" + System.nanoTime(), BPUtil.getInstance().getCode());
		TestSupport.waitUntil(() -> "找回失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LosePassWordFragment.class, top().getClass());

		// The upper-cased code is accepted, which shows that the captcha comparison ignores case.
		send(f, "reader", BPUtil.getInstance().getCode().toUpperCase());
		TestSupport.waitUntil(() -> top() instanceof LosepassSuccessFragment);
		// The success page's back button returns to the password form.
		top().getView().findViewById(R.id.back).performClick();
		TestSupport.waitUntil(() -> top() instanceof LosePassWordFragment);
	}

	private Fragment top() {
		// Fragment commits are queued, so they are flushed before the content frame is queried.
		// Without this the lookup could return the previous fragment.
		kf.getSupportFragmentManager().executePendingTransactions();
		return kf.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String send(View f, String account, String sign) {
		((EditText) f.findViewById(R.id.et_account)).setText(account);
		((EditText) f.findViewById(R.id.et_password)).setText(sign);
		// Resetting the toast means the returned text comes only from this click. If the click
		// shows no toast, nothing from an earlier one is returned.
		ShadowToast.reset();
		f.findViewById(R.id.losepassnext).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
