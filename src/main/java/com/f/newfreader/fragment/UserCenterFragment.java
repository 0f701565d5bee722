/*
 * Shows the user-center screen: a list whose header holds the signed-in user's avatar, counts and
 * entry links, with that user's activity list below, paged by pull-to-refresh and load-more. The
 * root view is built once (initUI wires the header, pull handler and footer, then initData sets
 * the adapter and asks for page 0) and is reused on later onCreateView calls. loadData takes a
 * flag (0 first load, 1 pull refresh, 2 next page), and all three share pageIndex and list.
 * Results from the login, settings and user-data screens come back through onActivityResult, and
 * onResume refreshes the header from UserManager.currentUserInfo.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.adapter.BookCommentAdapter;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.CircleImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.db.RMReadingManager;

@SuppressWarnings("deprecation")
public class UserCenterFragment extends FragmentBase implements View.OnClickListener {
	/**
	 * Extra key under which every intent sent to KindsFragmentActivity carries the name of the
	 * fragment it should host.
	 */
	public static final String FRAGMENTTAG = "fgname";
	/**
	 * Request codes matched in onActivityResult; they must stay distinct so the login, settings
	 * and user-data results can be told apart.
	 */
	final public int REQUEST_LOGIN = 108;
	final public int REQUEST_SETTING = 109;
	final public int REQUEST_UD = 110;
	private View rootView,headerview;
	private MainActivity ma;
	private ListView lv;
	private CircleImageView headicon;
	private ImageButton messagebtn, settingbtn;
	private Button loginbtn;
	private RelativeLayout fanslayout;
	private TextView tv_concernnum, tv_fansnum, tv_nikeName, tv_note,
			tv_collection, tv_read, tv_booklist,tv_unloginTip;

	private LinearLayout note, collection, read, booklist;

	private BookCommentAdapter bookCAdapter;
	/**
	 * Handed to the adapter in initData and afterwards only cleared or appended to, never
	 * reassigned, so notifyDataSetChanged sees every change.
	 */
	private List<CommentEntity> list = new ArrayList<CommentEntity>();
	private PtrFrameLayout mPtrFrameLayout;
	private LoadMoreListViewContainer loadMoreListViewContainer;
	
	/**
	 * Zero-based page sent to the server. Load-more raises it before the request and a failure
	 * lowers it again, so a retry asks for the same page: after page 0, scrolling sets 1, a
	 * failure resets 0, and the retry sets 1 again.
	 */
	private int pageIndex = 0;
	private LoadMoreDefaultFooterView footerView;
	private BitmapUtils bitmapUtils;
	protected RMReadingManager dbManager;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Casts the host, so this fragment only works inside MainActivity; any other host throws
		// ClassCastException here.
		ma = (MainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Builds the views only once; later calls reuse them. The cached root is detached from its
		// old parent because a view with a parent cannot be added to another one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.ucfragment, container, false);
			headerview=inflater.inflate(R.layout.ucfragment_header, null);
			initUI();
			initData();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ma.setFBackListener(null);
	}

	private void initData() {
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		bookCAdapter=new BookCommentAdapter(getActivity(), list,true);
		lv.setAdapter(bookCAdapter);
		dbManager = new RMReadingManager(getActivity(), null, null);
		// When logged out no page is requested and the load-more footer is taken off the list.
		if(UserManager.isLogin()){
			loadData(0);
		}else{
			lv.removeFooterView(footerView);
		}
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the profile each time the screen returns, so counts changed on other screens,
		// including the locally stored note count, show up here.
		if(UserManager.isLogin()){
		   setCurrentUserData();
		}
	}  
    
	private void loadData(final int flag) {
		// Offline: end whichever indicator this flag started; for load-more, undo the page
		// increment and leave a tappable retry message.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			if (flag == 1) {
				mPtrFrameLayout.refreshComplete();
			} else if (flag == 2) {
				pageIndex -= 1;
				loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
			}
		} else {
			String url = com.f.newfreader.utils.Urls.host + "useractivitylist.do?loginName="
					+ UserManager.currentUserInfo.getUserAccount()
					+ "&list_type=1&pageIndex=" + pageIndex;
			HttpUtils http = new HttpUtils();
			// Expiry 0 keeps xUtils from answering with a cached response, so each refresh or page
			// reaches the server.
			http.configCurrentHttpCacheExpiry(0);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onStart() {
					super.onStart();
					// Only the first load shows a progress dialog; refresh and load-more have
					// their own indicators.
					if(flag==0){
						showProgress("加载中...");
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					List<CommentEntity> pageList = JsonParser
							.parserUserComment(responseInfo.result);
					switch (flag) {
					case 0:
						// Flags 0 and 1 replace the whole list; an empty page turns the logged-out
						// tip into a no-data message instead.
						list.clear();
						if(pageList.size()>0){
							tv_unloginTip.setVisibility(View.GONE);
							list.addAll(pageList);
						}else{
							tv_unloginTip.setText("暂无数据");
							tv_unloginTip.setVisibility(View.VISIBLE);
						}
						closeProgress();
						bookCAdapter.notifyDataSetChanged();
						break;
					case 1:
						list.clear();
						if(pageList.size()>0){
							tv_unloginTip.setVisibility(View.GONE);
							list.addAll(pageList);
							footerView.setVisibility(View.GONE);
						}else{
							tv_unloginTip.setText("暂无数据");
							tv_unloginTip.setVisibility(View.VISIBLE);
						}
						mPtrFrameLayout.refreshComplete();
						bookCAdapter.notifyDataSetChanged();
						break;

					case 2:
						if (pageList.size() != 0) {
							list.addAll(pageList);
							bookCAdapter.notifyDataSetChanged();
						}

						// Treats 20 as the page size: a shorter page means no more data. With 20
						// items hasMore is true; with 7 it is false. A final page of exactly 20
						// costs one more request that returns nothing.
						if (pageList.size() < 20) {
							loadMoreListViewContainer
									.loadMoreFinish(false, false);

						} else {
							loadMoreListViewContainer
									.loadMoreFinish(false, true);
						}
						break;

					default:
						break;
					}
					
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					switch (flag) {
					case 0:
						closeProgress();
						break;
					case 1:
						mPtrFrameLayout.refreshComplete();
						break;

					case 2:
						// Load-more failures leave the footer tappable with a retry message
						// instead of ending paging; the retry asks the same page again.
						pageIndex -= 1;
						loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
						break;
					default:
						break;
					}
					// Shown after the per-flag cleanup, for every flag.
					Util.showToast(getActivity(), "数据加载错误");

				}
			});
		}

	}

	private void initUI() {
		fanslayout = (RelativeLayout) headerview.findViewById(R.id.ucg_f);
		loginbtn = (Button) headerview.findViewById(R.id.uc_login);
		loginbtn.setOnClickListener(this);
		headicon=(CircleImageView) headerview.findViewById(R.id.headicon);

		tv_concernnum = (TextView) headerview.findViewById(R.id.concernnum);
		tv_fansnum = (TextView) headerview.findViewById(R.id.fansnum);
		tv_concernnum.setOnClickListener(this);
		tv_fansnum.setOnClickListener(this);
		tv_note = (TextView) headerview.findViewById(R.id.notenum);
		tv_collection = (TextView) headerview.findViewById(R.id.collectionum);
		tv_read = (TextView) headerview.findViewById(R.id.readnum);
		tv_booklist = (TextView) headerview.findViewById(R.id.booklistnum);

		note = (LinearLayout) headerview.findViewById(R.id.notelayout);
		collection = (LinearLayout) headerview
				.findViewById(R.id.collectionlayout);
		read = (LinearLayout) headerview.findViewById(R.id.readlayout);
		booklist = (LinearLayout) headerview.findViewById(R.id.booklistlayout);
		note.setOnClickListener(this);
		collection.setOnClickListener(this);
		read.setOnClickListener(this);
		booklist.setOnClickListener(this);

		tv_nikeName = (TextView) rootView.findViewById(R.id.uc_nikename);

		messagebtn = (ImageButton) rootView.findViewById(R.id.ucmessage);
		settingbtn = (ImageButton) rootView.findViewById(R.id.ucsetting);
		headicon.setOnClickListener(this);
		messagebtn.setOnClickListener(this);
		settingbtn.setOnClickListener(this);

		lv = (ListView) rootView.findViewById(R.id.ucflist);
		lv.setFooterDividersEnabled(false); 
		// The header is added here, before initData calls setAdapter, because older ListView
		// versions reject addHeaderView after an adapter is set.
		lv.addHeaderView(headerview);
		tv_unloginTip=(TextView) rootView.findViewById(R.id.unlogtip);

		// header部分pull刷新
		mPtrFrameLayout = (PtrFrameLayout) rootView
				.findViewById(R.id.material_style_ptr_frame);
		// Material-style spinner used as the pull-to-refresh header; it is also registered as a UI
		// handler so it animates with the pull.
		final MaterialHeader header = new MaterialHeader(getActivity());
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
				// Logged out there is nothing to fetch, so the refresh is closed at once instead
				// of leaving the spinner running.
				if(UserManager.isLogin()){	
				pageIndex = 0;
				loadData(1);
				}else{
					mPtrFrameLayout.refreshComplete();
				}

			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Checks lv itself rather than the content view passed in, so a pull starts only
				// when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv,
						header);
			}
		});

		loadMoreListViewContainer = (LoadMoreListViewContainer) rootView
				.findViewById(R.id.load_more_list_view_container);
		footerView = new LoadMoreDefaultFooterView(getActivity());
		// Kept hidden until a load-more is actually running.
		footerView.setVisibility(View.GONE);
       
		loadMoreListViewContainer.setLoadMoreView(footerView);
		loadMoreListViewContainer.setLoadMoreUIHandler(footerView);
		loadMoreListViewContainer
				.setLoadMoreHandler(new LoadMoreHandler() {

					@Override
					public void onLoadMore(LoadMoreContainer loadMoreContainer) {         
						// Incremented first because loadData reads pageIndex into the URL.
						pageIndex+=1;
						 loadData(2);
					}
				});
		// Runs last, since it touches views looked up above.
		toggleLogin();

	}
	
    /***
     * 切换登录后的显示
     */
	private void toggleLogin(){
		// Logged out, the fans area is INVISIBLE (keeping its space) while the settings button is
		// GONE.
		if(UserManager.isLogin()){
			fanslayout.setVisibility(View.VISIBLE);
			loginbtn.setVisibility(View.GONE);
			settingbtn.setVisibility(View.VISIBLE);
			tv_unloginTip.setVisibility(View.GONE);
		}else{
			fanslayout.setVisibility(View.INVISIBLE);
			loginbtn.setVisibility(View.VISIBLE);
			settingbtn.setVisibility(View.GONE);
			tv_unloginTip.setText("暂未登录");
			tv_unloginTip.setVisibility(View.VISIBLE);
		}
			
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Login, settings and the avatar open for a result so the header and list can be rebuilt
		// when they return; focus, fans and messages use plain startActivity.
		case R.id.uc_login:
			Intent logintent = new Intent(getActivity(),
					KindsFragmentActivity.class);
			logintent.putExtra(FRAGMENTTAG, "LoginFragment");
			startActivityForResult(logintent, REQUEST_LOGIN);
			break;
		case R.id.headicon:
			if (UserManager.isLogin()) {
				Intent udintent = new Intent(getActivity(),
						KindsFragmentActivity.class);
				udintent.putExtra(FRAGMENTTAG, "UserDataFragment");
				startActivityForResult(udintent, REQUEST_UD);
			} else {
				Util.showToast(getActivity(), "亲，您没有登录哦！");
			}

			break;
		case R.id.concernnum:
			Intent foucusintent = new Intent(getActivity(),
					KindsFragmentActivity.class);
			foucusintent.putExtra(FRAGMENTTAG, "UserFoucusFragment");
			startActivity(foucusintent);
			break;
		case R.id.fansnum:
			Intent fansintent = new Intent(getActivity(),
					KindsFragmentActivity.class);
			fansintent.putExtra(FRAGMENTTAG, "UserFansFragment");
			startActivity(fansintent);
			break;
		case R.id.notelayout:
			if (UserManager.isLogin()) {
				Intent collectionintent = new Intent(getActivity(),
						KindsFragmentActivity.class);
				collectionintent
						.putExtra(FRAGMENTTAG, "UserNoteFragment");
				startActivity(collectionintent);
			} else {
				Util.showToast(getActivity(), "亲，您没有登录哦！");
			}

			break;
		case R.id.collectionlayout:
			if (UserManager.isLogin()) {
				Intent collectionintent = new Intent(getActivity(),
						KindsFragmentActivity.class);
				collectionintent
						.putExtra(FRAGMENTTAG, "CollectionFragment");
				startActivity(collectionintent);
			} else {
				Util.showToast(getActivity(), "亲，您没有登录哦！");
			}

			break;
		case R.id.readlayout:
			if (UserManager.isLogin()) {
				Intent intentr = new Intent(getActivity(),
						KindsFragmentActivity.class);
				intentr.putExtra(FRAGMENTTAG, "ExperienceFragment");
				// Tells the hosted fragment to show the current user's own reading records.
				intentr.putExtra("isSelf",true);
				startActivity(intentr);
			} else {
				Util.showToast(getActivity(), "亲，您没有登录哦！");
			}

			break;
		case R.id.booklistlayout:
			if (UserManager.isLogin()) {
				Intent collectionintent = new Intent(getActivity(),
						KindsFragmentActivity.class);
				collectionintent.putExtra(FRAGMENTTAG, "UserBookListFragment");
				startActivity(collectionintent);
			} else {
				Util.showToast(getActivity(), "亲，您没有登录哦！");
			}

			break;
		case R.id.ucmessage:
			Intent messintent = new Intent(getActivity(),
					KindsFragmentActivity.class);
			messintent.putExtra(FRAGMENTTAG, "UserMessageFragment");
			startActivity(messintent);
			break;
		case R.id.ucsetting:
			intent = new Intent(getActivity(), KindsFragmentActivity.class);
			intent.putExtra(FRAGMENTTAG, "UserSettingFragment");
			startActivityForResult(intent, REQUEST_SETTING);
			break;

		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed screens change nothing. Settings and login are handled alike because
		// either can change who is logged in.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_SETTING:
			case REQUEST_LOGIN:
				bindingData();
				toggleLogin();
				break;
			case REQUEST_UD:
				// After the user-data screen, only the avatar is redrawn from currentUserInfo and
				// the list rows are repainted.
				bitmapUtils.display(headicon, UserManager.currentUserInfo.getIconUrl());
				bookCAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	
	/***
	 * 绑定数据
	 */
	private void bindingData(){
		// Header first, then the list: logged out gets the default head image and an empty list,
		// while logged in restarts paging at 0 with the progress dialog.
		setCurrentUserData();
		if(!UserManager.isLogin()){
			headicon.setImageResource(R.drawable.head);
			list.clear();
			bookCAdapter.notifyDataSetChanged();
		}else{
			pageIndex=0;
			loadData(0);
		}
		footerView.setVisibility(View.GONE);
	}
    
	/**
	 * 加载用户信息
	 */
	private void setCurrentUserData(){
		bitmapUtils.display(headicon, UserManager.currentUserInfo.getIconUrl());
		String name = UserManager.currentUserInfo.getUserNick();
		String accout=UserManager.currentUserInfo.getUserAccount();
		// Falls back to the account name when the nickname is null or empty.
		if (!TextUtils.isEmpty(name)) {
			tv_nikeName.setText(name);
		} else {
			tv_nikeName.setText(accout);
		}
		
		tv_concernnum.setText(UserManager.currentUserInfo.getAttention());
		tv_fansnum.setText(UserManager.currentUserInfo.getFans());
		// The note count comes from the local database, not from currentUserInfo like the other
		// counts.
		int noteCount=getNoteSize();
		tv_note.setText(String.valueOf(noteCount));
		tv_collection.setText(UserManager.currentUserInfo.getCollect());
		tv_read.setText(UserManager.currentUserInfo.getReadNum());
		tv_booklist.setText(UserManager.currentUserInfo.getBookNum());
	}
    
	private int getNoteSize() {
		int noteCount = 0;
		if (dbManager != null) {
			try {
				// The subquery keeps, for each book_key, the note with the latest create_time, so
				// the size counts books with notes rather than notes: three notes on one book and
				// one on another give 2. Any query error is swallowed and leaves the count at 0.
				noteCount = dbManager.queryLoginNotes(
						"select * from tb_book_notes a where create_time=(select max(create_time) from tb_book_notes where book_key=a.book_key) and loginName=?",
						UserManager.getAccount(getActivity())).size();
			} catch (Exception e) {
			}
		}
		return noteCount;
	}
}
