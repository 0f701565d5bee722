/*
 * Drives one long walk through the app: guide pages, splash, shelf, user centre and login, store
 * and book detail, friends, then a shelf book opened twice and read. The steps depend on the order
 * they run in, because each screen's state comes from the ones before it. After every action,
 * TestSupport.waitUntil runs the main looper until the expected view or state appears. The out
 * folder and the shots counter are shared by every shot call, so the files are numbered in the
 * order the tour reaches them.
 */
package com.f.newfreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.f.newfreader.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Runs the app from its first screen against the stub server, as a person taps through it, and saves each screen it
 * reaches as a PNG in the folder named by -Dtour.out (default target/screens). Not a test: run it on its own
 * (see README, "Run the app"). The host's part is done here: starting the activities the app asks for and handing
 * their results back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTour {

	/**
	 * The folder is created in tour() before the first shot writes into it.
	 */
	private final File out = new File(System.getProperty("tour.out", "target/screens"));
	/**
	 * Numbers the PNG files so they sort in tour order; it is incremented before use, so the first
	 * file gets 01.
	 */
	private int shots;

	@Test
	public void tour() throws Exception {
		// Must come first, because Urls reads the server address once, when an app class first
		// uses it.
		TestSupport.startServer();
		out.mkdirs();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shot(welcome, "guide");
		ViewPager guide = (ViewPager) welcome.findViewById(R.id.guidepager);
		// Jumps to the fourth and last guide page without animation; that page's button appears
		// only after the looper runs, hence the wait.
		guide.setCurrentItem(3, false);
		TestSupport.waitUntil(() -> find(guide, "") != null);
		shot(welcome, "guide-last");
		find(guide, "").performClick();
		shot(welcome, "splash");
		// Moves the shadow clock past the splash delay so its posted start of the main screen can
		// run.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		TestSupport.waitUntil(welcome::isFinishing);
		Activity main = start(shadowOf(welcome).getNextStartedActivity());
		TestSupport.waitUntil(() -> main.findViewById(R.id.bookshelf_grid) != null);
		shot(main, "shelf");

		tab(main, R.id.tab_user, R.id.uc_login);
		shot(main, "user-centre");
		main.findViewById(R.id.uc_login).performClick();
		// The intent is kept so that login's result can be handed back to main against the same
		// request.
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		Activity login = start(asked.intent);
		shot(login, "login");
		((EditText) login.findViewById(R.id.et_account)).setText("reader");
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.loginbtn).performClick();
		TestSupport.waitUntil(login::isFinishing);
		// Acts as the system would: main's onActivityResult receives the code and intent that
		// login finished with.
		shadowOf(main).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		TestSupport.waitUntil(() -> find(main.findViewById(R.id.main_frame), "小书虫") != null);
		shot(main, "user-centre-logged-in");

		tab(main, R.id.tab_store, R.id.webview);
		shot(main, "store");
		// What the store page's script does when a book is tapped in it.
		Object bridge = shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("androidJsInterface");
		Method send = bridge.getClass().getMethod("sendToAndroid", String.class);
		// Lets the call through even when the bridge's class is not public.
		send.setAccessible(true);
		send.invoke(bridge, "{\"bookid\":\"2\"}");
		TestSupport.waitUntil(() -> find(main.findViewById(R.id.main_frame), "山河故事") != null);
		shot(main, "book-detail");
		// Closes the book detail again before the next tab is chosen.
		main.onBackPressed();

		tab(main, R.id.tab_friends, R.id.pager);
		shot(main, "friends");

		tab(main, R.id.tab_shelf, R.id.bookshelf_grid);
		TestSupport.waitUntil(() -> find(main.findViewById(R.id.bookshelf_grid), "春江夜读") != null);
		shot(main, "shelf-logged-in");
		tapBook(main);
		// The first tap may raise a confirmation dialog; when one is showing, its positive button
		// is pressed so the work can go on.
		AlertDialog mobileData = ShadowAlertDialog.getLatestAlertDialog();
		if (mobileData != null && mobileData.isShowing()) {
			mobileData.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// The progress view hides once the first tap's work is done; only then does the second tap
		// start the reader for result.
		TestSupport.waitUntil(() -> !book(main).findViewById(R.id.progresspercent).isShown());
		tapBook(main);
		IntentForResult read = shadowOf(main).getNextStartedActivityForResult();
		Activity reader = start(read.intent);
		shot(reader, "reader");
		reader.onBackPressed();
		TestSupport.waitUntil(reader::isFinishing);
		// Hands the reader's result back to main, so the last shot shows the shelf after that
		// result is applied.
		shadowOf(main).receiveResult(read.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		shot(main, "shelf-after-reading");
		System.out.println("AppTour: " + shots + " screens in " + out.getAbsolutePath());
	}

	/** The host starts the activity the app asked for. */
	private static Activity start(Intent intent) throws Exception {
		// Class.forName returns Class<?>, so narrowing it to an Activity class needs an unchecked
		// cast.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume, so the returned activity is already laid out and
		// can be shot.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void tab(Activity main, int tab, int shown) {
		main.findViewById(tab).performClick();
		// Both checks are needed: the view can exist before its fragment is shown, and it is null
		// until the tab's fragment is added.
		TestSupport.waitUntil(() -> main.findViewById(shown) != null && main.findViewById(shown).isShown());
	}

	private static View book(Activity main) {
		View v = find(main.findViewById(R.id.bookshelf_grid), "春江夜读");
		// The title text has no click handler of its own, so the walk climbs to the first ancestor
		// that has one, the grid cell the app listens on.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static void tapBook(Activity main) {
		book(main).performClick();
	}

	/** The first view showing this text, or for "" the first button. */
	private static View find(View v, String text) {
		// Button extends TextView, so "" has to be tested on its own; every other text must match
		// the whole label exactly.
		if ("".equals(text) ? v instanceof android.widget.Button
				: v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		// Searches depth first in child order; the instanceof test in the condition makes plain
		// views end the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void shot(Activity a, String name) throws Exception {
		// A condition that is already true still idles the main looper once, so pending layout and
		// drawing finish before capture.
		TestSupport.waitUntil(() -> true);
		View decor = a.getWindow().getDecorView();
		// The bitmap matches the window's decor size; NATIVE graphics mode makes draw produce real
		// pixels.
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		// For example, the third shot, "splash", is written as 03-splash.png.
		FileOutputStream f = new FileOutputStream(new File(out, String.format("%02d-%s.png", ++shots, name)));
		b.compress(Bitmap.CompressFormat.PNG, 100, f);
		f.close();
	}
}
