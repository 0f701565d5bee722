/*
 * Acts as both the touch host and the DragListener. It forwards touches to its DragController, and
 * while a drag runs it draws a delete strip across its top and a translucent snapshot of the
 * dragged view under the finger. onDragEnd returns the layer itself as the target when the finger
 * ends inside that strip, and null otherwise.
 */
package com.f.newfreader.dragutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 书架的拖动层：拖动时顶部显示删除区，被拖的格子以半透明图片跟着手指走
 */
public class DragLayer extends FrameLayout implements DragController.DragListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused buffer for the getLocationOnScreen calls.
	 */
	private final int[] location = new int[2];
	private DragController mDragController;
	private View mDragView;
	private Bitmap mBitmap;
	/**
	 * mX and mY hold the finger position in this layer's coordinates; mOffsetX and mOffsetY hold
	 * where inside the dragged view it was grabbed.
	 */
	private float mX, mY, mOffsetX, mOffsetY;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Delegates straight to the controller, which must be set before the first touch arrives.
		return mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController.onTouchEvent(ev);
	}

	@Override
	public void onDragStart(View v, float x, float y) {
		mDragView = v;
		// Snapshot of the view at its current size; the view is then hidden, so only the moving
		// copy shows.
		mBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(mBitmap));
		v.getLocationOnScreen(location);
		// For example, a finger at screen x 300 over a view whose left edge is at 250 gives an
		// offset of 50, which keeps the copy 50 px left of the finger.
		mOffsetX = x - location[0];
		mOffsetY = y - location[1];
		v.setVisibility(View.INVISIBLE);
		onDragMove(x, y);
	}

	@Override
	public void onDragMove(float x, float y) {
		// Converts screen coordinates to this layer's; a layer top at screen y 80 and a finger at
		// 140 give mY 60.
		getLocationOnScreen(location);
		mX = x - location[0];
		mY = y - location[1];
		invalidate();
	}

	@Override
	public View onDragEnd(float x, float y) {
		onDragMove(x, y);
		mDragView.setVisibility(View.VISIBLE);
		mDragView = null;
		mBitmap = null;
		invalidate();
		// Only the vertical position decides the drop: any mY above the strip height counts,
		// whatever the x.
		return mY < deleteZoneHeight() ? this : null;
	}

	private float deleteZoneHeight() {
		// 60 dp converted to pixels, for example 60 * 2.0 = 120 px on a screen with density 2.
		return 60 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Nothing extra is drawn while no drag is running.
		if (mBitmap == null) {
			return;
		}
		float zone = deleteZoneHeight();
		// The strip turns red while the finger is inside it and grey otherwise.
		paint.setColor(mY < zone ? 0xEEE53935 : 0xCC9E9E9E);
		canvas.drawRect(0, 0, getWidth(), zone, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(zone / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		// Centres the text vertically. Ascent is negative, so subtracting half of descent plus
		// ascent moves the baseline just below the middle.
		canvas.drawText("拖到此处删除", getWidth() / 2f, zone / 2 - (paint.descent() + paint.ascent()) / 2, paint);
		paint.setAlpha(180);
		// An alpha of 180 out of 255 makes the copy translucent; the copy is drawn so the grab
		// point sits under the finger.
		canvas.drawBitmap(mBitmap, mX - mOffsetX, mY - mOffsetY, paint);
	}
}
