/*
 * Shows the current user's balance, a paged list of purchase records fetched over HTTP, and a
 * recharge popup. onCreateView runs initUI and then initData, which attaches the adapter and
 * requests page 0. Scrolling to the end raises pageIndex and requests the next page, appending
 * rows to the shared list that PayAdapter reads. Picking an amount in the popup runs PayUtil; on
 * success the new balance is written back into UserManager's current user and a new row is added
 * locally. The latest request handle is kept so onDestroyView can cancel it.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.PayUtil;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.utils.ViewHolder;
import com.f.newfreader.view.RechargeWindow;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账户余额
 */
public class UserAccountFragment extends FragmentBase implements View.OnClickListener{
	private View rootView;
	private ImageButton back;
	private Button pay;
	private ListView paylist;
	private TextView tv_b;//余额
	private RechargeWindow mWindow;
	/**
	 * Zero-based page of records to request next. It is raised before each load-more and lowered
	 * again if that load fails, so a retry asks for the same page.
	 */
	private int pageIndex = 0;
	/**
	 * Rows backing PayAdapter, each map holding "time" and "money" strings. They are replaced on
	 * the first load, appended on later pages and added to after a payment.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private PayAdapter adapter;
	private LoadMoreListViewContainer loadMoreListViewContainer;
	/**
	 * Handle of the latest request, kept only so onDestroyView can cancel it.
	 */
	private HttpHandler<String> handler;
	private TextView noDataTip;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.useraccountfragment,container,false);
		// initUI must run before initData, because initData sets the adapter on paylist, which
		// initUI looks up.
		initUI();
		initData();
		return rootView;
	}
	private void initData(){
		adapter = new PayAdapter();
		paylist.setAdapter(adapter);
		loadData(0);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // itemsOnClick is a field set when the instance is constructed, so it already exists here;
	    // onClick still builds a fresh popup on each press of the pay button.
	    mWindow = new RechargeWindow(getActivity(), itemsOnClick);		
	}
	private void initUI() {
		back = (ImageButton) rootView.findViewById(R.id.useraccountback);
		pay = (Button) rootView.findViewById(R.id.pay);
		back.setOnClickListener(this);
		pay.setOnClickListener(this);
		
		tv_b = (TextView) rootView.findViewById(R.id.accountbalance);
		// Balance comes from the cached user info with the currency word appended; payTask updates
		// both after a recharge.
		tv_b.setText(UserManager.currentUserInfo.getBalance()+"开元");
		
		loadMoreListViewContainer = (LoadMoreListViewContainer)rootView.findViewById(R.id.load_more_list_view_container);
		noDataTip = (TextView) rootView.findViewById(R.id.nodatatip);
        paylist = (ListView) rootView.findViewById(R.id.paylist);
        paylist.setFooterDividersEnabled(false);
        loadMoreListViewContainer.useDefaultFooter();
        // Each load-more first advances pageIndex, then loads with flag 2 so the success and
        // failure paths treat the result as an append.
        loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				pageIndex++;
				loadData(2);
			}
		});
		
	}
	/**
	 * flag 0 is the first load: it shows a progress dialog and replaces the list, or shows the
	 * empty tip when the page has no rows. flag 2 is a load-more that appends rows and reports its
	 * end to the container. The flag only steers this local handling; the query always sends
	 * flag=0.
	 */
	private void loadData(final int flag) {
		if(!Util.isNetworkAvailable(getActivity())){
			Util.showToast(getActivity(),"网络不可用");
			// Without network, a load-more undoes its pageIndex step and marks the footer as
			// failed, so the next scroll asks for the same page again.
			if(flag == 2){
				pageIndex--;
				loadMoreListViewContainer.loadMoreError(0, "网络错误");
			}
		}else{
			String name = UserManager.currentUserInfo.getUserAccount();
			String url = com.f.newfreader.utils.Urls.host + "buyRecords.do?pageIndex="+pageIndex+"&loginName="+name+"&flag=0";
			HttpUtils http = new HttpUtils();
	    	// A cache expiry of zero makes each request go to the server instead of reusing a
	    	// stored response.
	    	http.configCurrentHttpCacheExpiry(0);
	    	handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
	        @Override
	        public void onStart() {
	        	super.onStart();
	        	if(flag == 0) showProgress("加载中...");
	        }
	            @Override
	            public void onSuccess(ResponseInfo<String> responseInfo) {
	            	List<Map<String, String>> pageList = JsonParser.parserBuyList(responseInfo.result);
	            	if(flag == 0){
	            		closeProgress();
	            		if(pageList.size()>0){
		            		noDataTip.setVisibility(View.GONE);
	            			// Rows are cleared only when the new page has data; an empty first
	            			// page leaves the list as it was and only shows the tip.
	            			list.clear();
							list.addAll(pageList);
		            		adapter.notifyDataSetChanged();
		            	}else{
		            		noDataTip.setVisibility(View.VISIBLE);
		            	}
	            	}else{
	            		if(pageList.size()>0){
	            			list.addAll(pageList);
		            		adapter.notifyDataSetChanged();
		            	}
	            		// Pages are taken to hold 20 records. A shorter page, such as 7 rows,
	            		// passes false as the last argument, while a full page of 20 passes true
	            		// and keeps load-more active.
	            		if(pageList.size()<20){
							loadMoreListViewContainer.loadMoreFinish(false, false);
						}else{
							loadMoreListViewContainer.loadMoreFinish(false, true);
						}
	            	}
	            	
	            }
	            @Override
	            public void onFailure(HttpException error, String msg) {
	            	if(flag == 0){
	            		closeProgress();
					}else{
						// A failed load-more steps pageIndex back so the retry requests the same
						// page.
						pageIndex--;
						loadMoreListViewContainer.loadMoreError(0, "网络错误");
					}
	            	Util.showToast(getActivity(), "网络错误");
	            }
	        });
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.useraccountback:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.pay:
			// A new popup replaces mWindow on each press, and itemsOnClick dismisses whichever one
			// is current.
			mWindow = new RechargeWindow(getActivity(), itemsOnClick);
			mWindow.showAtLocation((View) rootView.findViewById(R.id.layout),  Gravity.BOTTOM, 0, 0);
		  	break;

		default:
			break;
		}
	}
	/**
	 * Maps the tapped popup item to a recharge amount string, starts payment with it, then closes
	 * the popup.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {  
	    @Override  
	    public void onClick(View v) {  
	    	String price = null;
	        switch (v.getId()) {  
	        case R.id.iv1: 
	        	price = "5";
	        	break;
	        case R.id.iv2: 
	        	price = "10";
	            break;  
	        case R.id.iv3: 
	        	price = "30";
	            break; 
	        case R.id.iv4:
	        	price = "50";
	            break;
	        case R.id.iv5:
	        	price = "100";
	            break;
	        case R.id.iv6:
	        	price = "200";
	            break;
	        	default:
	        	break; 
	        	}    
	        payTask(price);
            // 关闭popupWindow  
            mWindow.dismiss();	           
	    }  
	}; 
	/**
	 * Runs a payment through PayUtil for the given amount; only the success callback changes
	 * state. The new balance is the old one plus the amount plus a bonus: 10 adds 1, 30 adds 5, 50
	 * adds 10, 100 adds 30, 200 adds 100, and other amounts add nothing. For example, an old
	 * balance of "12.5" and a price of "30" give 12.5 + 30 + 5 = 47.5, formatted as "47.50".
	 */
	protected void payTask(final String price) {
		PayUtil pu = new PayUtil(getActivity(), new PayUtil.OnPaySuccessListener() {
			@Override
			public void OnPaySuccess() {
				// The stored balance must parse as a double, or Double.valueOf throws inside the
				// callback.
				double old = Double.valueOf(UserManager.currentUserInfo.getBalance());
				String cp = null;
				DecimalFormat df = new DecimalFormat("#.00");
				if("10".equals(price)){
					double newb = Double.valueOf(price)+old+1d;
					cp = df.format(newb);
				}else if("30".equals(price)){
					double newb = Double.valueOf(price)+old+5d;
					cp = df.format(newb);
				}else if("50".equals(price)){
					double newb = Double.valueOf(price)+old+10d;
					cp = df.format(newb);
				}else if("100".equals(price)){
					double newb = Double.valueOf(price)+old+30d;
					cp = df.format(newb);
				}else if("200".equals(price)){
					double newb = Double.valueOf(price)+old+100d;
					cp = df.format(newb);
				}else{
					double newb = old+Double.valueOf(price);
					cp = df.format(newb);
				}
				
				// The local record stores the paid amount without the bonus, for example "10.00"
				// for a price of "10", plus the current time, so the list shows the payment
				// without a refetch.
				Map<String, String> entity = new HashMap<String, String>();
				entity.put("time", Util.timeFormat(System.currentTimeMillis()));
				entity.put("money", df.format(Double.valueOf(price)));
				list.add(entity);
				// Guarded because adapter is assigned only in initData.
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				UserManager.currentUserInfo.setBalance(cp);
				tv_b.setText(UserManager.currentUserInfo.getBalance()+"开元");
			}
		},price);
		pu.pay();
	}
	@Override
	public void onDestroyView() {
		// Cancels a request still running when the view is torn down. The handle stays null if no
		// request was ever sent, for example when the network was unavailable.
		if(handler != null&& !handler.isCancelled()){
			handler.cancel();
		}
		super.onDestroyView();
	}
	/**
	 * Shows each row of list as its date and amount, reusing recycled row views.
	 */
	private class PayAdapter extends BaseAdapter{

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
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.buylistitem, parent,false);
			}
			TextView tv_time = ViewHolder.get(convertView, R.id.textview_buytime);
			TextView tv_count = ViewHolder.get(convertView, R.id.textview_count);
			Map<String, String> map = list.get(position);
			// Only the first ten characters of the time are shown, so every stored time string
			// must be at least that long.
			tv_time.setText(map.get("time").substring(0, 10));
			tv_count.setText(map.get("money")+"开元");
			return convertView;
		}
		
	}

}
