/*
 * Checks WelcomeActivity's first-run guide and its later-run login before it opens the main
 * screen. The guided flag, the saved account and the platform account are stored through
 * UserManager, and the tests set them up before building the activity. The splash waits on the
 * shadow clock, so each test moves that clock forward to let the splash finish. Logged-in state is
 * read back from UserManager.currentUserInfo.
 */
package com.f.newfreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@Test
	public void firstRunShowsFourGuidePagesAndTheLastButtonLeadsOnOnce() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guidepager);
		// The guide has exactly four pages; the button is looked for on the last one.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3, false);
		TestSupport.waitUntil(() -> findButton(pager) != null);
		findButton(pager).performClick();
		// Tapping the button records the guided flag for this activity's class name.
		assertTrue(UserManager.activityIsGuided(activity, WelcomeActivity.class.getName()));
		// The splash now runs and opens the main screen after its delay.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		// Either a started intent or finishing ends the wait; the assertion then requires
		// finishing.
		TestSupport.waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
		assertTrue(activity.isFinishing());

		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// With the flag stored, a second launch skips the guide and has no pager.
		assertEquals(null, again.findViewById(R.id.guidepager));
	}

	@Test
	public void laterRunLogsInWithTheSavedAccountThenOpensMain() {
		// Skipping the guide sends these launches straight to the auto-login path.
		UserManager.setIsGuided(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
		UserManager.currentUserInfo.clean();
		saveAccount("reader", "123456");
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Login runs in the background against the stub server, so the test waits for it before
		// moving the clock.
		TestSupport.waitUntil(() -> UserManager.isLogin());
		assertEquals("reader", UserManager.currentUserInfo.getUserAccount());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		TestSupport.waitUntil(() -> c.get().isFinishing());
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongSavedPasswordStillOpensMainLoggedOut() {
		UserManager.setIsGuided(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
		UserManager.currentUserInfo.clean();
		saveAccount("reader", "wrong");
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The refused login's answer comes at no known time and starts the splash delay, so the clock moves on
		// while waiting.
		TestSupport.waitUntil(() -> {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
			return c.get().isFinishing();
		});
		// A refused password leaves the session logged out, but the main screen still opens.
		assertFalse(UserManager.isLogin());
		assertEquals(MainActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterRunSignsInWithTheSavedPlatformAccountKeepingItsNickAndPicture() {
		UserManager.setIsGuided(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
		UserManager.currentUserInfo.clean();
		// An empty saved account leaves the platform details below as the only way in.
		saveAccount("", "");
		Application app = RuntimeEnvironment.getApplication();
		// nanoTime makes a new platform name on each run, so the stub server sees it as a new
		// account.
		UserManager.setOtherLoginName(app, "wx" + System.nanoTime());
		UserManager.setOtherToken(app, "t1");
		// The nick is stored in encoded form, and the session must hold the original text with its
		// space.
		UserManager.setOtherNick(app, Util.ChangeCode("书 虫"));
		UserManager.setOtherIconUrl(app, "http://img.example/a.png?w=1&h=2");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		TestSupport.waitUntil(() -> UserManager.isLogin());
		assertEquals("书 虫", UserManager.currentUserInfo.getUserNick());
		// The query string of the picture URL must come back unchanged.
		assertEquals("http://img.example/a.png?w=1&h=2", UserManager.currentUserInfo.getIconUrl());
	}

	private static void saveAccount(String account, String password) {
		UserManager.saveAccount(RuntimeEnvironment.getApplication(), account);
		UserManager.savePassword(RuntimeEnvironment.getApplication(), password);
	}

	/**
	 * Depth first: at each level a direct Button child is returned before any nested group is
	 * searched.
	 */
	private static Button findButton(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof Button) {
				return (Button) group.getChildAt(i);
			}
			if (group.getChildAt(i) instanceof ViewGroup) {
				Button b = findButton((ViewGroup) group.getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
