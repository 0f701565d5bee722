/*
 * Robolectric tests of a single review's page, reached the way a user would: opening the book
 * detail, tapping the review row, then building a new activity from the intent that tap started.
 * Reviews, replies and likes are seeded over HTTP with fresh users, and the tests check paged
 * replies, the likers list, liking and unliking, and that a new reply updates the counts here and
 * in the entry held by Util.bda. openFromBookDetail must run before the helpers, since it sets the
 * activity field they read.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

@RunWith(RobolectricTestRunner.class)
public class CommentDetailFragmentTest {

	private KindsFragmentActivity activity;

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void reviewShowsItsRepliesPagedAndItsLikersButLikingNeedsLogin() throws Exception {
		String[] mine = record("4");
		String me = mine[0], id = mine[1];
		// 41 replies make two full pages of 20 plus a third page of one, so each footer click must
		// load exactly one more page.
		for (int n = 0; n < 41; n++) {
			TestSupport.get("/mobilereader/reply.do?recordId=" + id + "&content=r" + n + "&loginName=" + me + "&DeviceOS=android&star=1");
		}
		TestSupport.get("/mobilereader/replysmiledeal.do?recordId=" + id + "&loginName=" + me);
		openFromBookDetail("4", me);
		assertEquals("发表了评论", text(R.id.review));
		assertEquals("t", text(R.id.comment1));
		assertEquals("共41条评论", text(R.id.desctext));
		TestSupport.waitUntil(() -> listed() == 20);
		View footer = ((LoadMoreListViewContainer) view(R.id.load_more_list_view_container)).getFooterView();
		footer.performClick();
		TestSupport.waitUntil(() -> listed() == 40);
		footer.performClick();
		TestSupport.waitUntil(() -> listed() == 41);

		// Switching to the likers list shows the single seeded like, and liking while logged out
		// is refused.
		click(R.id.like_list_btn);
		TestSupport.waitUntil(() -> listed() == 1);
		assertEquals("他们觉得很赞", text(R.id.desctext));
		assertEquals("赞一个", text(R.id.reportbtn));
		click(R.id.reportbtn);
		assertEquals("暂未登录，无法点赞", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likeTogglesAndAReplyIsCountedHereAndInTheBookDetail() throws Exception {
		String me = record("7")[0];
		TestSupport.login(me, "p1");
		openFromBookDetail("7", me);
		// The reply counter starts at 0 for the review this user just wrote.
		assertEquals("0", text(R.id.comment_list_btn));
		// The review id comes from the intent that opened the page, so the server's like list is
		// checked for this exact review.
		String smiles = "/mobilereader/replysmilelist.do?recordId=" + current().getRecordId();

		click(R.id.like_list_btn);
		click(R.id.reportbtn);
		// The like toggles: the counter goes 0 to 1 and the button turns into unlike, then a
		// second click reverses both on screen and on the server.
		TestSupport.waitUntil(() -> "1".equals(text(R.id.like_list_btn)));
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
		assertEquals("取消点赞", text(R.id.reportbtn));
		assertTrue(TestSupport.get(smiles).contains("\"userName\":\"" + me + "\""));
		click(R.id.reportbtn);
		TestSupport.waitUntil(() -> "0".equals(text(R.id.like_list_btn)));
		assertEquals("赞一个", text(R.id.reportbtn));
		assertFalse(TestSupport.get(smiles).contains(me));

		click(R.id.comment_list_btn);
		assertEquals("我要评论", text(R.id.reportbtn));
		click(R.id.reportbtn);
		// Asking to reply pushes CommentFragment into content_frame; empty content is refused
		// before anything is sent.
		TestSupport.waitUntil(() -> top() instanceof CommentFragment);
		click(R.id.submit);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) view(R.id.displayText)).setText("说得好 " + me);
		click(R.id.submit);
		TestSupport.waitUntil(() -> top() instanceof CommentDetailFragment);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(R.id.comment_list_btn));
		assertEquals("共1条评论", text(R.id.desctext));
		// After the reply, the screen's counters, the entry held by Util.bda and the server's
		// reply list must all show it.
		assertEquals("1", Util.bda.getCurrentE().getReply());
		assertTrue(TestSupport.get("/mobilereader/replylist.do?pageIndex=0&recordId=" + current().getRecordId())
				.contains("说得好 " + me));
	}

	/** A new user who has reviewed the book with the user's name as content: the name and the review's id. */
	private static String[] record(String bookId) throws Exception {
		// The username doubles as the review content, so openFromBookDetail can find this exact
		// review among others.
		String me = TestSupport.newUser("t7u");
		String r = TestSupport.get("/mobilereader/addrecord.do?mainType=1&content=" + me + "&loginName=" + me
				+ "&DeviceOS=android&star=3.0&bookId=" + bookId + "&cid=&type=comment&title=t");
		// The regex keeps only the recordId value, e.g. ..."recordId":"r17"... yields r17.
		return new String[] { me, r.replaceAll(".*\"recordId\":\"([^\"]+)\".*", "$1") };
	}

	/** Opens the book's detail, taps the review with this content and follows to the review page. */
	private void openFromBookDetail(String bookId, String content) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class)
				.putExtra("fgname", "BookdetailFragment").putExtra("bookid", bookId);
		KindsFragmentActivity detail = Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
		ListView reviews = (ListView) detail.findViewById(R.id.commentl);
		// position() returns -1 until the review arrives, so this waits for the book detail to
		// list it.
		TestSupport.waitUntil(() -> position(reviews, content) > 0);
		// The row view is built from the adapter and its inner item clicked, since rows are never
		// laid out here; the click only records an intent, which is then used to build the review
		// page.
		reviews.getAdapter().getView(position(reviews, content), null, reviews).findViewById(R.id.bookdetailitem)
				.performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals("CommentDetailFragment", next.getStringExtra("fgname"));
		activity = Robolectric.buildActivity(KindsFragmentActivity.class, next).setup().get();
		TestSupport.waitUntil(() -> true);
	}

	private static int position(ListView reviews, String content) {
		// Starts at 1 to skip the list's first position; returns -1 when no review has this
		// content.
		for (int p = 1; p < reviews.getCount(); p++) {
			Object c = reviews.getItemAtPosition(p);
			if (c instanceof CommentEntity && content.equals(((CommentEntity) c).getContent())) {
				return p;
			}
		}
		return -1;
	}

	private CommentEntity current() {
		return activity.getIntent().getParcelableExtra("commententity");
	}

	private int listed() {
		ListView lv = (ListView) view(R.id.comment_detaillist);
		// Unwraps the header adapter so the load-more footer is not counted as a row.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	private Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private View view(int id) {
		// A pushed reply form takes content_frame, so lookups go there first and fall back to the
		// activity.
		View v = top().getView() == null ? null : top().getView().findViewById(id);
		return v != null ? v : activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		TestSupport.waitUntil(() -> true);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
