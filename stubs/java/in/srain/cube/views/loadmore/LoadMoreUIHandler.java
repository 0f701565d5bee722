// Stand-in for the cube-views "load more" footer callbacks (not the library).
package in.srain.cube.views.loadmore;

public interface LoadMoreUIHandler {

	void onLoading(LoadMoreContainer container);

	void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore);

	void onLoadError(LoadMoreContainer container, int errorCode, String errorMessage);
}
