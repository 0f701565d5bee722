/*
 * Shows a paged list of the users an account follows, using relationlist.do with type=1, for
 * either the signed-in account or another account named in the launching intent. The view is built
 * the same way: initUI wires the views, initData fetches page 0, and the load-more container
 * raises pageIndex and appends pages with flag 2. Every row is treated as already followed. On
 * your own list, the button on a row sends an unfollow to modifyrelation.do, then removes that row
 * and updates the label and the stored attention count. The shared list field is filled by the
 * request callbacks and read by the inner Adapter.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.OtherUserInfo;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.utils.ViewHolder;
import com.f.newfreader.wig.CircleImageView;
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

/**
 * 我的关注页面
 *
 */
public class UserFoucusFragment extends FragmentBase implements View.OnClickListener
{
	//listview
	private ListView lv;
	
	/**
	 * Intent extra key read in onCreate to decide whose list to show.
	 */
	public static final String MIS_OTHER = "is_other";
	
	//关注数
	private TextView count;
	
	/**
	 * Root of the inflated layout; initUI finds child views through it, and onDestroyView drops
	 * it.
	 */
	private View rootView;
	
	//当前上下文
	private KindsFragmentActivity kf;
	
	//返回
	private ImageButton back;
	
	//adapter
	private Adapter adapter;
	
	//数据集合
	private List<OtherUserInfo> list = new ArrayList<OtherUserInfo>();

	//加载图片
	private BitmapUtils bitmapUtils;
	
	//网络访问
	private HttpHandler<String> handler;
	
	//加载更多
	private LoadMoreDefaultFooterView footerView;
	/**
	 * Calls the LoadMoreHandler set in initUI; loadData reports appended pages back through
	 * loadMoreFinish or loadMoreError.
	 */
	private LoadMoreListViewContainer loadMoreListViewContainer;
	
	//是否为其他用户 默认false为个人
	private boolean isOther = false;
	
	//其他用户名
	private String loginName;
	
	//空数据提示
	private TextView noDataTip;
	
	//当前页数
	private int pageIndex = 0;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a KindsFragmentActivity; kf handles back navigation and row inflation.
		kf = (KindsFragmentActivity) context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOther = getActivity().getIntent().getBooleanExtra(MIS_OTHER, false);
		if(isOther)
			loginName = getActivity().getIntent().getStringExtra("loginname");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.userfoucusfragment, container, false);
		// initUI must run before initData because the first response writes to count, noDataTip
		// and lv.
		initUI();
		initData();
		return rootView;
	}
	
	/**
	 * 加载数据
	 */
	private void initData()
	{
		// Needed before any row is drawn, since getView calls display on it.
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		//默认加载
		loadData(0);
	}
	
	private void loadData(final int flag)
	{
		if(!Util.isNetworkAvailable(getActivity()))
		{
			Util.showToast(getActivity(), "网络不可用");
			// Only a load-more call rolls back the page it had already added.
			if(flag == 2)
			{
				pageIndex--;
				loadMoreListViewContainer.loadMoreError(0, "网络错误");
			}
		} else {
			
			String name = null;
			// Falls back to the signed-in account when no other user's name was supplied.
			if(isOther && !TextUtils.isEmpty(loginName))
			{
				name = loginName;
			} else {
				name = UserManager.currentUserInfo.getUserAccount();
			}
			String url = com.f.newfreader.utils.Urls.host + "relationlist.do?&pageIndex=" + pageIndex + "&loginName="
					+ name + "&type=1";
			HttpUtils http = new HttpUtils();
			// A zero expiry keeps each page from being served out of the xUtils GET cache.
			http.configCurrentHttpCacheExpiry(0l); 
			// Keeps only the latest list request, so onDestroyView can cancel it.
			handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onStart() {
					super.onStart();
					if(flag == 0)
					{
						showProgress("加载中...");
					}
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo)
				{
					List<OtherUserInfo> pageList = JsonParser.parserFoucus(responseInfo.result);
					if(flag == 0)//覆盖原有的
					{
						closeProgress();
				    	// An empty first page leaves the list untouched and only shows the empty
				    	// tip.
				    	if(pageList.size() > 0)
				    	{
				    		noDataTip.setVisibility(View.GONE);
							list.clear();
							list.addAll(pageList);
							// The label is set from the first page's size; appended pages do not
							// change it, while each removal in toggleAttention does.
							count.setText("关注" + list.size());
							adapter = new Adapter();
							lv.setAdapter(adapter);
							// 20 is the page size; only a full first page attaches the load-more
							// footer.
							if(pageList.size() >= 20)
							{
								loadMoreListViewContainer.setLoadMoreView(footerView);
								loadMoreListViewContainer.setLoadMoreUIHandler(footerView);
							   }
				    	} else {
				    		noDataTip.setVisibility(View.VISIBLE);
				    	}
					} else {
						if(pageList.size() > 0)
						{
							list.addAll(pageList);
							adapter.notifyDataSetChanged();
						} 
						// A short page reports that nothing more remains; a full page keeps
						// load-more active.
						if(pageList.size() < 20)
						{
							loadMoreListViewContainer.loadMoreFinish(false, false);
					    } else {
							loadMoreListViewContainer.loadMoreFinish(false, true);
						}
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg)
				{
					// A failed first load only closes the dialog; a failed append also lowers
					// pageIndex so the same page is asked for again.
					if(flag == 0)
					{
						closeProgress();
					} else {
						pageIndex--;
						loadMoreListViewContainer.loadMoreError(0, "网络错误");
					}
					Util.showToast(getActivity(), "网络错误");
				}
			});
		}
	}

	/**
	 * 初始化控件
	 */
	private void initUI()
	{
		back  = (ImageButton) rootView.findViewById(R.id.userfoucusback);
		back.setOnClickListener(this);
		count = (TextView) rootView.findViewById(R.id.foucuscount);
		lv = (ListView) rootView.findViewById(R.id.foucuslist);
		noDataTip = (TextView) rootView.findViewById(R.id.nodatatip);
		
		loadMoreListViewContainer = (LoadMoreListViewContainer)rootView.findViewById(R.id.load_more_list_view_container);
		
		footerView = new LoadMoreDefaultFooterView(getActivity());
		footerView.setVisibility(View.GONE);
	
		// Raises the page before the request; loadData lowers it again if the request cannot be
		// sent or fails.
		loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				pageIndex++;
				loadData(2);
			}
		});
		
	}
	
	
	@Override
	public void onClick(View v) {
		// The back button is the only view registered with this listener.
		switch (v.getId()) {
		case R.id.userfoucusback:
			kf.onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroyView() 
	{
		// Cancelling the pending request keeps its callbacks from touching views after
		// destruction.
		if(handler != null)
			if(!handler.isCancelled())
			handler.cancel();
		rootView = null;
		// Reset here; onCreate reads it from the intent again when the fragment is recreated.
		isOther = false;
		super.onDestroyView();
	}

	/**
	 * Reads the fragment's list directly, so list changes need notifyDataSetChanged.
	 */
	private class Adapter extends BaseAdapter
	{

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
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(convertView == null)
			{
				convertView = LayoutInflater.from(kf).inflate(R.layout.fansitem, parent, false);
			}
		
 			final OtherUserInfo ou = list.get(position);
			CircleImageView iv = ViewHolder.get(convertView, R.id.fansheadicon);
			TextView tvname = ViewHolder.get(convertView, R.id.textview_name);
			TextView tvgender = ViewHolder.get(convertView, R.id.gender);
			TextView level = ViewHolder.get(convertView, R.id.level);
			TextView tvdesc = ViewHolder.get(convertView, R.id.textview_desc);
			final Button btn = ViewHolder.get(convertView, R.id.foucus);
			
			//查看其他用户时隐藏关注按钮
			if(isOther)
			{
				// Set in both branches because a recycled row may have either state.
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.VISIBLE);
			}
			
			bitmapUtils.display(iv, ou.getAvatar());
			if(TextUtils.isEmpty(ou.getUserNick()))
			{
				tvname.setText(ou.getUserName());
			} else {
				tvname.setText(ou.getUserNick());
			}
			// "1" or "男" shows the male icon; any other value, including null, shows the other
			// one.
			if("1".equals(ou.getGender()) || "男".equals(ou.getGender()))
				tvgender.setBackgroundResource(R.drawable.genderm);
			else 
				tvgender.setBackgroundResource(R.drawable.genderw);
			
			tvdesc.setText(ou.getIntroduction());
			
			//列表中都是已关注的用户
			btn.setText("取消");
			// Rebound on each getView so the listener holds this row's user rather than a recycled
			// one.
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isOther)
					toggleAttention( ou);
				}
			});
			
			/**============================进入个人资料===========*/
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
						//查看别人的
						String loginName = ou.getUserName();
						//当前用户登录名不等于点击的用户
						if(TextUtils.isEmpty(loginName)
								|| !loginName.equals(UserManager.getAccount(getActivity())))
						{
							// Opens the tapped user's profile unless it is the signed-in account;
							// an empty name still opens it.
							Intent otherUserIntent = new Intent(getActivity(), KindsFragmentActivity.class);
							otherUserIntent.putExtra("fgname", "OtherUserCenterFragment");
							otherUserIntent.putExtra("loginName", loginName);
							getActivity().startActivity(otherUserIntent);
						}
				}
			});
			return convertView;
		}
		
		/**
		 * 加关注/取消关注
		 */
		private void toggleAttention(final OtherUserInfo ou) {
			// Without a network only a toast is shown and the row stays.
			if(!Util.isNetworkAvailable(getActivity()))
			{
				Util.showToast(getActivity(), "网络不可用");
			} else {
				String url = com.f.newfreader.utils.Urls.host + "modifyrelation.do?&clickUser="
						+ UserManager.currentUserInfo.getUserAccount() + "&mainUser=" + ou.getUserName();
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0l); 
				http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						try {
							// The server message is shown as given; it does not decide what
							// happens next.
							JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
							if(job.has("msg"))
								Util.showToast(getActivity(), job.getString("msg"));
							
							//删除关注数据
							list.remove(ou);
							// The row is removed on any successful response that parses, whatever
							// its message says.
							adapter.notifyDataSetChanged();
							// The stored attention count drops by one and never goes below 0.
							// Example: "3" becomes "2", and "0" stays "0".
							int index = Integer.parseInt(UserManager.currentUserInfo.getAttention());
							if(index > 0)
								UserManager.currentUserInfo.setAttention(String.valueOf(index - 1));
							count.setText("关注" + list.size());
							
							// After the last row is removed, the empty-data tip appears in place
							// of the list.
							if(list.size() == 0)
							{
								lv.removeFooterView(footerView);
								noDataTip.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							// On a JSON error the row stays and the counts are left unchanged.
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) 
					{
						Util.showToast(getActivity(), "请求数据错误");
					}
				});
			}
		}
	}
	
}
