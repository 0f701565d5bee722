/*
 * Robolectric tests open the shopping cart fragment with a cart seeded through direct server
 * requests. They check the totals, single and whole-cart purchases, removal, and the refusals for
 * no balance and an empty cart. Purchases go through a confirmation fragment that sure() reads and
 * confirms. Balances are read back from the server's login response.
 */
package com.f.newfreader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartFragmentTest {

	/**
	 * Set by open(); rows(), row(), sure() and text() all read from it.
	 */
	private KindsFragmentActivity activity;

	@Before
	public void setUp() {
		TestSupport.startServer();
		UserManager.currentUserInfo.clean();
	}

	@Test
	public void cartShowsTotalsAndTheServerRefusesABuyWithoutBalance() throws Exception {
		// A new user's cart holds books 2, 3 and 5, which total 49.90.
		String me = TestSupport.newUser("t7u");
		for (String id : new String[] { "2", "3", "5" }) {
			TestSupport.get("/mobilereader/modifycart.do?bookId=" + id + "&loginName=" + me);
		}
		TestSupport.login(me, "p1");
		open();
		assertEquals("共3本可购买", text(R.id.bookscount));
		assertEquals("金额总计：49.90开元", text(R.id.mcount));
		assertEquals(3, rows().getCount());
		assertEquals("9.90开元", ((TextView) row("山河故事").findViewById(R.id.saleprice)).getText().toString());
		row("数据之美").findViewById(R.id.saleprice).performClick();
		// The new account has no balance, so the server refuses the 25.00 purchase and the row
		// stays in the cart.
		assertEquals("您确定花25.00开元购买这本书吗？", sure());
		TestSupport.waitUntil(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, rows().getCount());
	}

	@Test
	public void removingOneAndBuyingOneKeepTheTotalsThenBuyingAllEmptiesTheCart() throws Exception {
		// Alice's cart gets books 8, 4 and 7. After 古城旧事 is removed, 15.0 remains; buying 晨读小札 for
		// 3.00 leaves 12.0; buying the rest spends that 12.
		for (String id : new String[] { "8", "4", "7" }) {
			TestSupport.get("/mobilereader/modifycart.do?bookId=" + id + "&loginName=alice");
		}
		TestSupport.login("alice", "abc123");
		double before = balance();
		open();
		row("古城旧事").findViewById(R.id.deletesp).performClick();
		TestSupport.waitUntil(() -> rows().getCount() == 2);
		assertEquals("删除购物车成功", ShadowToast.getTextOfLatestToast());
		assertEquals("共2本可购买", text(R.id.bookscount));
		// The totals line shows one decimal place, while the purchase prompt and the toast show
		// two.
		assertEquals("金额总计：15.0开元", text(R.id.mcount));

		row("晨读小札").findViewById(R.id.saleprice).performClick();
		assertEquals("您确定花3.00开元购买这本书吗？", sure());
		TestSupport.waitUntil(() -> rows().getCount() == 1);
		assertEquals("共1本可购买", text(R.id.bookscount));
		assertEquals("金额总计：12.0开元", text(R.id.mcount));

		activity.findViewById(R.id.buyall).performClick();
		assertEquals("您确定花12.0开元购买这些书吗？", sure());
		TestSupport.waitUntil(() -> rows().getCount() == 0);
		assertEquals("购买成功，花费12.00开元", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nodatatip).getVisibility());
		assertEquals("暂无数据", text(R.id.nodatatip));
		assertEquals("共0本可购买", text(R.id.bookscount));
		// The balance drops by the full 15 spent, 3 + 12. The 0.001 tolerance absorbs double
		// rounding.
		assertEquals(before - 15, balance(), 0.001);
		// The removed book must not end up in alice's purchased books.
		assertFalse(TestSupport.get("/mobilereader/booklist.do?pageIndex=0&loginName=alice").contains("古城旧事"));

		// An empty cart is refused with a toast and no confirmation step.
		activity.findViewById(R.id.buyall).performClick();
		assertEquals("购物车为空", ShadowToast.getTextOfLatestToast());
	}

	private ListView rows() {
		return (ListView) activity.findViewById(R.id.bookslist);
	}

	/**
	 * Searches only the rows currently laid out as list children, matching on the book-name text.
	 * A missing title fails the test with that name.
	 */
	private View row(String name) {
		for (int i = 0; i < rows().getChildCount(); i++) {
			View r = rows().getChildAt(i);
			if (name.equals(((TextView) r.findViewById(R.id.textview_bookname)).getText().toString())) {
				return r;
			}
		}
		throw new AssertionError(name);
	}

	/** Confirms the purchase dialog and returns what it asked. */
	private String sure() {
		TestSupport.waitUntil(() -> true);
		// The confirmation is a child fragment tagged "alert" inside the fragment shown in the
		// content frame.
		AlertFragment alert = (AlertFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.getChildFragmentManager().findFragmentByTag("alert");
		String asked = ((TextView) alert.getView().findViewById(R.id.usercenterabout)).getText().toString();
		alert.getView().findViewById(R.id.sure).performClick();
		return asked;
	}

	private static double balance() throws Exception {
		String p = TestSupport.get("/mobilereader/login.do?loginName=alice&passWord=abc123");
		// The regex keeps only the digits of the "balance" field in the login JSON. The result is
		// parsed as a double for the arithmetic check above.
		return Double.parseDouble(p.replaceAll(".*\"balance\":\"([0-9.]+)\".*", "$1"));
	}

	private void open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class)
				.putExtra("fgname", "ShoppingCartFragment");
		activity = Robolectric.buildActivity(KindsFragmentActivity.class, i).setup().get();
		// The count line starts with "共" only after the cart has loaded.
		TestSupport.waitUntil(() -> text(R.id.bookscount).startsWith("共"));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
