/*
 * Contract for a draggable view: it can veto a drag, receives its controller, and is told how the
 * drag ended.
 */
package com.f.newfreader.dragutils;

import android.view.View;

/**
 * 可以被拖动的控件
 */
public interface DragSource {
	boolean allowDrag();

	void setDragController(DragController dragController);

	/** 拖动结束；success表示放在了删除区上 */
	void onDropCompleted(View target, boolean success);
}
