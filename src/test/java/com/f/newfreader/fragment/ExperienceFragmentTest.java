/*
 * Robolectric tests of the reading statistics screen, KindsFragmentActivity with fgname
 * ExperienceFragment. One test seeds a review and a follow for a fresh user, then checks the
 * statistics, the chart and a screenshot share. The other views another reader's statistics and
 * asks for an unknown one.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.f.newfreader.TestSupport.newUser;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;

@RunWith(RobolectricTestRunner.class)
public class ExperienceFragmentTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void myStatsWithChartSharedAsScreenshot() throws Exception {
		String me = newUser("ex");
		// One review and one follow of alice give this user 1 review and a 1/0 follow/fans count.
		TestSupport.get("/mobilereader/addrecord.do?loginName=" + me + "&bookId=2&type=comment&title=t&content=c&star=4");
		TestSupport.get("/mobilereader/modifyrelation.do?clickUser=" + me + "&mainUser=alice");
		TestSupport.login(me, "p1");
		KindsFragmentActivity a = open(new Intent().putExtra("isSelf", true));
		// The screen counts as loaded once the ranking line appears.
		TestSupport.waitUntil(() -> text(a, R.id.power).startsWith("您超过了"));
		assertEquals("使用天数1天", text(a, R.id.expUsedays));
		assertEquals("撰写书评 \n1", text(a, R.id.expsp));
		assertEquals("关注/粉丝 \n1/0", text(a, R.id.expfans));
		// The ranking line is built from the logged-in user's read number.
		assertEquals(text(a, R.id.power), "您超过了" + UserManager.currentUserInfo.getReadNum() + "的读书人");
		List<Column> columns = ((ColumnChartView) a.findViewById(R.id.chart)).getColumnChartData().getColumns();
		// The chart must have 8 columns, with a value of 1 in columns 2 and 6.
		assertEquals(8, columns.size());
		assertEquals(1f, columns.get(2).getValues().get(0).getValue(), 0f);
		assertEquals(1f, columns.get(6).getValues().get(0).getValue(), 0f);

		// Sharing must write a non-empty screenshot, and the share dialog must not offer the 书友圈
		// item.
		a.findViewById(R.id.shareexp).performClick();
		OnekeyShare share = OnekeyShare.getLastShown();
		assertTrue(new File(share.getImagePath()).length() > 0);
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			assertTrue(!"书友圈".equals(items.getAdapter().getItem(i)));
		}
	}

	@Test
	public void anotherReadersStatsAndAnUnknownReader() throws Exception {
		// Not the user's own page; sex_other 0 selects the female wording in the ranking and the
		// title.
		KindsFragmentActivity a = open(new Intent().putExtra("isSelf", false).putExtra("loginName", "alice")
				.putExtra("sex_other", "0"));
		TestSupport.waitUntil(() -> text(a, R.id.power).startsWith("她超过了"));
		assertEquals("她的阅历", text(a, R.id.exptitle));

		// A name made unique with nanoTime cannot exist on the server, so the screen reports that
		// the user does not exist.
		open(new Intent().putExtra("isSelf", false).putExtra("loginName", "nobody" + System.nanoTime()));
		TestSupport.waitUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static KindsFragmentActivity open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class).putExtras(extras)
				.putExtra("fgname", "ExperienceFragment");
		return Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
	}

	private static String text(KindsFragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
