/*
 * Shows a pull-to-refresh, load-more list of bought books, fetched page by page from buyList.do.
 * The books belong to another user when OtherUserManager returns a name, and to the logged-in user
 * otherwise. onCreateView calls initUI to wire the header, footer and item clicks, then initData,
 * which creates the shared list and adapter and requests the first page. Each list request goes
 * through getBuyList with a flag (0 first load, 1 refresh, 2 load more), which picks how the
 * parsed page from loadData is merged into the list and which widget is told the request ended.
 * The adapter renders that same list, and its borrow button sends a separate request.
 */
package com.f.newfreader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.HaveBuyModel;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.OtherUserManager;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.utils.ViewHolder;
import com.lidroid.xutils.BitmapUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买的书
 * UserBuyFragment
 *
 */
public class UserBuyFragment extends FragmentBase{
	private View rootView;
	private ListView lv;
	private TextView tip;
	private BitmapUtils bitmapUtils;
	private PtrFrameLayout mPtrFrameLayout;
	/**
	 * Backing data for both the adapter and the item click handler; cleared on flag 0 and 1,
	 * appended to on flag 2.
	 */
	private List<HaveBuyModel> list;
	private UserBuyAdapter adapter;
	/** 加载更多布局 */
	private LoadMoreListViewContainer loadMoreListViewContainer;
	/**
	 * Zero-based page number appended to the request URL.
	 */
	private int pageIndex = 0;
	/**
	 * Handle of the most recent request from getBuyList or goBorrow; each send overwrites it, so
	 * onDestroyView cancels only the latest one.
	 */
	private HttpHandler<String> mHandler;
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.userbuyfragment, container, false);
		// initUI must run before initData, because initData sets the adapter on lv, which initUI
		// looks up.
		initUI();
		initData();
		return rootView;
	}
	
	private void initUI(){
		lv = (ListView)rootView.findViewById(R.id.buylist);
		   /**
		 * 下拉刷新
		 */
		mPtrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

		// 下拉刷新 1.添加Header
		MaterialHeader header = new MaterialHeader(getActivity());
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);

		// The header is set as the pull view and also registered as a UI handler, so it receives
		// the pull and refresh state changes it animates.
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);
		/** 监听下拉刷新 **/
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Resetting the page makes a refresh fetch page 0 again, so a later load more
				// continues from page 1.
				pageIndex = 0;
				getBuyList(1);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Pulling is allowed only when lv itself is scrolled to the top, checked against
				// lv rather than the passed content view.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						lv, header
						);
			}
		});
		tip = (TextView)rootView.findViewById(R.id.nodatatip);
		 // 底部加载更多
        loadMoreListViewContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
        loadMoreListViewContainer.useDefaultFooter();
        loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
            	// The page is advanced before the request; every failure path in getBuyList for
            	// flag 2 decrements it again. Example: after page 0 loads, load more sets 1; if
            	// the network is down it returns to 0, and the next attempt asks for page 1 again.
            	pageIndex++;
            	getBuyList(2);
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("UserBuyFragment", "asdf");
				// The position indexes list directly, which lines up because no header views are
				// added to lv here.
				HaveBuyModel model = list.get(position);
				String bookid = model.getBookId();
				if (!TextUtils.isEmpty(bookid)) {
					Intent intent = new Intent(getActivity(), KindsFragmentActivity.class);
					intent.putExtra("fgname", "BookdetailFragment");
					intent.putExtra("bookid", bookid);
					startActivity(intent);
				}
			}
		});
	}
	
	private void initData(){
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		list = new ArrayList<HaveBuyModel>();
		adapter = new UserBuyAdapter();
		lv.setAdapter(adapter);
		// Flag 0 is the only case whose onStart shows the progress dialog.
		getBuyList(0);
	}
	/**
	 * 获取购买的书籍
	 */
	private void getBuyList(final int flag){
		// Both the network check and the login check return without sending anything, undoing only
		// what the flag's widget needs: ending the refresh or rolling back the page and showing a
		// retry footer.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), getResources().getString(R.string.no_net));
			if (flag == 1) {
				mPtrFrameLayout.refreshComplete();
			} else if (flag == 2) {
				pageIndex--;
				loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
			}
		}else {
			if (!UserManager.isLogin()) {
				Util.showToast(getActivity(), getResources().getString(R.string.no_login_no_list));
				if (flag == 1) {
					mPtrFrameLayout.refreshComplete();
				} else if (flag == 2) {
					pageIndex--;
					loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
				}
			}else {
				// The owner name comes from getBookOwerName, so when another user's name is set
				// this lists that user's purchases, not the caller's.
				String mUrl = com.f.newfreader.utils.Urls.host + "buyList.do?loginName=" + getBookOwerName() +"&pageIndex=" + pageIndex;
				HttpUtils http = new HttpUtils();
				// Cache expiry 0 makes repeated calls with the same URL go to the server instead
				// of reusing a cached response.
				http.configCurrentHttpCacheExpiry(0);
				mHandler = http.send(HttpRequest.HttpMethod.GET, mUrl,new RequestCallBack<String> () {

					@Override
					public void onStart() {
						super.onStart();
						if (flag == 0) {
							showProgress("加载中...");
						}
					}
					
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						if(!TextUtils.isEmpty(responseInfo.result)) {
							List<HaveBuyModel> pageList = loadData(responseInfo.result);
								switch (flag) {
									case 0://加载第一页
										list.clear();
										// A first load with no rows shows the empty tip and hides
										// the load-more footer.
										if (pageList.size() == 0) {//没有数据
											tip.setText("暂无数据");
											tip.setVisibility(View.VISIBLE);
											if (loadMoreListViewContainer.getFooterView() != null) {
												loadMoreListViewContainer.getFooterView().setVisibility(View.GONE);
											}									
										}else {
											tip.setVisibility(View.GONE);
											list.addAll(pageList);
										}
										closeProgress();
										adapter.notifyDataSetChanged();
										break;
									case 1://下拉刷新
										list.clear();
										if (pageList.size() == 0) {//没有数据
											tip.setText("暂无数据");
											tip.setVisibility(View.VISIBLE);							
										}else {
											tip.setVisibility(View.GONE);
											list.addAll(pageList);
										}
										// After a refresh the footer is hidden whether or not rows
										// arrived.
										if (loadMoreListViewContainer.getFooterView() != null) {
											loadMoreListViewContainer.getFooterView().setVisibility(View.GONE);
										}									
										mPtrFrameLayout.refreshComplete();
										adapter.notifyDataSetChanged();
										break;
									case 2://加载更多
										if (pageList.size() != 0) {
											list.addAll(pageList);
											adapter.notifyDataSetChanged();
										}
										// A page shorter than 20 rows is taken as the last one:
										// loadMoreFinish(false, false) reports nothing more, while
										// a full page keeps load more open. Example: 20 rows allow
										// another request, 7 rows stop it. An empty page from a
										// failed parse also counts as the end.
										if (pageList.size() < 20) {//加载完成
											loadMoreListViewContainer.loadMoreFinish(false, false);
										} else {
											loadMoreListViewContainer.loadMoreFinish(false, true);
										}
										break;
									default:
										break;
								}								
						}
						
					}

					@Override
					public void onFailure(
							HttpException error, String msg) {
						// Each flag undoes only its own UI state; flag 2 also rolls back pageIndex
						// so a retry asks for the same page.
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
						default:
							break;
						}							
						Util.showToast(getActivity(), getResources().getString(R.string.data_error));
					}
					
				});
			}
		}	
	}
	
	/**
	 * 解析json
	 * @param data
	 * @return
	 */
	private List<HaveBuyModel> loadData(String  data){
		// Rows are read only when the top-level result equals "1"; otherwise the empty list is
		// returned. If a JSONException stops the loop, the rows parsed before it are still
		// returned.
		List<HaveBuyModel> pageList = new ArrayList<HaveBuyModel>();
		try {
			JSONObject jobAll = new JSONObject(data);
			if ("1".equals(jobAll.getString("result"))) {
				JSONArray jobList = jobAll.getJSONArray("data");
				for (int i = 0; i < jobList.length(); i++) {
					JSONObject json = jobList.getJSONObject(i);
					String id = json.getString("bookId");
					String author = json.getString("bookAuthor");
					String name = json.getString("bookName");
					String content = json.getString("authordes");
					String imgUrl = json.getString("bookCoverPath");
					
					HaveBuyModel model = new HaveBuyModel();
					model.setBookId(id);
					model.setBookAuthor(author);
					model.setBookName(name);
					model.setBookContent(content);
					model.setBookCoverPath(imgUrl);
					pageList.add(model);
				}
				return pageList;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pageList;
	}
	private String getBookOwerName(){
		String name = null;
		// Another user's name takes precedence; otherwise the account of currentUserInfo is used,
		// which getBuyList reaches only after its isLogin check.
		if (!TextUtils.isEmpty(OtherUserManager.getOtherUserName(getActivity()))) {
			name = OtherUserManager.getOtherUserName(getActivity());
		}else {
			name = UserManager.currentUserInfo.getUserAccount();
		}
		return name;
	}
	
	private class UserBuyAdapter extends BaseAdapter{
		private Button borrow;
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled convertView is reused; only a fresh one is inflated.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.userbuyitemlist, parent, false);
			}
			final HaveBuyModel clt = list.get(position);
			ImageView view = ViewHolder.get(convertView, R.id.bookcover);
			TextView tv_name = ViewHolder.get(convertView, R.id.textview_bookname);
			TextView tv_author = ViewHolder.get(convertView, R.id.textview_author);
			TextView tv_desc = ViewHolder.get(convertView, R.id.textview_desc);
			borrow = ViewHolder.get(convertView, R.id.btn_borrow);
			// The borrow button is made visible only when an other-user name is set, i.e. when
			// viewing someone else's books.
			if (!TextUtils.isEmpty(OtherUserManager.getOtherUserName(getActivity()))) {
				borrow.setVisibility(View.VISIBLE);
			}
			// The cover is loaded through the shared BitmapUtils from the stored cover path.
			bitmapUtils.display(view, clt.getBookCoverPath());
			tv_name.setText(clt.getBookName());
			tv_author.setText(clt.getBookAuthor());
			tv_desc.setText(clt.getBookContent());
			borrow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (borrow.getVisibility() == View.VISIBLE) {
						goBorrow(clt.getBookId());
					}
				}
			});
			return convertView;
		}
		
		/**
		 * 借阅其他用户书籍
		 * @param bookId :书籍ID
		 */
		protected void goBorrow(String bookId) {
			
			if (!Util.isNetworkAvailable(getActivity())) {
				Util.showToast(getActivity(), getResources().getString(R.string.no_net));
			}else {
				// The borrower is the caller's own account, and the owner is the user whose list
				// is shown.
				String url = com.f.newfreader.utils.Urls.host + "addBorrowRead.do?loginName=" + UserManager.getAccount(getActivity()) +
						"&bookOwnerName=" + getBookOwerName() + "&bookId=" + bookId;
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				mHandler = http.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String> () {
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						JSONObject job;
						try {
							job = new JSONObject(responseInfo.result);
							// The reply has two shapes. A data value holds a msg, and an error
							// value holds an errorMsg. Each value is parsed again as its own JSON
							// object, and a non-empty text is shown as a toast.
							if (job.has("data")) {
								String msg = job.getString("data");
								JSONObject jobMsg = new JSONObject(msg);
								String str = jobMsg.getString("msg");
								if (!TextUtils.isEmpty(str)) {
									Util.showToast(getActivity(), str);
								}
								
							}else if (job.has("error")) {
								String error = job.getString("error");
								JSONObject jobError = new JSONObject(error);
								if (jobError.has("errorMsg")) {
									String str = jobError.getString("errorMsg");
									if (!TextUtils.isEmpty(str)) {
										Util.showToast(getActivity(), str);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}										
					}

					@Override
					public void onFailure(
							HttpException error, String msg) {
						Util.showToast(getActivity(), "请求数据错误");
					}
					
				});
			}			
		}

	}
	
	@Override
	public void onDestroyView() {
		// A request still pending when the view is destroyed is cancelled, and rootView is cleared
		// after the superclass call.
		if (mHandler != null && !mHandler.isCancelled()) {
			mHandler.cancel();
		}
		super.onDestroyView();
		rootView = null;
	}
}
