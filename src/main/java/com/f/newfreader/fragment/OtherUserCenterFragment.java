/*
 * Shows another user's profile: a header with avatar, counts and a follow button above a paged
 * list of that user's comments. Each GET to friendInfoAndState.do is parsed into oui, which both
 * refreshes the header and supplies one page of comments, while the load flag decides whether the
 * shared list is replaced or appended to. pageIndex, list and oui are shared by the initial load,
 * pull-to-refresh and load-more paths. onAttach must supply kf and loginName before onCreateView,
 * and initUI must bind the views before initData attaches the adapter and starts the first load.
 * Header clicks open other fragments inside KindsFragmentActivity for this user, or toggle
 * following.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.adapter.BookCommentAdapter;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.entities.OtherUserInfo;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.OtherUserManager;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.CircleImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class OtherUserCenterFragment extends FragmentBase implements View.OnClickListener {

	/**
	 * Only the follow-toggle request is kept here, so onDestroyView can cancel it; the profile
	 * page requests are not stored.
	 */
	private HttpHandler<String> handler;

	private View rootView;
	private KindsFragmentActivity kf;
	/**
	 * Replaced wholesale by every parsed response; clicks that read gender or avatar before the
	 * first response see this blank instance.
	 */
	private OtherUserInfo oui=new OtherUserInfo();
	private ListView lv;
	private TextView nodataTip,tv_nikeName,tv_num,tv_concernnum,tv_fansnum,tv_note,tv_collection,tv_read,tv_booklist;
	private PtrFrameLayout mPtrFrameLayout;
	private LoadMoreListViewContainer loadMoreListViewContainer;

	private View headerview;
	private Button attention;
	private CircleImageView headicon;
	private LinearLayout note,collection,read,booklist;
	// 获取该用户的名字
	private String loginName;
	/**
	 * Backing list handed to the adapter; it is changed in place and then notifyDataSetChanged is
	 * called, so it must never be reassigned.
	 */
	private List<CommentEntity> list=new ArrayList<CommentEntity>();
	private BookCommentAdapter bookCAdapter;
	/**
	 * Page number sent to the server. Pull-to-refresh resets it to 0, load-more increments it
	 * before the request, and every failed load-more decrements it, so a retry asks for the same
	 * page.
	 */
	private int pageIndex=0;

	/**
	 * Intent extra key that the opened fragments read to know they are showing another user's
	 * data.
	 */
	public final static String MIS_OTHER="is_other";

	public final static String SEX_OTHER="sex_other";

	private BitmapUtils bitmapUtils;

	/**
	 * The host must be a KindsFragmentActivity, or the cast throws ClassCastException; the profile
	 * name comes from the host intent's "loginName" extra.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		kf = (KindsFragmentActivity)context;
		loginName=getActivity().getIntent().getStringExtra("loginName");
	}

	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.otherucfragment, container,
				false);
		// Inflated without a parent because the ListView supplies its layout params when it is
		// added as a header.
		headerview=inflater.inflate(R.layout.otherucfragment_header, null);
		initUI();
		initData();
		return rootView;
	}

	/**
	 * Must run after initUI because lv is assigned there; bitmapUtils is set before loadData since
	 * the response callback uses it to draw the avatar.
	 */
	private void initData() {
		bitmapUtils =BitmapHelp.getBitmapUtils(getActivity());
		bookCAdapter=new BookCommentAdapter(getActivity(), list,false);
		lv.setAdapter(bookCAdapter);
		loadData(0);
	}

	private void initUI() {
		rootView.findViewById(R.id.oucback).setOnClickListener(this);
		tv_nikeName=(TextView)rootView.findViewById(R.id.uc_nikename);
		lv=(ListView)rootView.findViewById(R.id.oucflist);
		lv.setFooterDividersEnabled(false);
		// Added before initData calls setAdapter; older Android versions require headers to be
		// added before the adapter is set.
		lv.addHeaderView(headerview);

		mPtrFrameLayout=(PtrFrameLayout)rootView.findViewById(R.id.material_style_ptr_frame);
		// header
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
				// A refresh restarts paging, so the page is reset before the request is built.
				pageIndex=0;
				loadData(1);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Refresh is allowed only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv, header);
			}
		});

		loadMoreListViewContainer=(LoadMoreListViewContainer)rootView.findViewById(R.id.load_more_list_view_container);
		loadMoreListViewContainer.useDefaultFooter();
		loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// Incremented first so the URL requests the next page; loadData undoes this if the
				// request cannot be made or fails.
				pageIndex++;
				loadData(2);
			}
		});

		nodataTip=(TextView)rootView.findViewById(R.id.nodatatip);

		headicon=(CircleImageView) headerview.findViewById(R.id.headicon);

		attention=(Button)headerview.findViewById(R.id.uc_btnattention);
		attention.setOnClickListener(this);
		tv_num=(TextView)headerview.findViewById(R.id.netnum);

		tv_concernnum=(TextView)headerview.findViewById(R.id.concernnum);
		tv_fansnum=(TextView)headerview.findViewById(R.id.fansnum);
		tv_concernnum.setOnClickListener(this);
		tv_fansnum.setOnClickListener(this);

		note=(LinearLayout)headerview.findViewById(R.id.notelayout);
		collection=(LinearLayout)headerview.findViewById(R.id.collectionlayout);
		read=(LinearLayout)headerview.findViewById(R.id.readlayout);
		booklist=(LinearLayout)headerview.findViewById(R.id.booklistlayout);
		note.setOnClickListener(this);
		collection.setOnClickListener(this);
		read.setOnClickListener(this);
		booklist.setOnClickListener(this);

		tv_note=(TextView)headerview.findViewById(R.id.notenum);
		tv_collection=(TextView)headerview.findViewById(R.id.collectionum);
		tv_read=(TextView)headerview.findViewById(R.id.readnum);
		tv_booklist=(TextView)headerview.findViewById(R.id.booklistnum);
	}

	/**
	 * Values for loadData's flag parameter; each one selects its own progress indicator and its
	 * own way of merging results.
	 */
	private final static int LOAD_INIT=0;

	private final static int LOAD_PULL=1;

	private final static int LOAD_MORE=2;

	/**
	 * 0 default 1 下拉刷新 2加载更多
	 * @param flag
	 */
	private void loadData(final int flag){

		// When offline no request is sent, and the state started by the caller is unwound: the
		// refresh spinner stops, or the page incremented by onLoadMore is rolled back and the
		// footer offers a retry. The initial load only shows the toast.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			if(flag==LOAD_PULL){
				mPtrFrameLayout.refreshComplete();
			}else if(flag==LOAD_MORE){
				pageIndex--;
				loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
			}
			return;
		}

		String orderUrl="";
		// mainName carries the viewer's account only when someone is logged in; otherwise the URL
		// carries just the profile name and page.
		if(UserManager.isLogin()){
			orderUrl=com.f.newfreader.utils.Urls.host + "friendInfoAndState.do?loginName="+loginName+"&pageIndex="+pageIndex+"&mainName="+UserManager.currentUserInfo.getUserAccount();
		}else{
			orderUrl=com.f.newfreader.utils.Urls.host + "friendInfoAndState.do?loginName="+loginName+"&pageIndex="+pageIndex;
		}
		HttpUtils http = new HttpUtils();
		// Cache expiry 0 stops xUtils from serving a cached GET, so every page and refresh reaches
		// the server.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, orderUrl,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						// The progress dialog is used only for the first load; pull and load-more
						// have their own indicators.
						if(flag==LOAD_INIT){
							showProgress("加载中...");
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Parsing runs for every flag, so the header is also rewritten on each
						// refresh and each extra page.
						parserOtherInfo(responseInfo.result);
						switch (flag) {
							case LOAD_INIT:
								list.clear();
								if(oui.getComments()!=null && oui.getComments().size()>0){
									nodataTip.setVisibility(View.GONE);
									list.addAll(oui.getComments());
								}else{
									nodataTip.setText("暂无数据");
									nodataTip.setVisibility(View.VISIBLE);
								}
								closeProgress();
								bookCAdapter.notifyDataSetChanged();
								break;
							case LOAD_PULL:
								list.clear();
								if(oui.getComments()!=null && oui.getComments().size()>0){
									nodataTip.setVisibility(View.GONE);
									list.addAll(oui.getComments());
								}else{
									nodataTip.setText("暂无数据");
									nodataTip.setVisibility(View.VISIBLE);
								}
								// After a refresh restarts at page 0, the footer left over from an
								// earlier load-more is hidden.
								if(loadMoreListViewContainer.getFooterView()!=null) {
									loadMoreListViewContainer.getFooterView().setVisibility(View.GONE);
								}
								mPtrFrameLayout.refreshComplete();
								bookCAdapter.notifyDataSetChanged();
								break;
							case LOAD_MORE:
								if(oui.getComments()!=null && oui.getComments().size()!=0){
									list.addAll(oui.getComments());
									bookCAdapter.notifyDataSetChanged();
								}
								// A full page is 20 comments: a page of 20 leaves hasMore true,
								// while 7, 0 or null ends paging. The first argument to
								// loadMoreFinish says the result is not empty.
								if(oui.getComments()== null || oui.getComments().size() < 20) {
									loadMoreListViewContainer.loadMoreFinish(false, false);
								}else{
									loadMoreListViewContainer.loadMoreFinish(false, true);
								}
								break;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Mirrors the offline branch: it closes the dialog opened in onStart,
						// stops the refresh, or rolls the page back for a retry.
						switch (flag) {
							case LOAD_INIT:
								closeProgress();
								break;
							case LOAD_PULL:
								mPtrFrameLayout.refreshComplete();
								break;
							case LOAD_MORE:
								pageIndex--;
								loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
								break;
						}
					}
				});
	}

	/**
	 * Replaces oui with the parsed response and redraws the header from it.
	 */
	protected void parserOtherInfo(String result) {
		oui=JsonParser.parserOtherUserInfo(result);
		setCurrentUserData();
	}

	private void setCurrentUserData() {
		bitmapUtils.display(headicon, oui.getAvatar());
		// TextUtils.isEmpty is true for null or "", so the account name is shown whenever the
		// nickname is missing.
		if(!TextUtils.isEmpty(oui.getUserNick())){
			tv_nikeName.setText(oui.getUserNick());
		}
		else {
			tv_nikeName.setText(oui.getUserName());
		}
		tv_num.setText("网号："+oui.getUserId());
		tv_concernnum.setText(oui.getAttention());
		tv_fansnum.setText(oui.getFans());

		tv_note.setText(oui.getNote());
		tv_collection.setText(oui.getCollect());
		tv_read.setText(oui.getExperience());
		tv_booklist.setText(oui.getBookNum());
		// The button label follows the server's follow state for the viewer.
		if(oui.isAttention()){
			attention.setText("已关注");
		}else{
			attention.setText("+ 关注");
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.oucback:
				// Stored other-user info is cleared before leaving, as onDestroyView also does.
				OtherUserManager.clearinfo(getActivity());
				kf.onBackPressed();
				break;
			case R.id.uc_btnattention:
				toggleFoucus();
				break;
			case R.id.concernnum:
				Intent foucusintent=new Intent(getActivity(),KindsFragmentActivity.class);
				foucusintent.putExtra("fgname", "UserFoucusFragment");
				foucusintent.putExtra(MIS_OTHER, true);
				// The following and fans screens get the name under "loginname", while collection
				// and experience use "loginName"; each receiver must read the matching key.
				foucusintent.putExtra("loginname", loginName);
				startActivity(foucusintent);
				break;
			case R.id.fansnum:
				Intent fansintent=new Intent(getActivity(),KindsFragmentActivity.class);
				fansintent.putExtra("fgname", "UserFansFragment");
				fansintent.putExtra(MIS_OTHER, true);
				fansintent.putExtra("loginname", loginName);
				startActivity(fansintent);
				break;
			case R.id.collectionlayout:
				Intent collectionintent=new Intent(getActivity(),KindsFragmentActivity.class);
				collectionintent.putExtra("fgname", "CollectionFragment");
				collectionintent.putExtra(MIS_OTHER, true);
				collectionintent.putExtra("loginName", loginName);
				collectionintent.putExtra(SEX_OTHER, oui.getGender());
				startActivity(collectionintent);
				break;
			case R.id.readlayout:
				Intent readintent=new Intent(getActivity(),KindsFragmentActivity.class);
				readintent.putExtra("fgname", "ExperienceFragment");
				readintent.putExtra("isSelf", false);
				readintent.putExtra("loginName", loginName);
				readintent.putExtra("hurl", oui.getAvatar());
				readintent.putExtra(SEX_OTHER, oui.getGender());
				startActivity(readintent);
				break;
			case R.id.booklistlayout:
				// The book list needs a logged-in viewer and receives the profile name through
				// OtherUserManager rather than an intent extra.
				if(UserManager.isLogin()){
					OtherUserManager.setOtherUserName(getActivity(), loginName);
					Intent intent=new Intent(getActivity(),KindsFragmentActivity.class);
					intent.putExtra("fgname", "UserBookListFragment");
					intent.putExtra(MIS_OTHER, true);
					intent.putExtra(SEX_OTHER, oui.getGender());
					startActivity(intent);
				}else{
					Util.showToast(getActivity(), "亲，您没有登录哦！");
				}
				break;
		}
	}

	/**
	 * Sends one modifyrelation.do request with the viewer as clickUser and this profile as
	 * mainUser. The reply message then decides the label and how the viewer's own attention count
	 * changes.
	 */
	private void toggleFoucus() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if(!UserManager.isLogin()){
			Util.showToast(getActivity(), "暂未登录 无法关注");
			return;
		}
		String focusUrl=com.f.newfreader.utils.Urls.host + "modifyrelation.do?&clickUser="+UserManager.currentUserInfo.getUserAccount()+"&mainUser="+loginName;
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, focusUrl,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject job=(JSONObject)JsonParser.checkError(responseInfo.result);
							String msg=null;
							if(job!=null&&job.has("msg")){
								msg=job.getString("msg");
								Util.showToast(getActivity(), msg);
							}
							// The viewer's stored attention count must be a numeric string; a
							// NumberFormatException here is not handled by the JSONException
							// catch.
							int index=Integer.parseInt(UserManager.currentUserInfo.getAttention());
							// Only the exact reply "关注成功" counts as a follow, for example "5"
							// becomes "6". Any other reply, including a missing msg, is treated as
							// an unfollow and "5" becomes "4".
							if ("关注成功".equals(msg)) {
								attention.setText("已关注");
								UserManager.currentUserInfo.setAttention(String.valueOf(index+1));
							}else{
								attention.setText("+关注");
								UserManager.currentUserInfo.setAttention(String.valueOf(index-1));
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

	@Override
	public void onDestroyView() {
		// Cancels a follow request that is still running, so its callback does not update views
		// after they are released.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		rootView = null;
		headerview=null;
		// Reset so a recreated view starts again from the first page.
		pageIndex=0;
		OtherUserManager.clearinfo(getActivity());
		super.onDestroyView();
	}
}
