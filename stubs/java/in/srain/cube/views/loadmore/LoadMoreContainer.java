// Stand-in for the cube-views "load more" list container (not the library): the version the app calls is not served.
package in.srain.cube.views.loadmore;

import android.view.View;

public interface LoadMoreContainer {

	void setLoadMoreView(View view);

	void setLoadMoreUIHandler(LoadMoreUIHandler handler);

	void setLoadMoreHandler(LoadMoreHandler handler);

	void loadMoreFinish(boolean emptyResult, boolean hasMore);

	void loadMoreError(int errorCode, String errorMessage);
}
