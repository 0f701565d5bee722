/*
 * Lists the logged-in user's entries from useractivitylist.do in a ListView wrapped by
 * pull-to-refresh and load-more containers, drawn by BookCommentAdapter over one shared list.
 * Every fetch goes through loadData with a flag: 0 for the first lazy load, 1 for pull-down
 * refresh, 2 for pull-up paging, and the flag decides which progress UI to end and whether results
 * replace or extend the list. pageIndex is the page sent to the server; it is moved before each
 * request and rolled back when paging fails. The first load waits until the view is built and the
 * base class reports the fragment visible.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
 * 功能：我的好友
 */

public class MyFriendFragment extends LazyLoadFragmentBase {
    private View rootView;
    private ListView lv;
    private PtrFrameLayout mPtrFrameLayout;
    private LoadMoreListViewContainer loadMoreListViewContainer;
    private BookCommentAdapter bookCAdapter;
    /**
     * Lives as long as the fragment, not the view, so items survive onDestroyView and the new
     * adapter built in initData wraps the same list.
     */
    private List<CommentEntity> list = new ArrayList<>();
    private TextView tip;
    private HttpHandler<String> handler;
    /**
     * Zero-based page number; refresh resets it to 0 and paging increments it first, e.g. after
     * pages 0 and 1 a pull-up requests page 2.
     */
    private int pageIndex = 0;
    private boolean isPrepared;//是否加载完成;
    /**
     * Set true only after a flag-0 success and cleared in initData when logged out, so a view
     * rebuilt after login loads again.
     */
    private boolean mHasLoadedOnce;// 是否已被加载过一次，第二次就不再去请求数据了

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.myfriend_fragment, container, false);
        initUI();
        // Must be set before lazyLoad, and initUI must run before initData, since initData touches
        // tip and lv.
        isPrepared = true;
        initData();
        lazyLoad();
        return rootView;
    }

    private void initData() {
        if (!UserManager.isLogin()) {
            tip.setText("暂未登录");
            tip.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
            mHasLoadedOnce = false;
            pageIndex = 0;
        } else {
            lv.setVisibility(View.VISIBLE);
            // With items kept from an earlier view, a non-empty list hides the tip; otherwise its
            // visibility stays as the layout defines it.
            if (list.size() != 0) {
                tip.setVisibility(View.GONE);
            }

        }
        bookCAdapter = new BookCommentAdapter(getActivity(), list, false);
        lv.setAdapter(bookCAdapter);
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
                if (!UserManager.isLogin()) {
                    mPtrFrameLayout.refreshComplete();
                } else {
                    // Refresh starts again from page 0 and its result replaces the list.
                    pageIndex = 0;
                    loadData(1);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests lv itself rather than the content container, so a pull starts a refresh
                // only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv, header);
            }
        });

        tip = (TextView) rootView.findViewById(R.id.nodatatip);
        loadMoreListViewContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
        loadMoreListViewContainer.useDefaultFooter();
        // 上拉加载更多
        loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Incremented before the request; loadData decrements it again if the page cannot
                // be fetched, so the next try asks for the same page.
                pageIndex++;
                loadData(2);
            }
        });
    }

    @Override
    protected void lazyLoad() {
        // Loads only with the view built, the fragment visible and no successful first load yet.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        loadData(0);
    }

    private void loadData(final int flag) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            // Without network each flag ends its own pending UI: refresh stops its header, and
            // paging undoes the pageIndex increment and shows a footer asking to tap to load more.
            if (flag == 1) {
                mPtrFrameLayout.refreshComplete();
            } else if (flag == 2) {
                pageIndex--;
                loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
            }
        } else {
            // When logged out nothing is sent, which is why onRefreshBegin ends the refresh itself
            // in that case.
            if (UserManager.isLogin()) {
                String url = com.f.newfreader.utils.Urls.host + "useractivitylist.do?loginName=" + UserManager.currentUserInfo.getUserAccount() + "&list_type=2" + "&pageIndex=" + pageIndex;
                HttpUtils http = new HttpUtils();
                http.configCurrentHttpCacheExpiry(0);
                handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        if (flag == 0) {
                            showProgress("加载中...");
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The result is used directly with size(), so parserUserComment must
                        // return a list, possibly empty.
                        List<CommentEntity> pageList = JsonParser.parserUserComment(responseInfo.result);
                        switch (flag) {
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
                                // A refresh replaces the list, so any footer left from earlier
                                // paging is hidden.
                                if (loadMoreListViewContainer.getFooterView() != null) {
                                    loadMoreListViewContainer.getFooterView().setVisibility(View.GONE);
                                }
                                mPtrFrameLayout.refreshComplete();
                                bookCAdapter.notifyDataSetChanged();
                                break;
                            case 2:
                                if (pageList.size() > 0) {
                                    list.addAll(pageList);
                                    bookCAdapter.notifyDataSetChanged();
                                }

                                // Pages hold up to 20 items: a short page, e.g. 7 items or none,
                                // ends paging with hasMore false, while exactly 20 keeps pull-up
                                // open.
                                if (pageList.size() < 20) {
                                    loadMoreListViewContainer.loadMoreFinish(false, false);
                                } else {
                                    // 整页返回时结束本次加载，允许继续上拉
                                    loadMoreListViewContainer.loadMoreFinish(false, true);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Each flag ends its own progress UI; for paging the failed page is rolled
                        // back so the next try fetches it again.
                        switch (flag) {
                            case 0:
                                closeProgress();
                                break;
                            case 1:
                                mPtrFrameLayout.refreshComplete();
                                break;
                            case 2:
                                pageIndex--;
                                loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
                                break;
                        }
                        Util.showToast(getActivity(), "数据加载错误");
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops an unfinished request when the view is torn down, before rootView is dropped.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        rootView = null;
        super.onDestroyView();
    }
}
