// Stand-in for the cube-views ListView "load more" container (not the library): its first child is the ListView.
package in.srain.cube.views.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMoreListViewContainer extends LoadMoreContainerBase {

	public LoadMoreListViewContainer(Context context) {
		super(context);
	}

	public LoadMoreListViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void addFooterView(View view) {
		((ListView) getListView()).addFooterView(view);
	}

	@Override
	protected void removeFooterView(View view) {
		((ListView) getListView()).removeFooterView(view);
	}

	@Override
	protected AbsListView retrieveAbsListView() {
		return (AbsListView) getChildAt(0);
	}
}
