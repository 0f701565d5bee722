/*
 * Lays out book images in one overlapping row along the bottom edge, centred for maxCount books.
 * Each onLayout first reads book sizes from dimension resources and derives the side padding from
 * the view width and maxCount, then places each child by its index. Even-index children use the
 * full book height and odd-index ones 89% of it, and neighbours overlap by getOverLayer pixels.
 * Call setMax before layout; with maxCount 0 the padding works out to (width + 26) / 2.
 */
package com.f.newfreader.wig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.f.newfreader.R;

/**
 * 首页书架
 * 
 */
public class IndexBookShelf extends ViewGroup {

	private int mFirstChildW;
	private int mFirstChildH;
	private int mSecondChildW;
	private int mSecondChildH;

	private int mTotalLayerW;

	/** 两侧的留白区域 */
	private int mPaddingLeftAndRight;
	int childCount;

	/**
	 * maxCount only affects the centring padding; children past that count are still laid out,
	 * further to the right.
	 */
	private int maxCount = 0;

	public IndexBookShelf(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IndexBookShelf(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexBookShelf(Context context) {
		super(context);
	}

	/**
	 * 设置将要显示的最多本数
	 * 
	 * @param num
	 */
	public void setMax(int num) {
		maxCount = num;
	}

	/**
	 * 获取设置好的最多本数
	 * 
	 * @return
	 */
	public int getMax() {
		return maxCount;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		childCount = getChildCount();
		// This private overload ignores the ViewGroup measureChild and never measures children;
		// every child is placed at the resource size whatever it measures to.
		measureChild(l, t, r, b);

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			layoutChildPoint(child, i, r, l, t, b);
		}
	}

	/**
	 * 偏移摆放 2张为一组 第一张底部位移， 固定浮空掩盖距离
	 * 
	 * @param childView
	 * @param childIndex
	 * @param r
	 * @param l
	 * @param t
	 * @param b
	 */

	private void layoutChildPoint(View childView, int childIndex, int r, int l, int t, int b) {

		int left = 0;

		if (childIndex == 0) {
			left = mPaddingLeftAndRight;
		} else if (childIndex == 1) {
			// Since mSecondChildW equals mFirstChildW, this and both branches below reduce to
			// padding + i * (w - 26). Example: index 3 gets padding + 3w - 78.
			left = mPaddingLeftAndRight + mFirstChildW - getOverLayer();
		} else if (childIndex > 1) {
			if ((childIndex + 1) % 2 == 0) {
				left = mPaddingLeftAndRight + mFirstChildW * ((childIndex + 1) / 2) + mSecondChildW * (childIndex / 2) - getOverLayer() * childIndex;
			} else {
				left = mPaddingLeftAndRight + mFirstChildW * ((childIndex + 1) / 2) + mSecondChildW * ((childIndex + 1) / 2) - getOverLayer() * childIndex;
			}
		}

		// view顶部到底边有两种可能， 底边留空间竖直排列 或 底边撑满
		int top;
		// Every child shares the bottom edge at b - t. Even indexes rise the full book height and
		// odd ones the shorter second height, giving the alternating tall-short look.
		if (childIndex % 2 == 0) {
			top = b - t - mFirstChildH;
		} else {
			top = b - t - mSecondChildH;
		}

		// The right edge uses mFirstChildW for every child, the same as the second width.
		int right = left + mFirstChildW;
		int bottom = b - t;
		layoutChild(childView, left, top, right, bottom);
	}

	private void layoutChild(View childView, int left, int top, int right, int bottom) {
		childView.layout(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	private void measureChild(int l, int t, int r, int b) {
		// child 测量
		int viewPagerW = r - l;
		//根据手机尺寸，确定书本宽高
		mFirstChildW = getResources().getDimensionPixelOffset(R.dimen.bookShelf_book_w);
		mFirstChildH = getResources().getDimensionPixelOffset(R.dimen.bookShelf_book_h);

		mSecondChildW = mFirstChildW;
		// Example: a 200-pixel book height gives 178 for odd-index books.
		mSecondChildH = (int) (mFirstChildH * 0.89);

		// Example: width 720, book width 100, maxCount 5 gives (720 - 500 + 104) / 2 = 162. The
		// row then spans 500 - 104 = 396 pixels, leaving 162 on each side.
		mPaddingLeftAndRight = (viewPagerW - mFirstChildW * maxCount + getOverLayer() * (maxCount - 1)) / 2;

	}

	// 相邻两本书重叠的宽度
	private int getOverLayer() {
		return 26;
	}

	@SuppressLint("WrongCall") public void addBookView(ImageView imageView) {
		addView(imageView);
	}

	public void removeAll() {
		removeAllViews();
	}
	
}
