/*
 * Shows one crowdfunding entry, picked by cid, as a header with status, progress, counters and
 * cover image above a paged list of comments. When the network is available, creating the view
 * starts the detail request and the first comment page. The detail reply fills the header through
 * setData and builds a ShelfBook. Scrolling to the end of the list asks for later pages. Praise,
 * share and comment actions raise local counters that setData seeds, so totals are only right once
 * the detail has arrived. A finished share is noticed in onResume through ShareListener's shared
 * result flag, and the try-read button asks the server for the book and then stores it locally
 * through insertBook.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.adapter.AllChipCommentAdapter;
import com.f.newfreader.entities.AllChipDetailModel;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.entities.RelationTable;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.FileSystem;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.SaveResourceImgToSDCardUtil;
import com.f.newfreader.utils.ShareListener;
import com.f.newfreader.utils.ShareUtil;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 众筹详情界面Fragment
 *
 */
public class AllTheChipsDetailFragment extends FragmentBase implements
		View.OnClickListener,AllChipCommentFragment.AddAllChipCommentDelegate{

	private View rootView;
	/**
	 * Inflated on its own and added as the ListView header, so the summary widgets scroll together
	 * with the comments.
	 */
	private View headerView;

	private Context mContext;
	private ImageButton mBack;
	private ListView mListView;
	private LoadMoreListViewContainer loadMoreListViewContainer;
	
	private TextView mTip;
	private TextView mTitle;
	private TextView mSign;
	
	private SeekBar mSeekBar;
	private TextView mProgress;
	private TextView mAction;
	private TextView mDays;
	private TextView mPraise;
	private TextView mShare;
	private TextView mComment;
	private ImageView mImage;
	private TextView tip;
	private Button mTryBtn;
	
	/**
	 * Backing list shared with mAdapter and changed in place (clear, addAll, add at 0) before
	 * notifyDataSetChanged, so it must stay the same instance.
	 */
	private List<CommentEntity> list = new ArrayList<CommentEntity>();
	private AllChipCommentAdapter mAdapter;
	/**
	 * Zero-based page number sent in the comment URL. It is raised before each load-more and
	 * lowered again when that load fails, so a retry asks for the same page.
	 */
	private int pageIndex = 0;
	
	private String cid;
	private BitmapUtils bitmapUtils;

	/**
	 * These four counters are seeded from the model in setData and then raised locally after each
	 * successful action. actionCount grows for praise, share and comment alike; for example,
	 * UserReal "12" followed by one successful praise shows "13人".
	 */
	private int praiseCount = 0;
	private int shareCount = 0;
	private int commentCount = 0;
	private int actionCount = 0;
	
	private DbUtils db;
	/**
	 * Stays null until the detail request succeeds; the share action does nothing while it is
	 * null.
	 */
	private AllChipDetailModel model;
	
	/**
	 * Holds only the try-read request, so onDestroyView can cancel it if it is still running.
	 */
	private HttpHandler<String> handler;
	
	/**
	 * Built by setShelfModel from the detail reply; while it is null, addTryBook sends nothing.
	 */
	private ShelfBook book;
	/**
	 * When set, it is refreshed on back before the fragment is left.
	 */
	private BookdetailFragment.RefreshShelfBook rsf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// The arguments bundle wins when present; otherwise cid is read from the hosting
		// activity's intent, so the fragment works both nested and as an activity's content.
		if (getArguments() != null) {
			cid= getArguments().getString("cid");
		} else {
			cid= getActivity().getIntent().getStringExtra("cid");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.allchip_detail_fragment, container, false);
		// Inflated with no parent because it becomes a list header rather than a child of the
		// container.
		headerView  = inflater.inflate(R.layout.allchips_details_header, null);
		// initUI must run first: initData sets the adapter on the ListView that initUI looks up.
		initUI();
		initData();
		return rootView;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// bitmapUtils has to exist before the detail callback reaches setData, which displays the
		// cover with it.
		db = DbUtils.create(getActivity());
		bitmapUtils=BitmapHelp.getBitmapUtils(getActivity());
		mAdapter=new AllChipCommentAdapter(mContext, list);
		mListView.setAdapter(mAdapter);

		netDetail();
		netComment(0);
	}
	@Override
	public void onResume() {
		super.onResume();
		// A result of 1 marks a share that finished outside this screen, so it is reported to the
		// server now. netShare sets the flag back to 0 on success so the same share is not counted
		// twice.
		if(ShareListener.getResult()==1){
			netShare();
		}
	}

	/**
	 * 初始化组件
	 */
	private void initUI() {
		mBack = (ImageButton) rootView.findViewById(R.id.back);
		mListView = (ListView) rootView.findViewById(R.id.commentlist);
		mListView.setFooterDividersEnabled(false);
		loadMoreListViewContainer=(LoadMoreListViewContainer)rootView.findViewById(R.id.load_more_list_view_container);
		// The header is added before initData calls setAdapter; older Android versions require a
		// header to be added before the adapter.
		mListView.addHeaderView(headerView);
		
		mSeekBar = (SeekBar) headerView.findViewById(R.id.all_progress_seekbar);
		// Disabled so the bar only shows progress and cannot be dragged.
		mSeekBar.setEnabled(false);
		mImage = (ImageView) headerView.findViewById(R.id.all_image);
		mTip = (TextView) headerView.findViewById(R.id.all_tip);
		mTitle = (TextView) headerView.findViewById(R.id.all_title);
		mSign = (TextView) headerView.findViewById(R.id.all_sign);
		mProgress = (TextView) headerView.findViewById(R.id.all_progress);
		mAction = (TextView) headerView.findViewById(R.id.all_action);
		mDays = (TextView) headerView.findViewById(R.id.all_days);
		mPraise = (TextView) headerView.findViewById(R.id.all_praise);
		mShare = (TextView) headerView.findViewById(R.id.all_share);
		mComment = (TextView) headerView.findViewById(R.id.all_comment);
		tip = (TextView) rootView.findViewById(R.id.nodatatip);
		mTryBtn=(Button)headerView.findViewById(R.id.all_try_read);

		mBack.setOnClickListener(this);
		mComment.setOnClickListener(this);
		mShare.setOnClickListener(this);
		mPraise.setOnClickListener(this);
		mTryBtn.setOnClickListener(this);
		
		loadMoreListViewContainer.useDefaultFooter();
		// Each load-more request moves to the next page and calls netComment with flag 1, which
		// appends instead of replacing.
		loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				pageIndex++;
				netComment(1);
			}
		});
	}
	
	/**
	 * 更新界面
	 */
	private void setData() {
		// Status codes "1" to "4" map to labels. An empty or unknown code leaves tipText null,
		// which clears the tip text.
		String tipText = null;
		if(!TextUtils.isEmpty(model.getStatus())){
			String tip = model.getStatus();
			if(tip.equals("1"))
				tipText="众筹中";
			else if(tip.equals("2"))
				tipText="已成功";
			else if(tip.equals("3"))
				tipText="已失败";
			else if(tip.equals("4"))
				tipText="已结束";
		}
		mTip.setText(tipText);
		mTitle.setText(model.getTitle());
		mSign.setText(model.getContentDes());
		// Progress is 100 * UserReal / Users as a float. For example, Users "200" and UserReal
		// "50" give 25.0, shown as "25.0%", and the seek bar gets 25 after truncation. If either
		// value is empty, progress stays 0.
		float pro = 0;
		if(!TextUtils.isEmpty(model.getUsers())&&!TextUtils.isEmpty(model.getUserReal()))
		{
			float total = Integer.parseInt(model.getUsers().trim());
			float cur = Integer.parseInt(model.getUserReal().trim());
			pro = 100 * cur / total;
		}
		mProgress.setText(String.valueOf(pro)+"%");
		mSeekBar.setProgress((int)pro);
		// Shows the raw UserReal string, while actionCount is parsed only when that string is not
		// empty.
		mAction.setText(model.getUserReal()+"人");
		if(!TextUtils.isEmpty(model.getUserReal())){
			actionCount = Integer.parseInt(model.getUserReal().trim());
		}
		if(!TextUtils.isEmpty(model.getEndTime())){
			// If the end time cannot be parsed, the trace is printed and the days text is left as
			// it was.
			try {
				mDays.setText(String.valueOf(Util.getBetweenDay(model.getEndTime()))+"天");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		mComment.setText("评论("+model.getCommentCount()+")");	
		if(!TextUtils.isEmpty(model.getCommentCount())){
			commentCount =Integer.parseInt(model.getCommentCount().trim());
		}
		mPraise.setText("点赞("+model.getOkCount()+")");
		if(!TextUtils.isEmpty(model.getOkCount())){
			praiseCount =Integer.parseInt(model.getOkCount().trim());
		}
		mShare.setText("分享("+model.getShareCount()+")");
		if(!TextUtils.isEmpty(model.getShareCount())){
			shareCount = Integer.parseInt(model.getShareCount().trim());
		}
		if(!TextUtils.isEmpty(model.getPicLink())){
			bitmapUtils.display(mImage, model.getPicLink());
		}
		// Called last so the ShelfBook reflects the model that was just shown.
		setShelfModel();
	}
	
	/**
	 * 构造BOOK
	 */
	private void setShelfModel() {
		book = new ShelfBook();
		book.setBookId(model.getReleaselibID());
		book.setBookAuthor(model.getBookAuthor());
		book.setBookContent(model.getBookContent());
		book.setBookCoverPath(model.getBookCoverPath());
		book.setBookFileType(model.getBookFileType());
		book.setDownloadPath(model.getBookDownLoadPath());
		book.setBookName(model.getBookName());
		book.setLocal(false);
		// The local file path is built from the book id and the extension of the download path.
		book.setBookLocalPath(FileSystem.sharedInstance().getUserBookDownloadPath(model.getReleaselibID(),Util.getExt(book.getDownloadPath())));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// On back, rsf is refreshed first. Then the nested back stack is popped when there is
			// a parent fragment; otherwise the activity stack is popped, or the activity finishes
			// when that stack is empty.
			if(rsf!=null)
				rsf.refresh();
			if(getParentFragment()!=null){
				getParentFragment().getChildFragmentManager().popBackStack();
			}
			else{
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				if(fragmentManager.getBackStackEntryCount()>0){
					fragmentManager.popBackStack();
				}
				else{
					getActivity().finish();
				}
			}
			break;
		case R.id.all_try_read:
			addTryBook();
			break;
		case R.id.all_comment:
			if(!UserManager.isLogin()){
				Util.showToast(getActivity(), "暂未登录 无法评论");
				return;
			}
			// The comment editor opens only inside a BookStoreFragment. This fragment is
			// registered as its delegate so that upData receives the posted reply.
			if (getParentFragment() instanceof BookStoreFragment) {
				BookStoreFragment parentf = (BookStoreFragment) getParentFragment();
				AllChipCommentFragment bcf = new AllChipCommentFragment();
				bcf.setAddAllChipCommentDelegate(this);
				Bundle bundle = new Bundle();
				bundle.putString("cid", cid);
				bcf.setArguments(bundle);
				parentf.goFragment(bcf);
			}
			break;
		case R.id.all_praise:
			netPraise();
			break;
		case R.id.all_share:
			if(!UserManager.isLogin()){
				Util.showToast(getActivity(), "暂未登录 无法分享");
				return;
			}
			// Writes the bundled share image to a file and passes its path to the share sheet.
			String imagePath=SaveResourceImgToSDCardUtil.getInstance(getActivity()).saveBitmap(R.drawable.share_img, "icon.png");
			if(model!=null){
				String name;
				if(TextUtils.isEmpty(model.getTitle())){
					// "?" stands in for an empty title in the share text.
					name="?";
				}else{
					name=model.getTitle();
				}
				ShareUtil.showShare(getActivity(),
						ShareUtil.getShareContentForAllChipBean(name),
						imagePath, model.getShareUrl());
			}
		default:
			break;
		}
	}
	
	/** 网络加载点赞 */
	private void netPraise(){
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(mContext, "网络不可用");
			return;
		}
		String url = com.f.newfreader.utils.Urls.host + "addPointCrow.do?cid="
				+ cid +"&DeviceOS=android&loginName="+UserManager.currentUserInfo.getUserAccount();
		HttpUtils http = new HttpUtils();
		// An expiry of 0 makes each GET reach the server instead of reusing a cached reply; every
		// request here does the same.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("加载中...");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
					if(job!=null){
						String msg = job.getString("msg");
						Util.showToast(mContext, msg);
						// Counters move only when the reply message equals this exact success
						// text; any other message is just shown as a toast.
						if("众筹点赞成功".equals(msg)){
							praiseCount++;
							actionCount++;
							mPraise.setText("点赞("+praiseCount+")");
							mAction.setText(actionCount+"人");
						}
					}
					else{
						Util.showToast(mContext, JsonParser.errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				closeProgress();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				closeProgress();
				Util.showToast(mContext, "数据加载错误");
			}
		});
	}
	
	/** 网络获取评论 */
	private void netComment(final int flag){
		// flag 0 is the first load, which replaces the list and shows progress; flag 1 is
		// load-more, which appends. When offline during load-more, the page is rolled back and the
		// container is told about the error so it can retry.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(mContext, "网络不可用");
			if(flag==1){
				pageIndex--;
				loadMoreListViewContainer.loadMoreError(0, "网络错误");
			}
			return;
		}
		String url=com.f.newfreader.utils.Urls.host + "crowdfundReplyList.do?cid="+cid+"&pageIndex="+pageIndex;
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				if(flag==0){
					showProgress("加载中...");
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				List<CommentEntity> commentlist = JsonParser.parserAllChipCommtent(responseInfo.result);
				
				switch (flag) {
				case 0:
					list.clear();
					// An empty first page shows the no-data tip instead of the list.
					if(commentlist.size()==0){
						tip.setText("暂无数据");
						tip.setVisibility(View.VISIBLE);	
					}else{
						tip.setVisibility(View.GONE);
						list.addAll(commentlist);
					}
					mAdapter.notifyDataSetChanged();
					closeProgress();
					break;
				case 1:
					if(commentlist.size()>0){
						list.addAll(commentlist);
						mAdapter.notifyDataSetChanged();
					}
					// Pages are treated as holding 20 comments, so a shorter page is taken as the
					// last one; the second false tells the container there is nothing more to
					// load, which stops further onLoadMore calls. A full page ends this load and
					// leaves the next one open.
					if(commentlist.size()<20){
						loadMoreListViewContainer.loadMoreFinish(false, false);
					}else{
						loadMoreListViewContainer.loadMoreFinish(false, true);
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
					// Undoes the page increment from onLoadMore so the next attempt asks for the
					// failed page again.
					pageIndex--;
					loadMoreListViewContainer.loadMoreError(0, "网络错误");
				default:
					break;
				}
				Util.showToast(mContext, "数据加载错误");
			}
		});
	}
	
	/** 网络加载众筹详情*/
	private void netDetail(){
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(mContext, "网络不可用");
			return;
		}
		String url=com.f.newfreader.utils.Urls.host + "crowdfundingInfo.do?id="+cid;
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("加载中...");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The reply replaces the model and the header is redrawn from it; closeProgress
				// runs before setData.
				model = JsonParser.phraseAllChipDetail(responseInfo.result);
				closeProgress();
				setData();
			}

			@Override
			public void onFailure(HttpException error, String msg) {		
				closeProgress();
				Util.showToast(mContext, "数据加载错误");
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Cancels a try-read request that is still running, so its callback does not touch this
		// fragment after its views are gone.
		if(handler!=null&&!handler.isCancelled()){
			handler.cancel();
		}
		headerView = null;
		rootView = null;
		// Clears the shared share flag so a later screen's onResume does not report a share from
		// this one.
		ShareListener.setResult(0);
		super.onDestroyView();
	}

	@Override
	public void upData(CommentEntity reply) {
		if(reply!=null){
			commentCount++;
			actionCount++;
			mComment.setText("评论("+commentCount+")");
			mAction.setText(actionCount+"人");
			list.add(0, reply);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**网络请求分享计数*/
	private void netShare(){
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(mContext, "网络不可用");
			return;
		}
		String url=com.f.newfreader.utils.Urls.host + "addCrowdfundShare.do?cid="+cid+"&loginName="+UserManager.getAccount(getActivity())+"&DeviceOS=android";
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
					if(job!=null){
						String msg = job.getString("msg");
						Util.showToast(mContext, msg);
						if("分享成功".equals(msg)){
							shareCount++;
							actionCount++;
							mShare.setText("分享("+shareCount+")");
							mAction.setText(actionCount+"人");
							// The flag is cleared only after the success message, so a failed
							// report is sent again on the next onResume.
							ShareListener.setResult(0);
						}
					}
					else{
						Util.showToast(mContext, JsonParser.errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				closeProgress();
			}

			@Override
			public void onFailure(HttpException error, String msg) {		
				closeProgress();
				Util.showToast(mContext, "数据加载错误");
			}
		});
	}
	
	/**
	 * 添加图书
	 */
	private void addTryBook() {
		String url;
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法添加");
			return;
		}
		if (book != null) {
			url=com.f.newfreader.utils.Urls.host + "crowdfundingFree.do?loginName="+UserManager.currentUserInfo.getUserAccount()+"&bookId="+book.getBookId();
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			// Kept in handler so that onDestroyView can cancel it.
			handler=http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JSONObject job = null;
					try {
						job = (JSONObject) JsonParser.checkError(responseInfo.result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(job!=null){
						// Type "4" is set before insertBook so that the relation row copies it.
						book.setBookType("4");
						try {
							String msg = job.getString("msg");
							Util.showToast(mContext, msg);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						insertBook();
						// The user's book count goes up only when it was already above zero.
						int index=Integer.parseInt(UserManager.currentUserInfo.getBookNum());
						if(index>0)
							UserManager.currentUserInfo.setBookNum(String.valueOf(index+1));
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Util.showToast(getActivity(), "请求数据错误");
				}
			});
		}
	}
	
	/**
	 * 插入图书
	 */
	private void insertBook() {
		try {
			// When a ShelfBook row with this bookId already exists, nothing is written. Otherwise
			// the book is saved, and then a user–book relation row with zeroed reading progress is
			// saved if none exists yet.
			ShelfBook isExistb = db.findFirst(Selector.from(ShelfBook.class)
					.where("bookId", "=", book.getBookId()));
			if (isExistb == null) {
				if (book != null) {
					// 保存图书
					db.saveBindingId(book);
					// 保存用户、图书关联数据
					RelationTable relation = db.findFirst(
							Selector.from(RelationTable.class)
									.where("userId", "=",
											UserManager.currentUserInfo.getUserId())
									.and("bookId", "=", book.getBookId()));
					if (relation == null) {
						RelationTable rt = new RelationTable();
						rt.setBookId(book.getBookId());
						rt.setBookType(book.getBookType());
						rt.setIsTrial(book.isTrial());
						rt.setUserId(UserManager.currentUserInfo.getUserId());
						rt.setReadingChapter(0);
						rt.setReadingCurrentPage(0);
						rt.setReadingProgress(0);
						rt.setReadingTotalPage(0);
						db.saveBindingId(rt);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
