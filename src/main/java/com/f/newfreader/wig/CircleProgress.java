/*
 * Draws a progress ring made of a translucent dark disc, a faint full circle, and a white arc
 * covering mSubCurProgress percent, starting at the top. With type 1 the percentage is also
 * written in the middle. Both setters redraw the view at once.
 */
package com.f.newfreader.wig;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度圆环；type为1时环中间显示百分比
 */
public class CircleProgress extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int type;
	private int mSubCurProgress;

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setType(int type) {
		this.type = type;
		invalidate();
	}

	public void setmSubCurProgress(int progress) {
		mSubCurProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getResources().getDisplayMetrics().density * 3;
		float r = Math.min(getWidth(), getHeight()) / 2f;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x88000000);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		// Inset by the stroke width so the stroke stays inside the disc.
		oval.set(cx - r + stroke, cy - r + stroke, cx + r - stroke, cy + r - stroke);
		paint.setColor(0x55FFFFFF);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.WHITE);
		// Percent to degrees, starting at 12 o'clock (-90) and going clockwise: 25 gives a 90
		// degree sweep.
		canvas.drawArc(oval, -90, mSubCurProgress * 360 / 100f, false, paint);
		if (type == 1) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(r * 0.6f);
			paint.setTextAlign(Paint.Align.CENTER);
			// Shifting the baseline by half of descent plus ascent centres the text vertically on
			// cy.
			canvas.drawText(mSubCurProgress + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}
