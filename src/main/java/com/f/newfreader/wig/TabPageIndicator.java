/*
 * Builds a row of equal-width text tabs from a ViewPager's adapter and keeps them in step with the
 * pager. setViewPager registers the indicator as the pager's page-change listener and calls
 * notifyDataSetChanged, which rebuilds the tabs and selects one. After that, a tab click moves the
 * pager, the pager's onPageSelected calls setCurrentItem, and setCurrentItem marks the tab,
 * scrolls it toward the centre and redraws. mSelectedTabIndex is shared by setCurrentItem and
 * onDraw, which paints the underline. Page callbacks are passed on to the optional listener.
 */
package com.f.newfreader.wig;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标签页指示器：标签文字取自adapter的getPageTitle，adapter实现IconPagerAdapter时加上图标，
 * 选中的标签下面画一条线
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	private static final int SELECTED_COLOR = 0xFF1E88E5;
	private final LinearLayout tabLayout;
	private final Paint linePaint = new Paint();
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;

	/**
	 * Each tab's tag is its page index, set in notifyDataSetChanged and read back here to move the
	 * pager.
	 */
	private final View.OnClickListener tabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem((Integer) v.getTag());
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// Makes sure onDraw runs, so the underline can be painted.
		setWillNotDraw(false);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linePaint.setColor(SELECTED_COLOR);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Detaches from the old pager so it stops driving this indicator.
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		view.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mSelectedTabIndex = item;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(i == item);
		}
		View tab = tabLayout.getChildAt(item);
		if (tab != null) {
			// Centres the tab: a 200px tab at left 600 in a 400px view scrolls to 600 - (400 -
			// 200) / 2 = 500.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		// 10dp in pixels, e.g. 30px at density 3.0.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		// The empty state set matches any state, so it stays last; selected tabs take
		// SELECTED_COLOR and the rest the second colour.
		ColorStateList colors = new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { SELECTED_COLOR, 0xFF666666 });
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setTag(i);
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setTextColor(colors);
			if (adapter instanceof IconPagerAdapter) {
				tab.setCompoundDrawablesWithIntrinsicBounds(0, ((IconPagerAdapter) adapter).getIconResId(i), 0, 0);
			}
			tab.setOnClickListener(tabClick);
			// Zero width with weight 1 gives every tab an equal share of a row that fills the
			// viewport.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Clamps to the last tab when the adapter shrank, e.g. current item 5 with 3 pages selects
		// tab 2.
		setCurrentItem(Math.min(mViewPager.getCurrentItem(), adapter.getCount() - 1));
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabLayout.getChildAt(mSelectedTabIndex);
		if (tab != null) {
			// The underline is 3dp high along the bottom edge, spanning the selected tab's left to
			// right.
			float h = 3 * getResources().getDisplayMetrics().density;
			canvas.drawRect(tab.getLeft(), getHeight() - h, tab.getRight(), getHeight(), linePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Updates the tabs before the outer listener hears of the change.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
