/*
 * Runs the reading-notes screens: notes written straight into the local RMReadingManager store are
 * grouped by book in a RecyclerView, a book opens its notes in UserNoteDetailFragment, and a note
 * is deleted. Only the logged-in reader's notes are counted, so a note saved under another user
 * must not show up. Deleting is checked on the screen, in the toast and in the store.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;

@RunWith(RobolectricTestRunner.class)
public class UserNoteFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void myNotesByBookThenOneBooksNotesWithDelete() throws Exception {
		TestSupport.login("reader", "123456");
		// The account is saved as well as logged in, since the local notes are looked up by user.
		UserManager.saveAccount(RuntimeEnvironment.getApplication(), "reader");
		note("k1", "reader", "first");
		// Over a second passes between the two k1 notes, so they have different creation times and
		// a definite order, with "first" on row 0.
		Thread.sleep(1100);
		note("k1", "reader", "second");
		note("k2", "reader", "other book");
		note("k3", "alice", "not mine");

		KindsFragmentActivity a = open(new Intent().putExtra("fgname", "UserNoteFragment"));
		// Reads 2 while the reader has three notes, because the figure counts the two books k1 and
		// k2.
		assertEquals("共2条读书笔记", text(a, R.id.total_note));
		RecyclerView rv = (RecyclerView) a.findViewById(R.id.note_list);
		TestSupport.waitUntil(() -> rv.getChildCount() == 2);
		// The order of the two book rows is not fixed, so the k1 row is found by its book name.
		View k1 = "书k1".equals(text(rv.getChildAt(0), R.id.book_name)) ? rv.getChildAt(0) : rv.getChildAt(1);
		assertEquals("2", text(k1, R.id.note_count));
		k1.performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("UserNoteDetailFragment", detail.getStringExtra("fgname"));

		KindsFragmentActivity d = open(detail);
		assertEquals("共2条笔记", text(d, R.id.count));
		ListView lv = (ListView) d.findViewById(R.id.note_list);
		// The detail list has a header, so its adapter is unwrapped to index data rows from 0.
		ListAdapter rows = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		View row = rows.getView(0, null, lv);
		assertEquals("注：first", text(row, R.id.item_input));
		row.findViewById(R.id.note_delete).performClick();
		// The toast, the count and the list are checked with no wait, so deletion updates the
		// screen in the click itself.
		assertEquals("删除笔记成功", ShadowToast.getTextOfLatestToast());
		assertEquals("共1条笔记", text(d, R.id.count));
		assertEquals("注：second", text(rows.getView(0, null, lv), R.id.item_input));
		// The local store must now hold one note for k1.
		assertEquals(1, new RMReadingManager(a, null, null).getNoteSize("k1"));
	}

	/**
	 * Saves one note under the book key and user, with a fixed book title form "书"+key that the
	 * list rows show as the book name.
	 */
	private static void note(String bookKey, String user, String text) {
		RMReadingNote n = new RMReadingNote();
		n.object = "书" + bookKey;
		n.object2 = "作者";
		n.selectText = "选中的文字";
		n.noteText = text;
		new RMReadingManager(RuntimeEnvironment.getApplication(), bookKey, user).addNote(n);
	}

	private static KindsFragmentActivity open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class).putExtras(extras);
		return Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(KindsFragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
