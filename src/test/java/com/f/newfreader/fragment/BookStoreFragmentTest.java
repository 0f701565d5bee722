/*
 * Checks that links on the store's web page reach the app through its JavaScript bridge and open
 * the right screens. The test reads the page from the test server to confirm it holds the three
 * sendToAndroid calls, then calls the bridge reflectively with the same messages. A bookid opens
 * the book detail in the store's child container, a cid opens the crowdfunding detail, and a
 * shoppingcart starts a new activity for the cart. A last call from a separate thread while the
 * activity is stopped checks that the navigation still happens once the activity resumes.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.utils.Urls;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BookStoreFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void storePageLinksOpenBookDetailProjectAndCart() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		main.findViewById(R.id.tab_store).performClick();
		TestSupport.waitUntil(() -> main.findViewById(R.id.webview) != null);
		WebView web = (WebView) main.findViewById(R.id.webview);
		// The store page is loaded from the configured server with app=1.
		assertEquals(Urls.server + "/app/index.jhtml?app=1", shadowOf(web).getLastLoadedUrl());
		String page = TestSupport.get("/app/index.jhtml?app=1");
		for (String call : new String[] { "{bookid:'3'}", "{cid:'1'}", "{shoppingcart:'1'}" }) {
			// The call itself is the failure message, so a missing link is named in the failure.
			assertTrue(call, page.contains("window.androidJsInterface.sendToAndroid(JSON.stringify(" + call + "))"));
		}
		Object bridge = shadowOf(web).getJavascriptInterface("androidJsInterface");
		Method send = bridge.getClass().getMethod("sendToAndroid", String.class);
		// setAccessible lets the reflective call work even if the bridge's class is not public.
		send.setAccessible(true);

		send.invoke(bridge, "{\"bookid\":\"3\"}");
		TestSupport.waitUntil(() -> {
			TextView name = (TextView) main.findViewById(R.id.bookname);
			return name != null && "星海航行".equals(name.getText().toString());
		});
		Fragment store = main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
		assertTrue(store.getChildFragmentManager().findFragmentById(R.id.storeframe) instanceof BookdetailFragment);
		// Back pops the detail off the store's child back stack before the next message is sent.
		main.onBackPressed();
		TestSupport.waitUntil(() -> store.getChildFragmentManager().getBackStackEntryCount() == 0);

		send.invoke(bridge, "{\"cid\":\"1\"}");
		TestSupport.waitUntil(() -> store.getChildFragmentManager()
				.findFragmentById(R.id.storeframe) instanceof AllTheChipsDetailFragment);

		// The cart message passes a number rather than a string and starts a new activity instead
		// of a child fragment.
		send.invoke(bridge, "{\"shoppingcart\":1}");
		Intent cart = shadowOf(main).getNextStartedActivity();
		assertEquals("ShoppingCartFragment", cart.getStringExtra("fgname"));

		// the page calls on the web view's own thread, here as the app goes to the background
		c.pause().stop();
		Thread bridgeThread = new Thread(() -> {
			try {
				send.invoke(bridge, "{\"bookid\":\"3\"}");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridgeThread.start();
		bridgeThread.join();
		// Idling the main looper runs whatever the bridge posted while the activity was stopped.
		shadowOf(Looper.getMainLooper()).idle();
		c.start().resume();
		// The book detail appears in the store's container only after the activity starts and
		// resumes.
		TestSupport.waitUntil(() -> store.getChildFragmentManager().findFragmentById(R.id.storeframe) instanceof BookdetailFragment);
	}
}
