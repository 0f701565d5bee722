/*
 * Runs profile editing from the user centre: the head icon opens the edit screen for a result,
 * nickname, introduction and gender are submitted, and an avatar is picked. It then checks that
 * leaving returns RESULT_OK and makes the centre reload its icon. Each change is checked on the
 * server with userinfo.do and in the static UserManager.currentUserInfo. Activities started for a
 * result are only recorded by Robolectric, so the test builds them from the recorded intents and
 * feeds results back with receiveResult.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UserDataFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void editProfileAndAvatarThenBackReturnsOkAndTheUserCentreReloads() throws Exception {
		String name = TestSupport.newUser("ud");
		TestSupport.login(name, "p1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		// The head icon exists only after the user tab has built its views.
		TestSupport.waitUntil(() -> main.findViewById(R.id.headicon) != null);
		ImageView head = (ImageView) main.findViewById(R.id.headicon);
		head.performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		KindsFragmentActivity kf = Robolectric.buildActivity(KindsFragmentActivity.class, started.intent).setup().get();
		RadioGroup gender = (RadioGroup) kf.findViewById(R.id.gender);
		// A fresh account's profile loads showing male, and waiting for that ensures the form is
		// filled before it is edited.
		TestSupport.waitUntil(() -> gender.getCheckedRadioButtonId() == R.id.male);

		((EditText) kf.findViewById(R.id.et_nick)).setText("新昵称");
		((EditText) kf.findViewById(R.id.et_intro)).setText("爱读 书");
		gender.check(R.id.female);
		kf.findViewById(R.id.submit).performClick();
		TestSupport.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		String info = TestSupport.get("/mobilereader/userinfo.do?loginName=" + name);
		// Choosing female must be stored on the server as gender "0".
		assertTrue(info, info.contains("\"userNick\":\"新昵称\"") && info.contains("\"gender\":\"0\"")
				&& info.contains("\"introduction\":\"爱读 书\""));
		assertEquals("新昵称", UserManager.currentUserInfo.getUserNick());

		String before = UserManager.currentUserInfo.getIconUrl();
		kf.findViewById(R.id.headicon).performClick();
		IntentForResult pick = shadowOf(kf).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A cancelled pick must leave the icon URL unchanged.
		shadowOf(kf).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals(before, UserManager.currentUserInfo.getIconUrl());

		File png = File.createTempFile("avatar", ".png");
		// A small real PNG in a temp file, so the app has an image it can read from the returned
		// Uri.
		ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(kf).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		TestSupport.waitUntil(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		String avatar = UserManager.currentUserInfo.getIconUrl();
		assertNotEquals(before, avatar);
		// The new avatar URL must match both locally and on the server.
		assertTrue(TestSupport.get("/mobilereader/userinfo.do?loginName=" + name).contains("\"avatar\":\"" + avatar + "\""));

		kf.findViewById(R.id.back).performClick();
		assertTrue(kf.isFinishing());
		// Back finishes the edit screen with RESULT_OK, the signal the user centre reloads on.
		assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
		// The current bitmap is captured once loaded, so the reload below can be detected by a
		// change of drawable identity.
		TestSupport.waitUntil(() -> head.getDrawable() instanceof BitmapDrawable);
		Drawable shown = head.getDrawable();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		TestSupport.waitUntil(() -> head.getDrawable() != shown);
	}
}
