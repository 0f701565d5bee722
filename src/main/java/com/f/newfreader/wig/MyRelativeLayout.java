/*
 * A bookshelf grid cell that acts as a drag source: it always allows dragging, ignores the drag
 * controller it is given, and when a drop succeeds it calls delete on the listener set through
 * setOnuDragSuccessListener, so that listener has to be set before a successful drop.
 */
package com.f.newfreader.wig;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.f.newfreader.adapter.BookShelfGridAdapter;
import com.f.newfreader.dragutils.DragController;
import com.f.newfreader.dragutils.DragSource;

/**
 * 书架格子：长按拖到删除区后回调删除
 */
public class MyRelativeLayout extends RelativeLayout implements DragSource {
	private BookShelfGridAdapter.OnUDragSuccessListener dragSuccessListener;

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean allowDrag() {
		return true;
	}

	@Override
	public void setDragController(DragController dragController) {
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		// A failed drop leaves the cell alone; only a drop reported as successful deletes.
		if (success) {
			dragSuccessListener.delete();
		}
	}

	public void setOnuDragSuccessListener(BookShelfGridAdapter.OnUDragSuccessListener l) {
		dragSuccessListener = l;
	}
}
