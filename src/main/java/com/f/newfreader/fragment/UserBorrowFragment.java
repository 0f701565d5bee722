/*
 * Lists borrow records for the signed-in user, or for the user being viewed, one server page at a
 * time. onCreateView requests page 0, and the load-more footer asks for pageIndex + 1. The success
 * callback clears the list only for page 0 before appending, so pageIndex holds the last page that
 * arrived. Row buttons send accept, refuse or cancel requests through dealBorrow, whose success
 * reloads from page 0. The latest request handle is kept so that onDestroyView can cancel it.
 */
package com.f.newfreader.fragment;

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
import com.f.newfreader.entities.HaveBuyModel;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.OtherUserManager;
import com.f.newfreader.utils.Urls;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借阅记录：借入和借出的书。自己的记录里可同意/拒绝别人的借阅申请，或取消借阅
 */
public class UserBorrowFragment extends FragmentBase {
	/** 借阅状态，下标为服务器返回的status */
	private static final String[] STATUS = {"待同意", "借阅中", "已拒绝", "已取消"};
	private LoadMoreListViewContainer loadMoreListViewContainer;
	private List<HaveBuyModel> list = new ArrayList<HaveBuyModel>();
	private BorrowAdapter adapter;
	private BitmapUtils bitmapUtils;
	/**
	 * Starts at 0 and changes only in onSuccess, so a failed load-more leaves it alone and the
	 * next attempt asks for the same page.
	 */
	private int pageIndex = 0;
	/**
	 * Each request overwrites this, so only the most recent one can be cancelled in onDestroyView.
	 */
	private HttpHandler<String> mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.userborrowfragment, container, false);
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		ListView lv = (ListView) rootView.findViewById(R.id.borrowlist);
		adapter = new BorrowAdapter();
		lv.setAdapter(adapter);
		loadMoreListViewContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
		loadMoreListViewContainer.useDefaultFooter();
		loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				getBorrowList(pageIndex + 1);
			}
		});
		getBorrowList(0);
		return rootView;
	}

	/** 书单的主人：查看他人时为他人，否则为自己 */
	private String getOwnerName() {
		String other = OtherUserManager.getOtherUserName(getActivity());
		return TextUtils.isEmpty(other) ? UserManager.currentUserInfo.getUserAccount() : other;
	}

	private void getBorrowList(final int page) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), getString(R.string.no_net));
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), getString(R.string.no_login_no_list));
			return;
		}
		// The owner's account goes in as loginName, so viewing another user fetches that user's
		// records.
		String url = Urls.userBorrowListUrl + "loginName=" + getOwnerName() + "&pageIndex=" + page;
		HttpUtils http = new HttpUtils();
		// An expiry of 0 turns off the xUtils GET cache, so every call, including the reload after
		// dealBorrow, reaches the server.
		http.configCurrentHttpCacheExpiry(0);
		mHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				// Only the first page shows the progress dialog; later pages rely on the load-more
				// footer.
				if (page == 0) {
					showProgress("加载中...");
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				closeProgress();
				List<HaveBuyModel> pageList = JsonParser.parseBorrowList(responseInfo.result);
				pageIndex = page;
				if (page == 0) {
					list.clear();
				}
				list.addAll(pageList);
				adapter.notifyDataSetChanged();
				// The arguments are empty-result and has-more. A full page of 20 means more may
				// follow: 20 rows give true and 7 give false. When the last page has exactly 20
				// rows, one more request returns 0 rows and the loading then stops.
				loadMoreListViewContainer.loadMoreFinish(list.isEmpty(), pageList.size() == 20);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				closeProgress();
				// Puts the footer into its error state with code 0 and the retry text; pageIndex
				// is unchanged, so the next load asks for the same page.
				loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
				Util.showToast(getActivity(), getString(R.string.data_error));
			}
		});
	}

	/** 同意、拒绝或取消借阅，成功后重新加载列表 */
	private void dealBorrow(String url) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), getString(R.string.no_net));
			return;
		}
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		mHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// A non-null object means the server accepted the action, and its msg is
					// shown. Null means checkError found an error, whose text is read from
					// JsonParser.errorMsg.
					JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
					if (job != null) {
						Util.showToast(getActivity(), job.getString("msg"));
						getBorrowList(0);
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

	private class BorrowAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view and listener below is set again for each position;
			// otherwise a row could show a previous record's state.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.userborrowitem, parent, false);
			}
			final HaveBuyModel model = list.get(position);
			ImageView cover = ViewHolder.get(convertView, R.id.bookcover);
			TextView name = ViewHolder.get(convertView, R.id.textview_bookname);
			TextView author = ViewHolder.get(convertView, R.id.textview_author);
			TextView desc = ViewHolder.get(convertView, R.id.textview_desc);
			Button accept = ViewHolder.get(convertView, R.id.btn_accept);
			Button refuse = ViewHolder.get(convertView, R.id.btn_refuse);
			bitmapUtils.display(cover, model.getBookCoverPath());
			name.setText(model.getBookName());
			author.setText(model.getBookAuthor());
			// 借阅人是书单主人即为借入，否则为借出
			final boolean borrowIn = getOwnerName().equals(model.getBookBorrower());
			// status must be "0" to "3" because it indexes STATUS directly. Any other number
			// throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
			desc.setText((borrowIn ? "借入" : "借给 " + model.getBorrowerName()) + "\n" + model.getBeginTime()
					+ " 至 " + model.getEndTime() + "  " + STATUS[Integer.parseInt(model.getStatus())]);
			// 只有自己的记录可以操作：待同意的申请可同意/拒绝，借入的书可取消
			boolean own = TextUtils.isEmpty(OtherUserManager.getOtherUserName(getActivity()));
			boolean pending = "0".equals(model.getStatus());
			accept.setVisibility(own && pending && !borrowIn ? View.VISIBLE : View.GONE);
			// && binds tighter than ||, so the button shows for any pending record, or for a
			// borrowed-in record with status "1". For example, own, borrowIn and "1" show 取消,
			// while own, lent out and "1" hide it.
			refuse.setVisibility(own && (pending || borrowIn && "1".equals(model.getStatus())) ? View.VISIBLE : View.GONE);
			refuse.setText(borrowIn ? "取消" : "拒绝");
			// Uses the signed-in account; the buttons show only when own is true, and then that
			// account is also the owner.
			final String param = "recordID=" + model.getRecordId() + "&loginName="
					+ UserManager.currentUserInfo.getUserAccount();
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dealBorrow(Urls.whetherBorrowUrl + param + "&type=accept");
				}
			});
			refuse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A borrowed-in record is cancelled through its own URL. A lent-out record is
					// refused through the same URL as accept, which differs only in type.
					dealBorrow(borrowIn ? Urls.cancelBorrowUrl + param : Urls.whetherBorrowUrl + param + "&type=refuse");
				}
			});
			return convertView;
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels the last request so that its callback does not touch the views or the adapter
		// after they are gone.
		if (mHandler != null && !mHandler.isCancelled()) {
			mHandler.cancel();
		}
		super.onDestroyView();
	}
}
