/*
 * Checks MainActivity's tab switching, back handling and the results it gets from the file picker
 * and the reader. setUp starts the stub server, logs out and builds a fresh activity, so each test
 * begins on the shelf. Overlays such as search and book detail are added to the shelf fragment's
 * child manager at drag_layer, which is why the tests look there. The shown helper reads whichever
 * fragment is in main_frame.
 */
package com.f.newfreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.fragment.BookShelfFragment;
import com.f.newfreader.fragment.BookStoreFragment;
import com.f.newfreader.fragment.BookdetailFragment;
import com.f.newfreader.fragment.FriendsFragment;
import com.f.newfreader.fragment.SearchFragment;
import com.f.newfreader.fragment.UserCenterFragment;
import com.f.newfreader.utils.UserManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import rmkj.android.ggebook.reading.activity.ReadingHelper;
import rmkj.android.ggebook.reading.activity.TxtReadingActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void fourTabsShowTheirScreensAndBackPopsTheShelfSearchBeforeLeaving() {
		int[] tabs = { R.id.tab_store, R.id.tab_friends, R.id.tab_user, R.id.tab_shelf };
		Class<?>[] screens = { BookStoreFragment.class, FriendsFragment.class, UserCenterFragment.class,
				BookShelfFragment.class };
		// The shelf is the first screen before any tab is tapped.
		Fragment shelf = shown();
		assertTrue(shelf instanceof BookShelfFragment);
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// Waits until the new fragment's view is actually shown, not just created.
			TestSupport.waitUntil(() -> shown().getView() != null && shown().getView().isShown());
			assertEquals(screens[i], shown().getClass());
		}
		// The tabs ending on the shelf give back the very same fragment instance, so its state
		// survives switching.
		assertSame(shelf, shown());

		main.findViewById(R.id.search_btn).performClick();
		TestSupport.waitUntil(() -> shelf.getChildFragmentManager().findFragmentById(R.id.drag_layer)
				instanceof SearchFragment);
		// The first back pops the search overlay from the shelf's child stack; only the second
		// back finishes the activity.
		main.onBackPressed();
		TestSupport.waitUntil(() -> shelf.getChildFragmentManager().getBackStackEntryCount() == 0);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void readerAndImportResultsReachTheShelf() throws Exception {
		// The nanoTime name keeps this file's database row apart from rows left by earlier runs.
		File txt = new File(main.getFilesDir(), "import-" + System.nanoTime() + ".txt");
		FileOutputStream out = new FileOutputStream(txt);
		out.write("第一章\n正文".getBytes("UTF-8"));
		out.close();
		BookShelfFragment shelf = (BookShelfFragment) shown();

		main.findViewById(R.id.importlocalbtn).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LocalFileActivity.class.getName(), pick.intent.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>();
		files.add(txt.getAbsolutePath());
		// Plays the picker's answer: RESULT_OK with the chosen paths under selectedFiles, which
		// the shelf stores as a book row keyed by bookLocalPath.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("selectedFiles", files));
		DbUtils db = DbUtils.create(main);
		TestSupport.waitUntil(() -> db.findFirst(Selector.from(ShelfBook.class)
				.where("bookLocalPath", "=", txt.getAbsolutePath())) != null);

		ShelfBook book = ShelfBook.createFromLocalPath(txt.getAbsolutePath());
		new ReadingHelper(main).startReading(book);
		IntentForResult read = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TxtReadingActivity.class.getName(), read.intent.getComponent().getClassName());
		// For a local .txt book, startReading starts TxtReadingActivity for result with request
		// code 257.
		assertEquals(257, read.requestCode);
		// A book returned with an id and tryBuy set must make the shelf open its detail screen.
		book.setBookId("1");
		book.setTryBuy(true);
		shadowOf(main).receiveResult(read.intent, Activity.RESULT_OK,
				new Intent().putExtra("activity_book_key", book));
		TestSupport.waitUntil(() -> shelf.getChildFragmentManager().findFragmentById(R.id.drag_layer)
				instanceof BookdetailFragment);
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
	}
}
