// Stand-in for the cube-views "load more" container base (not the library): a list in a LinearLayout whose footer
// asks the handler for the next page when the user scrolls to its end or taps the footer.
package in.srain.cube.views.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public abstract class LoadMoreContainerBase extends LinearLayout implements LoadMoreContainer {

	private AbsListView listView;
	private View footerView;
	private LoadMoreUIHandler uiHandler;
	private LoadMoreHandler handler;
	private boolean loading;
	private int countAtLoad;
	private boolean hasMore = true;

	public LoadMoreContainerBase(Context context) {
		super(context);
	}

	public LoadMoreContainerBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = retrieveAbsListView();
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

	protected AbsListView getListView() {
		return listView;
	}

	public void useDefaultFooter() {
		LoadMoreDefaultFooterView footer = new LoadMoreDefaultFooterView(getContext());
		setLoadMoreView(footer);
		setLoadMoreUIHandler(footer);
	}

	public View getFooterView() {
		return footerView;
	}

	@Override
	public void setLoadMoreView(View view) {
		if (footerView != null && footerView != view) {
			removeFooterView(footerView);
		}
		if (footerView != view) {
			footerView = view;
			addFooterView(view);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hasMore = true;
					tryToLoadMore();
				}
			});
		}
	}

	@Override
	public void setLoadMoreUIHandler(LoadMoreUIHandler handler) {
		uiHandler = handler;
	}

	@Override
	public void setLoadMoreHandler(LoadMoreHandler handler) {
		this.handler = handler;
	}

	/** A load ends with loadMoreFinish or loadMoreError, or when the page it asked for has reached the list. */
	private void tryToLoadMore() {
		if (loading && listView.getCount() == countAtLoad || !hasMore || handler == null || footerView == null) {
			return;
		}
		loading = true;
		countAtLoad = listView.getCount();
		if (uiHandler != null) {
			uiHandler.onLoading(this);
		}
		handler.onLoadMore(this);
	}

	@Override
	public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
		loading = false;
		this.hasMore = hasMore;
		if (uiHandler != null) {
			uiHandler.onLoadFinish(this, emptyResult, hasMore);
		}
	}

	@Override
	public void loadMoreError(int errorCode, String errorMessage) {
		loading = false;
		hasMore = false;
		if (uiHandler != null) {
			uiHandler.onLoadError(this, errorCode, errorMessage);
		}
	}

	protected abstract void addFooterView(View view);

	protected abstract void removeFooterView(View view);

	protected abstract AbsListView retrieveAbsListView();
}
