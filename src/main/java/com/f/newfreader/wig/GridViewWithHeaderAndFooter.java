/*
 * Wraps the data adapter so that headers and footers fill whole rows of the grid. Each header or
 * footer row takes columns() cells; its first cell is the RowView and the rest are Spacers. The
 * data runs in its own rows, padded with Spacers to a full row, and the footers follow. The
 * wrapper maps positions back to the data adapter and gives header, footer and Spacer cells no
 * item, no id, no click and no recycled view.
 */
package com.f.newfreader.wig;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可加头部和尾部的GridView：头尾各占满一整行，后加的头尾在下次setAdapter时生效
 */
public class GridViewWithHeaderAndFooter extends GridView {
	private final List<View> headers = new ArrayList<View>();
	private final List<View> footers = new ArrayList<View>();
	// 在GridView构造时就由setNumColumns赋值，不能加初始值
	private int columns;

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		columns = numColumns;
	}

	public void addHeaderView(View v) {
		headers.add(new RowView(v));
	}

	public void addFooterView(View v) {
		footers.add(new RowView(v));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headers.isEmpty() && footers.isEmpty()) {
			super.setAdapter(adapter);
		} else {
			super.setAdapter(new HeaderFooterAdapter(adapter));
		}
	}

	private int columns() {
		// Falls back to getNumColumns while columns is unset, and never goes below 1.
		return columns > 0 ? columns : Math.max(1, getNumColumns());
	}

	/** 头尾的外壳，宽度撑满整个GridView */
	private class RowView extends FrameLayout {
		RowView(View child) {
			super(GridViewWithHeaderAndFooter.this.getContext());
			addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			GridView grid = GridViewWithHeaderAndFooter.this;
			int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			// Forces an exact width equal to the grid's inner width instead of the single cell the
			// grid offers, so the wrapped view spans the whole row; the width is 0 before the grid
			// has been measured.
			super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/** 占位格（不复用，每次重新量）：高度跟同一行左边的格子一致，GridView以行内最后一格定行高 */
	private static class Spacer extends View {
		Spacer(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup parent = (ViewGroup) getParent();
			int index = parent == null ? 0 : parent.indexOfChild(this);
			int height = index > 0 ? parent.getChildAt(index - 1).getMeasuredHeight() : 0;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	private class HeaderFooterAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		HeaderFooterAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		/** 数据部分占的格数，补齐到整行 */
		private int itemCells() {
			int cols = columns();
			// Rounds up to whole rows: 4 items in 3 columns take 6 cells.
			return (adapter.getCount() + cols - 1) / cols * cols;
		}

		/** 头尾行的外壳，不是则返回null；占位格也返回null */
		private View rowAt(int position) {
			int cols = columns();
			int head = headers.size() * cols;
			if (position < head) {
				return position % cols == 0 ? headers.get(position / cols) : null;
			}
			// With 3 columns, 1 header, 4 items and 1 footer, positions 0 to 2 are the header row,
			// 3 to 6 are data and 7 to 8 are padding. Position 9 gives 9 - (3 + 6) = 0, the first
			// footer, and 10 and 11 are Spacers.
			position -= head + itemCells();
			return position >= 0 && position % cols == 0 ? footers.get(position / cols) : null;
		}

		/** 数据项的位置，不是数据项则为-1 */
		private int itemAt(int position) {
			int item = position - headers.size() * columns();
			// Padding cells after the last item fall beyond the data count and get -1.
			return item >= 0 && item < adapter.getCount() ? item : -1;
		}

		@Override
		public int getCount() {
			// The example above gives (1 + 1) * 3 + 6 = 12 cells.
			return (headers.size() + footers.size()) * columns() + itemCells();
		}

		@Override
		public Object getItem(int position) {
			int item = itemAt(position);
			return item < 0 ? null : adapter.getItem(item);
		}

		@Override
		public long getItemId(int position) {
			int item = itemAt(position);
			return item < 0 ? -1 : adapter.getItemId(item);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int item = itemAt(position);
			if (item >= 0) {
				return adapter.getView(item, convertView, parent);
			}
			View row = rowAt(position);
			if (row != null) {
				return row;
			}
			return new Spacer(parent.getContext());
		}

		@Override
		public int getItemViewType(int position) {
			int item = itemAt(position);
			// ITEM_VIEW_TYPE_IGNORE keeps header, footer and Spacer views out of view recycling,
			// so a data cell never receives one of them as convertView.
			return item >= 0 ? adapter.getItemViewType(item) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int item = itemAt(position);
			// Only data cells can be clicked, which is also why areAllItemsEnabled is false.
			return item >= 0 && adapter.isEnabled(item);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on the data adapter, so changes to its data reach the grid,
			// which then rereads the count this wrapper recomputes.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}
	}
}
