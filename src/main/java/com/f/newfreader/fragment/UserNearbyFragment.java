/*
 * Shows a paged list of nearby members fetched over HTTP using the device location, and loads it
 * lazily the first time the fragment is both prepared and visible. One request method serves three
 * modes chosen by a flag: 0 is the first load with a progress dialog, 1 is pull-to-refresh that
 * replaces the list, and 2 is load-more that appends. All modes share pageIndex and the list the
 * adapter wraps, so that list is cleared and refilled in place, never replaced. A location helper
 * runs from view creation until onDestroyView, which also cancels any request still in flight.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.adapter.PeopleNearAdapter;
import com.f.newfreader.entities.PeopleNearModel;
import com.f.newfreader.utils.BaiduMapUtil;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserLocationManager;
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
import java.util.Map;

public class UserNearbyFragment extends LazyLoadFragmentBase {

	private View rootView;
	private ListView lv;
	/**
	 * The same instance is handed to the adapter in initData, and every mode mutates it in place
	 * before calling notifyDataSetChanged.
	 */
	private List<PeopleNearModel> list = new ArrayList<PeopleNearModel>();
	private PeopleNearAdapter adapter;
	/**
	 * Zero-based page sent to the server. Load-more increments it before sending and decrements it
	 * on failure, so a retry asks for the same page.
	 */
	private int pageIndex = 0;
	private PtrFrameLayout mPtrFrameLayout;
	private LoadMoreListViewContainer loadMoreListViewContainer;
	private TextView tip;// 提示文字

	private BaiduMapUtil baiduMap;
	private HttpHandler<String> handler;

	private boolean isPrepared;
	/**
	 * Set true only after a successful first load, so a failed first load lets lazyLoad try again.
	 * It is reset to false when the user is found logged out.
	 */
	private boolean mHasLoadedOnce;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.nearby_fragment, container, false);
		// initUI must run first, because initData writes to tip and lv, which initUI looks up.
		initUI();
		isPrepared = true;
		initData();
		// Runs after isPrepared is set; otherwise lazyLoad would return without loading.
		lazyLoad();
		return rootView;
	}

	private void initData() {
		// 百度定位
		baiduMap = new BaiduMapUtil(getActivity());
		baiduMap.start();
		// 未登录情况
		if (!UserManager.isLogin()) {
			tip.setText("暂未登录");
			tip.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			mHasLoadedOnce = false;
			pageIndex = 0;
		} else {
			lv.setVisibility(View.VISIBLE);
			if (list.size() != 0) {
				tip.setVisibility(View.GONE);
			}
		}
		adapter = new PeopleNearAdapter(getActivity(), list, false);
		lv.setAdapter(adapter);
	}

	public void initUI() {
		lv = (ListView) rootView.findViewById(R.id.ucflist);
		lv.setFooterDividersEnabled(false);
		mPtrFrameLayout = (PtrFrameLayout) rootView
				.findViewById(R.id.material_style_ptr_frame);
		MaterialHeader header = new MaterialHeader(getActivity());
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, PtrLocalDisplay.dp2px(15), 0,
				PtrLocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// With no login there is nothing to fetch, so the header is released at once
				// instead of spinning.
				if (!UserManager.isLogin()) {
					mPtrFrameLayout.refreshComplete();
				} else {
					// A refresh always restarts from the first page.
					pageIndex = 0;
					initNet(1);
				}
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						lv, header);
			}
		});

		tip = (TextView) rootView.findViewById(R.id.nodatatip);
		loadMoreListViewContainer = (LoadMoreListViewContainer) rootView
				.findViewById(R.id.load_more_list_view_container);
		loadMoreListViewContainer.useDefaultFooter();
		loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// The page advances before the request; initNet rolls it back if the request
				// cannot be sent or fails.
				pageIndex++;
				initNet(2);
			}
		});
	}

	private void initNet(final int flag) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), getResources()
					.getString(R.string.no_net));
			// Without a network, release whichever indicator this mode started. Mode 0 has nothing
			// to undo, because its progress dialog is only shown in onStart.
			if (flag == 1) {
				mPtrFrameLayout.refreshComplete();
			} else if (flag == 2) {
				pageIndex--;
				loadMoreListViewContainer.loadMoreError(0,
						"加载失败，点击加载更多");
			}
		} else if (UserManager.isLogin()) {
			Map<String, Object> location = UserLocationManager
					.getLocation(getActivity());
			String lat = location.get("Latitude").toString();
			String lon = location.get("Lontitude").toString();
			// Missing coordinates fall back to "0", so the query string always carries values.
			if (TextUtils.isEmpty(lon)) {
				lon = "0";
			}
			if (TextUtils.isEmpty(lat)) {
				lat = "0";
			}

			String url = com.f.newfreader.utils.Urls.host + "nearbyMemberList.do?loginName=" + UserManager.getAccount(getActivity()) + "&lon="+ lon + "&" + "lat=" + lat + "&pageIndex=" + pageIndex;
			HttpUtils http = new HttpUtils();
			// An expiry of 0 turns off HttpUtils caching for this request, so each call reaches
			// the server.
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
							// Only the first load shows a blocking dialog; refresh and load-more
							// have their own indicators.
							if (flag == 0) {
								showProgress("加载中...");
							}
							super.onStart();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							List<PeopleNearModel> pageList = JsonParser
									.parserNearByPersion(responseInfo.result);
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
								adapter.notifyDataSetChanged();
								mHasLoadedOnce = true;
								break;
							case 1:
								// A refresh replaces the list, and the load-more footer is hidden
								// afterwards if one exists.
								list.clear();
								if (pageList.size() == 0) {
									tip.setText("暂无数据");
									tip.setVisibility(View.VISIBLE);
								} else {
									tip.setVisibility(View.GONE);
									list.addAll(pageList);
								}
								if (loadMoreListViewContainer.getFooterView() != null) {
									loadMoreListViewContainer.getFooterView()
											.setVisibility(View.GONE);
								}
								mPtrFrameLayout.refreshComplete();
								adapter.notifyDataSetChanged();
								break;
							case 2:
								if (pageList.size() > 0) {
									list.addAll(pageList);
									adapter.notifyDataSetChanged();
								}
								// 20 is treated as the full page size. A shorter page is taken as
								// the last one and turns load-more off; for example, 12 results
								// call loadMoreFinish(false, false), while 20 results leave it on.
								if (pageList.size() < 20) {
									loadMoreListViewContainer.loadMoreFinish(
											false, false);
								} else {
									loadMoreListViewContainer.loadMoreFinish(
											false, true);
								}
								break;
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Each mode undoes its own indicator. Load-more also steps pageIndex
							// back, so the next attempt repeats the failed page.
							switch (flag) {
							case 0:
								closeProgress();
								break;
							case 1:
								mPtrFrameLayout.refreshComplete();
								break;
							case 2:
								pageIndex--;
								loadMoreListViewContainer.loadMoreError(0,
										"加载失败，点击加载更多");
								break;
							}
							Util.showToast(getActivity(), "数据加载错误");
						}
					});
		}
	}

	@Override
	protected void lazyLoad() {
		// isVisible comes from the base class. This guard makes the first load request go out only
		// while mHasLoadedOnce is false.
		if (!isPrepared || !isVisible || mHasLoadedOnce) {
			return;
		}
		initNet(0);
	}

	@Override
	public void onDestroyView() {
		// Cancelling keeps a late callback from running against views that are being torn down.
		if (handler != null) {
			if (!handler.isCancelled()) {
				handler.cancel();
			}
		}
		baiduMap.stop();
		rootView = null;
		super.onDestroyView();
	}
}
