/*
 * Shows the current user's book reviews in a list with pull-to-refresh and load-more, fetching
 * pages over HTTP and parsing them into CommentEntity items. onCreateView builds the views, binds
 * the adapter to the shared list, and then calls lazyLoad, which makes the first request only once
 * the view is ready and the base class reports the fragment visible. The first load, a
 * pull-to-refresh and a load-more all go through loadData with a flag of 0, 1 or 2. The flag
 * decides how the response is merged into the list and which indicator is finished. pageIndex is
 * shared by all three paths, and onDestroyView cancels the latest request.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.adapter.BookCommentAdapter;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：个人信息--书评
 */
public class BookReviewfragment extends LazyLoadFragmentBase {
    private View rootView;
    private BookCommentAdapter bookCAdapter;
    /**
     * The adapter is built on this same list instance, so loadData changes it in place and then
     * calls notifyDataSetChanged instead of replacing it.
     */
    private List<CommentEntity> list = new ArrayList<CommentEntity>();
    private ListView lv;
    private PtrFrameLayout mPtrFrameLayout;
    private LoadMoreListViewContainer loadMoreListViewContainer;
    private TextView tip;//数据空时显示
    // 获取数据的请求
    private HttpHandler<String> handler;
    /**
     * Zero-based page number read when the URL is built. Refresh sets it to 0 and load-more raises
     * it first, e.g. 0 to 1; a failed load-more drops it back to 0 so the retry asks for the same
     * page.
     */
    private int pageIndex = 0;
    /**
     * Becomes true only after initUI, so lazyLoad cannot fire before the list views exist.
     */
    private boolean isPrepared;
    /**
     * Set only by a successful first load (flag 0). A failed first load leaves it false, so a
     * later lazyLoad tries again.
     */
    private boolean mHasLoadedOnce;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bookreview_fragment, container, false);
        initUI();
        isPrepared = true;
        // The adapter must be attached before lazyLoad, because the response callback notifies it.
        initData();
        lazyLoad();
        return rootView;
    }

    public void initUI() {
        lv = (ListView) rootView.findViewById(R.id.ucflist);
        lv.setFooterDividersEnabled(false);
        mPtrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always restarts from the first page before requesting it.
                pageIndex = 0;
                loadData(1);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is checked against the list itself, so a refresh can only start when
                // the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv, header);
            }
        });
        tip = (TextView) rootView.findViewById(R.id.nodatatip);
        loadMoreListViewContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
        // 使用默认的FooterView
        loadMoreListViewContainer.useDefaultFooter();
        loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // The page number is raised before the request because loadData reads pageIndex to
                // build the URL.
                pageIndex++;
                loadData(2);
            }
        });
    }

    public void initData() {
        bookCAdapter = new BookCommentAdapter(getActivity(), list, false);
        lv.setAdapter(bookCAdapter);
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        loadData(0);
    }

    /**
     * flag 0 is the first load, 1 is a pull-to-refresh and 2 is load-more. Each flag clears its
     * own indicator on success, failure or missing network.
     */
    private void loadData(final int flag) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            // Without network the pending indicator must still be closed, or the refresh spinner
            // or load-more footer stays busy. Flag 0 needs nothing here because its progress
            // dialog only opens in onStart.
            if (flag == 1) {
                mPtrFrameLayout.refreshComplete();
            } else if (flag == 2) {
                pageIndex--;
                loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
            }
            return;
        }
        // The request needs UserManager.currentUserInfo to be set, because its account name is
        // read here.
        String url = com.f.newfreader.utils.Urls.host + "useractivitylist.do?" +
                "&list_type=3" +
                "&pageIndex=" + pageIndex +
                "&loginName=" + UserManager.currentUserInfo.getUserAccount();
        HttpUtils http = new HttpUtils();
        // A cache expiry of 0 keeps xUtils from answering this GET from its cache, so a refresh
        // always shows server data.
        http.configCurrentHttpCacheExpiry(0);
        handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                // Only the first load shows a dialog, since refresh and load-more have their own
                // indicators.
                if (flag == 0)
                    showProgress("加载中...");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                List<CommentEntity> pageList = JsonParser.parserUserComment(responseInfo.result);
                switch (flag) {
                    // The first load replaces the list. An empty page shows the "no data" tip
                    // instead of an empty list.
                    case 0:
                        list.clear();
                        if (pageList.size() == 0) {
                            tip.setText("暂无数据");
                            tip.setVisibility(View.VISIBLE);
                        } else {
                            tip.setVisibility(View.GONE);
                            list.addAll(pageList);
                        }
                        closeProgress();
                        bookCAdapter.notifyDataSetChanged();
                        mHasLoadedOnce = true;
                        break;
                    case 1:
                        list.clear();
                        if (pageList.size() == 0) {
                            tip.setText("暂无数据");
                            tip.setVisibility(View.VISIBLE);
                        } else {
                            tip.setVisibility(View.GONE);
                            list.addAll(pageList);
                        }
                        // After a refresh the load-more state is reset to allow more pages, and
                        // the footer is hidden until the next load-more.
                        loadMoreListViewContainer.loadMoreFinish(false, true);
                        if (loadMoreListViewContainer.getFooterView() != null) {
                            loadMoreListViewContainer.getFooterView().setVisibility(View.GONE);
                        }
                        mPtrFrameLayout.refreshComplete();
                        bookCAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        // Load-more appends, and a page shorter than 20 ends paging. For example,
                        // 20 items keep load-more on and 7 turn it off. If the last page holds
                        // exactly 20, one more request returns 0 items and then ends it.
                        if (pageList.size() > 0) {
                            list.addAll(pageList);
                            bookCAdapter.notifyDataSetChanged();
                        }
                        //当前页的记录数量小于20，则说明为最后一页
                        if (pageList.size() < 20) {
                            loadMoreListViewContainer.loadMoreFinish(false, false);
                        } else {
                            loadMoreListViewContainer.loadMoreFinish(false, true);
                        }
                        break;
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                switch (flag) {
                    case 0:
                        closeProgress();
                        break;
                    case 1:
                        mPtrFrameLayout.refreshComplete();
                        break;
                    case 2:
                        // The failed page's increment is undone so tapping the footer retries the
                        // same page.
                        pageIndex--;
                        loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
                        break;
                }
                Util.showToast(getActivity(), "数据加载错误");
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancels the request so its callback cannot touch views that are being torn down.
        if (handler != null && !handler.isCancelled())
            handler.cancel();
        rootView = null;
        super.onDestroyView();
    }
}
