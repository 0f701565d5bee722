/*
 * A TextView that shows four lines with a trailing ellipsis and, on each tap, toggles between that
 * and its full text through its own click listener.
 */
package com.f.newfreader.wig;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 可展开的文字：默认只显示几行，点击展开全部，再点收起
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {
	private static final int COLLAPSED_LINES = 4;
	private boolean collapsed = true;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(COLLAPSED_LINES);
		setEllipsize(TextUtils.TruncateAt.END);
		// Setting another click listener on this view replaces this one and stops the toggle.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		collapsed = !collapsed;
		setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
	}
}
