/*
 * Draws an ImageView with its corners rounded to a 6 dp radius by clipping the normal image
 * drawing to a rounded rectangle the size of the view.
 */
package com.f.newfreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundImageView extends ImageView {
	private final Path path = new Path();
	private final RectF rect = new RectF();
	private final float radius;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// dp to px: at density 2 the radius is 12 px.
		radius = 6 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw so it follows the current size; save and restore keep
		// the clip from reaching anything drawn afterwards.
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
