// Stand-in for the cube-views "load more" handler (not the library).
package in.srain.cube.views.loadmore;

public interface LoadMoreHandler {

	void onLoadMore(LoadMoreContainer loadMoreContainer);
}
