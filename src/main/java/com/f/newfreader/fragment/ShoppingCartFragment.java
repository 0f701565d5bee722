/*
 * Shows the signed-in user's shopping cart as a paged list and lets them remove one book, buy one
 * book, or buy everything. loadData fetches the page given by pageIndex. Flag 0 is the first load,
 * which shows a progress dialog and replaces the list; any other flag appends a load-more page.
 * The server sends the book count, total price and comma-separated id list as strings. After a
 * single delete or purchase, dropFromTotals adjusts them locally instead of reloading. Purchases
 * go through an AlertFragment confirmation that calls buyAllBooks with one entity, or with null
 * for the whole cart.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.ShoppingEntity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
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
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartFragment extends FragmentBase implements View.OnClickListener {
	private TextView countb;
	private TextView mcount;
	private Button buyAll;
	private ListView lv;
	private TextView noDataTip;
	private View rootView;
	private ShoppingAdapter adapter;
	private BitmapUtils bitmapUtils;
	private LoadMoreListViewContainer loadMoreListViewContainer;
	private LoadMoreDefaultFooterView footerView;
	private KindsFragmentActivity kf;
	/**
	 * Zero-based page number sent to cartlist.do. It is incremented before each load-more request.
	 */
	private int pageIndex = 0;
	private List<ShoppingEntity> list = new ArrayList<ShoppingEntity>();
	/**
	 * Totals are kept as the server's strings. dropFromTotals parses them back, so they must hold
	 * numbers once a load has succeeded.
	 */
	private String totalPrice = "";
	private String totalNumber = "";
	/**
	 * Only the most recent request is held here: loading, buying or deleting each overwrite it.
	 * onDestroyView cancels only that one.
	 */
	private HttpHandler<String> handler;
	/**
	 * Comma-separated ids of every book in the cart, sent as-is to buyBook.do when buying all. An
	 * empty value means there is nothing to buy.
	 */
	private String allIds;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		kf = (KindsFragmentActivity) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.shoppingcartfragment, container, false);
		initUI();
		initData();
		return rootView;
	}

	private void initData() {
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		// Flag 0 marks this as the first page load.
		loadData(0);
	}

	private void initUI() {
		rootView.findViewById(R.id.shoppingback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kf.onBackPressed();
			}
		});
		buyAll = (Button) rootView.findViewById(R.id.buyall);
		buyAll.setOnClickListener(this);

		countb = (TextView) rootView.findViewById(R.id.bookscount);
		mcount = (TextView) rootView.findViewById(R.id.mcount);
		lv = (ListView) rootView.findViewById(R.id.bookslist);
		noDataTip = (TextView) rootView.findViewById(R.id.nodatatip);
		loadMoreListViewContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
		footerView = new LoadMoreDefaultFooterView(getActivity());
		// The footer stays hidden and detached until the first page proves there may be more (20
		// or more items).
		footerView.setVisibility(View.GONE);
		loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// The page number is advanced before the request, so loadData asks for the next
				// page.
				pageIndex++;
				loadData(2);
			}
		});
	}

	/**
	 * flag 0 is the initial load: it shows progress, replaces the list and creates the adapter.
	 * Any other value is a load-more that appends to the existing adapter, so a first load must
	 * have succeeded before one runs.
	 */
	protected void loadData(int flag) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		String url = com.f.newfreader.utils.Urls.host + "cartlist.do?loginName=" + UserManager
				.currentUserInfo.getUserAccount() + "&pageIndex=" + pageIndex;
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
				List<ShoppingEntity> pageList = null;
				try {
					JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
					if (job != null) {
						// Totals are refreshed from every page's response, not only the first. The
						// header always shows the server's latest figures.
						totalNumber = job.getString("totalNumber");
						totalPrice = job.getString("totalPrice");
						allIds = job.getString("bookIds");
						pageList = JsonParser.parserShopping(job.getJSONArray("bookList"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even when parsing failed, in which case the previous totals (initially
				// empty strings) are shown.
				countb.setText("共" + totalNumber + "本可购买");
				mcount.setText("金额总计：" + totalPrice + "开元");
				if (flag == 0) {
					closeProgress();
					if (pageList != null && pageList.size() > 0) {
						noDataTip.setVisibility(View.GONE);
						list.clear();
						list.addAll(pageList);
						adapter = new ShoppingAdapter();
						lv.setAdapter(adapter);
						// 20 appears to be the page size: a full first page attaches the load-more
						// footer, while a shorter page means the cart fits on one screen.
						if (pageList.size() >= 20) {
							loadMoreListViewContainer.setLoadMoreView(footerView);
							loadMoreListViewContainer.setLoadMoreUIHandler(footerView);
						}
					} else {
						noDataTip.setVisibility(View.VISIBLE);
					}
				} else {
					if (pageList != null && pageList.size() > 0) {
						list.addAll(pageList);
						adapter.notifyDataSetChanged();
					}
					// Tells the container whether more exists: a missing page or one under 20
					// items, such as 7, ends loading. A full page of 20 leaves it enabled.
					if (pageList == null || pageList.size() < 20) {
						loadMoreListViewContainer.loadMoreFinish(false, false);
					} else {
						loadMoreListViewContainer.loadMoreFinish(false, true);
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (flag == 0) {
					closeProgress();
				} else {
					loadMoreListViewContainer.loadMoreError(0, "网络错误");
				}
				Util.showToast(getActivity(), "网络错误");
			}
		});
	}

	@Override
	public void onDestroyView() {
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		// Dropping the root view reference lets the inflated hierarchy be released while the
		// fragment instance lives on.
		rootView = null;
		super.onDestroyView();
	}


	/**
	 * Opens the purchase confirmation with the price and an isAll flag. Only "sure" triggers
	 * buyAllBooks, with se null meaning the whole cart.
	 */
	public void ShowAlert(String price, final ShoppingEntity se, boolean isAll) {
		AlertFragment alert = new AlertFragment();
		Bundle bd = new Bundle();
		bd.putString("price", price);
		bd.putBoolean("isAll", isAll);
		alert.setArguments(bd);
		alert.setDelegate(new AlertFragment.ClickDelegate() {
			@Override
			public void sure() {
				buyAllBooks(se);
			}

			@Override
			public void cancel() {
			}
		});
		alert.show(getChildFragmentManager(), "alert");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buyall:
				// allIds comes from the last successful load. Empty here means nothing has loaded,
				// or every book has been bought or deleted.
				if (TextUtils.isEmpty(allIds)) {
					Util.showToast(getActivity(), "购物车为空");
					return;
				}
				ShowAlert(totalPrice, null, true);
				break;

			default:
				break;
		}
	}

	private void buyAllBooks(final ShoppingEntity se) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法购买");
			return;
		}
		String ids;
		// A single entity buys only its ReleaselibID. Null falls back to the full allIds list.
		if (se != null) {
			ids = se.getReleaselibID();
		} else {
			ids = allIds;
		}

		String url = com.f.newfreader.utils.Urls.host + "buyBook.do?bookIds=" + ids +
				"&loginName=" + UserManager.currentUserInfo.getUserAccount() + "&type=1";
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
					// Success requires a parsed object containing "msg". Otherwise
					// JsonParser.errorMsg is shown and the list is left untouched.
					if (job != null && job.has("msg")) {
						Util.showToast(getActivity(), job.getString("msg"));
						if (se != null) {
							list.remove(se);
							adapter.notifyDataSetChanged();
							dropFromTotals(se);
							// After the last book goes, the footer is removed and the empty-cart
							// tip is shown.
							if (list.size() == 0) {
								lv.removeFooterView(footerView);
								noDataTip.setVisibility(View.VISIBLE);
							}
						} else {
							// Buying the whole cart empties everything locally and zeroes the
							// totals, without asking the server for a fresh list.
							list.clear();
							adapter.notifyDataSetChanged();
							totalNumber = "0";
							totalPrice = "0";
							allIds = "";
							countb.setText("共0本可购买");
							mcount.setText("金额总计：0开元");
							if (list.size() == 0) {
								lv.removeFooterView(footerView);
								noDataTip.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Util.showToast(getActivity(), JsonParser.errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Util.showToast(getActivity(), "请求数据错误");
			}
		});
	}

	//从头部的本数、金额和allIds中去掉一本书
	private void dropFromTotals(ShoppingEntity spe) {
		// Relies on totalNumber and totalPrice holding numeric strings. Otherwise the parse calls
		// throw. An empty member price counts as 0.
		int total = Integer.parseInt(totalNumber);
		total--;
		countb.setText("共" + total + "本可购买");
		// Example: a totalPrice of "30.5" and a member price of "10" leave 20.5, and that value is
		// stored back as "20.5".
		double tPrice = Double.parseDouble(totalPrice);
		tPrice = tPrice - Double.parseDouble(TextUtils.isEmpty(spe.getMemberprice()) ? "0" : spe.getMemberprice());
		mcount.setText("金额总计：" + tPrice + "开元");
		totalNumber = String.valueOf(total);
		totalPrice = String.valueOf(tPrice);
		// Wrapping the list in commas lets one replace match an id at any position. Example:
		// "3,7,9" removing 7 becomes ",3,7,9,", then ",3,9,", and trimming the edge commas gives
		// "3,9".
		allIds = ("," + allIds + ",").replace("," + spe.getReleaselibID() + ",", ",").replaceAll("^,|,$", "");
	}

	/**
	 * Reads the fragment's shared list directly, so each change to list must be followed by
	 * notifyDataSetChanged.
	 */
	private class ShoppingAdapter extends BaseAdapter {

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
			// Row ids are just positions, so they shift when a book is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.shoppingitem, parent, false);
			}
			final ShoppingEntity spe = list.get(position);
			ImageView view = ViewHolder.get(convertView, R.id.bookcover);
			bitmapUtils.display(view, spe.getBookCoverPath());
			TextView tv_name = ViewHolder.get(convertView, R.id.textview_bookname);
			tv_name.setText(spe.getBookName());
			TextView tv_author = ViewHolder.get(convertView, R.id.textview_author);
			tv_author.setText(spe.getBookAuthor());

			ImageView delete = ViewHolder.get(convertView, R.id.deletesp);
			// Both click listeners are set on every bind, so a recycled row always acts on the
			// entity now shown in it.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(spe);
				}
			});
			Button salePrice = ViewHolder.get(convertView, R.id.saleprice);
			salePrice.setText((TextUtils.isEmpty(spe.getMemberprice()) ? "0" : spe.getMemberprice()) + "开元");

			salePrice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAlert((TextUtils.isEmpty(spe.getMemberprice()) ? "0" : spe.getMemberprice())
							, spe, false);
				}
			});

			TextView price = ViewHolder.get(convertView, R.id.price);
			// Strike-through marks the list price, while the member price on the button is what
			// the user pays.
			price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

			price.setText(spe.getBookPrice() + "开元");
			return convertView;
		}

		//删除购物车中一本书
		protected void delete(final ShoppingEntity spe) {
			if (!Util.isNetworkAvailable(getActivity())) {
				Util.showToast(getActivity(), "网络不可用");
				return;
			}
			if (!UserManager.isLogin()) {
				Util.showToast(getActivity(), "暂未登录 无法删除");
				return;
			}
			// The delete request sends the entity's ReleaselibID as bookId, the same id that
			// dropFromTotals strips from allIds.
			String url = com.f.newfreader.utils.Urls.host + "modifycart.do?bookId=" + spe
					.getReleaselibID() + "&loginName=" + UserManager.currentUserInfo.getUserAccount();
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
						// The server's msg is shown when present, but any non-null parsed response
						// counts as a successful removal.
						if (job != null && job.has("msg")) {
							Util.showToast(getActivity(), job.getString("msg"));
						}
						if (job == null) {
							Util.showToast(getActivity(), JsonParser.errorMsg);
							return;
						}
						list.remove(spe);
						adapter.notifyDataSetChanged();
						dropFromTotals(spe);
						if (list.size() == 0) {
							lv.removeFooterView(footerView);
							noDataTip.setVisibility(View.VISIBLE);
							// allIds is cleared explicitly once the list is empty, so buy-all
							// reports an empty cart even if some id failed to match in
							// dropFromTotals.
							allIds = "";
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Util.showToast(getActivity(), "请求数据错误");
				}
			});
		}
	}
}
