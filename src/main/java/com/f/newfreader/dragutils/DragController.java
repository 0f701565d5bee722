/*
 * Records the latest raw touch position and, once startDrag is accepted, takes over move and
 * release events for a DragListener. On release or cancel it asks the listener for the drop target
 * and reports the result to the DragSource that began the drag.
 */
package com.f.newfreader.dragutils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * 拖动控制：记录手指位置，开始拖动后接管触摸事件，松手时把结果告诉拖动源
 */
public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;

	/** 显示拖动过程的一方，松手时返回放下的目标（不在目标上返回null） */
	public interface DragListener {
		void onDragStart(View v, float x, float y);

		void onDragMove(float x, float y);

		View onDragEnd(float x, float y);
	}

	private DragListener mListener;
	private DragSource mDragSource;
	private boolean mDragging;
	/**
	 * Raw screen coordinates, refreshed on every intercepted or handled event; startDrag reads the
	 * values left by the last one.
	 */
	private float mLastX, mLastY;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		// If the source refuses, the controller stays idle and touches keep passing through to the
		// children.
		if (!source.allowDrag()) {
			return;
		}
		mDragSource = source;
		mDragging = true;
		// A listener must be set before any drag starts. It is told the start point using the last
		// recorded finger position.
		mListener.onDragStart(v, mLastX, mLastY);
	}

	/** 开始拖动后截下事件，截下的这一个也要处理（可能就是松手） */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mLastX = ev.getRawX();
		mLastY = ev.getRawY();
		// Returns false while idle, so children receive the touch normally.
		return mDragging && onTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		mLastX = ev.getRawX();
		mLastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mListener.onDragMove(mLastX, mLastY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			View target = mListener.onDragEnd(mLastX, mLastY);
			// success is true only for a normal release over a target; a cancelled gesture reports
			// failure even when it ends over the delete zone.
			mDragSource.onDropCompleted(target, ev.getAction() == MotionEvent.ACTION_UP && target != null);
			break;
		}
		return true;
	}
}
