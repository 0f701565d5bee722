/*
 * Centres the left drawable and the text together as one block: the gravity pins them to the left,
 * and onDraw shifts the canvas right by half of the unused width.
 */
package com.f.newfreader.wig;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * 图标(drawableLeft)和文字作为一个整体水平居中的按钮
 */
public class IconButton extends Button {

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable left = getCompoundDrawables()[0];
		float drawableWidth = left == null ? 0 : left.getIntrinsicWidth() + getCompoundDrawablePadding();
		float textWidth = 0;
		for (int i = 0; i < getLineCount(); i++) {
			textWidth = Math.max(textWidth, getLayout().getLineWidth(i));
		}
		canvas.save();
		// Width 200, padding 10 + 10, a 24 px drawable plus 8 px padding, and a widest line of 68
		// give a shift of (200 - 20 - 32 - 68) / 2 = 40.
		canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - drawableWidth - textWidth) / 2, 0);
		super.onDraw(canvas);
		canvas.restore();
	}
}
