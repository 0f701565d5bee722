/*
 * Checks LocalFileActivity against files written under the shadow external storage. Starting from
 * a two-row root, the test walks down into the books folder, ticks rows, climbs back up and
 * imports. The selection passed in at start and the row taps together decide the returned list.
 * The row and text helpers read rows straight from the adapter.
 */
package com.f.newfreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LocalFileActivityTest {

	@Test
	public void browsesStorageTicksBooksAndReturnsTheSelection() throws Exception {
		// Storage is marked mounted so the root can list the SD card row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "books");
		dir.mkdirs();
		// d.doc is expected to be left out of the listing, which is why the folder shows four rows
		// below.
		for (String name : new String[] {"a.epub", "b.txt", "c.pdf", "d.doc", "old.txt"}) {
			Files.write(new File(dir, name).toPath(), "x".getBytes("UTF-8"));
		}
		String old = new File(dir, "old.txt").getPath();
		// old.txt starts ticked through the selectedFiles extra; tapping its row later unticks it.
		Intent in = new Intent().putStringArrayListExtra("selectedFiles", new ArrayList<String>(Arrays.asList(old)));
		LocalFileActivity a = Robolectric.buildActivity(LocalFileActivity.class, in).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.bookshelf_findlocalfile_lv);
		assertEquals("本机导入", text(row(lv, 0), R.id.bookshelf_localfile_ad_filename));
		assertEquals("SD卡", text(row(lv, 1), R.id.bookshelf_localfile_ad_filename));
		// Going up from the root has nowhere to go and only toasts.
		a.findViewById(R.id.bookshelf_findlocalfile_goback_toppath).performClick();
		assertEquals("没有上一级了", ShadowToast.getTextOfLatestToast());
		// Importing with nothing newly ticked gives a toast and does not finish.
		a.findViewById(R.id.bookshelf_findlocalfile_import).performClick();
		assertEquals("未选书籍", ShadowToast.getTextOfLatestToast());

		// The SD card row lists one entry, the books folder, and that folder lists four files:
		// a.epub, b.txt, c.pdf and old.txt.
		open(lv, 1, 1);
		open(lv, 0, 4);
		assertEquals("a.epub", text(row(lv, 0), R.id.bookshelf_localfile_ad_filename));
		assertTrue(text(row(lv, 2), R.id.bookshelf_localfile_ad_d).startsWith("类型:PDF"));
		// Ticks a.epub and c.pdf and unticks the preselected old.txt, so the result holds exactly
		// those two paths.
		row(lv, 0).performClick();
		row(lv, 2).performClick();
		row(lv, 3).performClick();
		a.findViewById(R.id.bookshelf_findlocalfile_goback_toppath).performClick();
		// The first step up returns to the storage level, which has one row; the second returns to
		// the two-row root.
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == 1);
		a.findViewById(R.id.bookshelf_findlocalfile_goback_toppath).performClick();
		assertEquals(2, lv.getAdapter().getCount());

		a.findViewById(R.id.bookshelf_findlocalfile_import).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Compared as sets, because the order of the returned list is not checked.
		assertEquals(new HashSet<String>(Arrays.asList(new File(dir, "a.epub").getPath(), new File(dir, "c.pdf").getPath())),
				new HashSet<String>(shadowOf(a).getResultIntent().getStringArrayListExtra("selectedFiles")));
	}

	private static void open(ListView lv, int position, int count) {
		row(lv, position).performClick();
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == count);
	}

	private static View row(ListView lv, int position) {
		// Builds the row with no recycled view, so the current data is read without a layout pass.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
