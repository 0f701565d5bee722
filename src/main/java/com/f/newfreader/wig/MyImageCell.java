/*
 * An ImageView that can act as a drag source: it always allows dragging and ignores the drag
 * controller it is given. When a drop completes with success, it calls delete on the listener
 * passed to setOnuDragSuccessListener; a failed drop does nothing.
 */
package com.f.newfreader.wig;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.f.newfreader.adapter.BookShelfGridAdapter;
import com.f.newfreader.dragutils.DragController;
import com.f.newfreader.dragutils.DragSource;

public class MyImageCell extends ImageView implements DragSource{
	private BookShelfGridAdapter.OnUDragSuccessListener dragSuccessListener;

	public MyImageCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyImageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageCell(Context context) {
		super(context);
	}
	
	@Override
	public boolean allowDrag() {
		return true;
	}

	@Override
	public void setDragController(DragController dragController) {}

	@Override
	public void onDropCompleted(View target, boolean success){
		if(success){
			// There is no null check here, so the listener must be set before any successful drop.
			dragSuccessListener.delete();
		}
	}
	
	public void setOnuDragSuccessListener(BookShelfGridAdapter.OnUDragSuccessListener l){
		dragSuccessListener = l;
	}
}
