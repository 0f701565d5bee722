/*
 * Robolectric tests reach the account fragment through main → settings → the first settings item,
 * and check the balance, the recharge history and recharging. Recharge goes through
 * PayService.current, a static that one test replaces with an always-paying service and tearDown
 * resets. History rows are built through the list adapter, and counts subtract the load-more
 * footer.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.f.billing.PayService;
import com.f.newfreader.R;
import com.f.newfreader.TestSupport;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.utils.UserManager;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserAccountFragmentTest {

	/**
	 * Replaced by each openAccount call; text() reads from the newest activity.
	 */
	private KindsFragmentActivity kf;

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@After
	public void tearDown() {
		// Restores a default PayService so a paying override cannot leak into other tests.
		PayService.current = new PayService();
	}

	@Test
	public void balanceAndRechargeHistoryPageByPageOrTheEmptyTip() throws Exception {
		TestSupport.login("reader", "123456");
		ListView rows = openAccount();
		assertEquals(UserManager.currentUserInfo.getBalance() + "开元", text(R.id.accountbalance));
		// The adapter count includes the footer, so a count above 1 means at least one history row
		// has loaded.
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() > 1);
		assertEquals(View.GONE, kf.findViewById(R.id.nodatatip).getVisibility());
		assertEquals("30.00开元", row(rows, 0, R.id.textview_count));
		assertEquals("50.00开元", row(rows, 1, R.id.textview_count));
		assertEquals(10, row(rows, 0, R.id.textview_buytime).length());
		int shown = rows.getCount();
		// Tapping the footer requests the next page. This reader's history fits one page, so no
		// rows are added and the footer reports that everything is loaded.
		TextView footer = (TextView) ((LoadMoreListViewContainer) kf.findViewById(R.id.load_more_list_view_container))
				.getFooterView();
		footer.performClick();
		TestSupport.waitUntil(() -> "全部数据加载完毕".equals(footer.getText().toString()));
		assertEquals(shown, rows.getCount());

		// A new account shows 0.00 and the empty-data tip instead of rows.
		TestSupport.login(TestSupport.newUser("acc"), "p1");
		openAccount();
		assertEquals("0.00开元", text(R.id.accountbalance));
		TestSupport.waitUntil(() -> kf.findViewById(R.id.nodatatip).getVisibility() == View.VISIBLE);
	}

	@Test
	public void rechargeAddsNothingUnpaidAndTheBalanceWithBonusOncePaid() throws Exception {
		String name = TestSupport.newUser("pay");
		TestSupport.login(name, "p1");
		ListView rows = openAccount();
		TestSupport.waitUntil(() -> kf.findViewById(R.id.nodatatip).getVisibility() == View.VISIBLE);

		// With the default PayService the payment does not complete. The test gets a toast, no
		// balance change and no history row beyond the footer.
		recharge(R.id.iv2);
		assertEquals("充值未完成", ShadowToast.getTextOfLatestToast());
		assertEquals("0.00开元", text(R.id.accountbalance));
		assertEquals(0, rows.getAdapter().getCount() - rows.getFooterViewsCount());

		// This override reports every payment as paid.
		PayService.current = new PayService() {
			@Override
			public boolean pay(String price) {
				return true;
			}
		};
		// The 10.00 option raises the balance by 11.00, so a 1.00 bonus is added. The 5.00 option
		// adds exactly 5.00, giving 16.00, while the history lists the paid amounts 10.00 and
		// 5.00.
		recharge(R.id.iv2);
		assertEquals("11.00开元", text(R.id.accountbalance));
		recharge(R.id.iv1);
		assertEquals("16.00开元", text(R.id.accountbalance));
		assertEquals("16.00", UserManager.currentUserInfo.getBalance());
		assertEquals("10.00开元", row(rows, 0, R.id.textview_count));
		assertEquals("5.00开元", row(rows, 1, R.id.textview_count));
	}

	/**
	 * Flushing pending transactions makes the account fragment's pay list exist before it is
	 * looked up.
	 */
	private ListView openAccount() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_user).performClick();
		TestSupport.waitUntil(() -> main.findViewById(R.id.ucsetting) != null);
		main.findViewById(R.id.ucsetting).performClick();
		kf = Robolectric.buildActivity(KindsFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup()
				.get();
		((ListView) kf.findViewById(R.id.settinglist)).performItemClick(null, 0, 0);
		kf.getSupportFragmentManager().executePendingTransactions();
		return (ListView) kf.findViewById(R.id.paylist);
	}

	/**
	 * The popup shows the balance before this payment. Tapping an amount closes it, and the
	 * balance views are then checked by the caller.
	 */
	private void recharge(int amount) {
		kf.findViewById(R.id.pay).performClick();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("你当前有" + UserManager.currentUserInfo.getBalance() + "开元",
				((TextView) window.getContentView().findViewById(R.id.account)).getText().toString());
		window.getContentView().findViewById(amount).performClick();
		assertFalse(window.isShowing());
	}

	private String text(int id) {
		return ((TextView) kf.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row view through the adapter, so the check does not depend on which rows are laid
	 * out.
	 */
	private static String row(ListView list, int position, int id) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
