// Stand-in for the cube-views ListView "load more" container (not the library): a LinearLayout whose first child is the
// ListView; its footer asks the handler for the next page when the user scrolls to the list's end or taps the footer.
package in.srain.cube.views.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class LoadMoreListViewContainer extends LinearLayout implements LoadMoreContainer {

	private ListView listView;
	private View footerView;
	private LoadMoreDefaultFooterView uiHandler;
	private LoadMoreHandler handler;
	private boolean loading;
	private boolean hasMore = true;

	public LoadMoreListViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ListView) getChildAt(0);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
					tryToLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
	}

	public void useDefaultFooter() {
		LoadMoreDefaultFooterView footer = new LoadMoreDefaultFooterView(getContext());
		setLoadMoreView(footer);
		setLoadMoreUIHandler(footer);
	}

	public View getFooterView() {
		return footerView;
	}

	public void setLoadMoreView(View view) {
		if (footerView == view) {
			return;
		}
		if (footerView != null) {
			listView.removeFooterView(footerView);
		}
		footerView = view;
		listView.addFooterView(view);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hasMore = true;
				tryToLoadMore();
			}
		});
	}

	/**
	 * Accepts only the default footer class in this stub, while the library's setter takes its
	 * LoadMoreUIHandler interface.
	 */
	public void setLoadMoreUIHandler(LoadMoreDefaultFooterView handler) {
		uiHandler = handler;
	}

	public void setLoadMoreHandler(LoadMoreHandler handler) {
		this.handler = handler;
	}

	/** A load ends with loadMoreFinish or loadMoreError. */
	private void tryToLoadMore() {
		if (loading || !hasMore || handler == null || footerView == null) {
			return;
		}
		loading = true;
		if (uiHandler != null) {
			uiHandler.onLoading();
		}
		handler.onLoadMore(this);
	}

	public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
		loading = false;
		this.hasMore = hasMore;
		if (uiHandler != null) {
			uiHandler.onLoadFinish(emptyResult, hasMore);
		}
	}

	/**
	 * errorCode is ignored in this stub and only errorMessage reaches the footer, while the
	 * library passes the code on to its UI handler.
	 */
	public void loadMoreError(int errorCode, String errorMessage) {
		loading = false;
		hasMore = false;
		if (uiHandler != null) {
			uiHandler.onLoadError(errorMessage);
		}
	}
}
