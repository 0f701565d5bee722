/*
 * Shows the detail page for one comment or book share, which is read from the launching activity's
 * intent. A header view holds the author, rating, book and counters, and below it a list switches
 * between paged replies and the users who liked the entry. onAttach reads the entity, and
 * onCreateView runs initUI then initData; initData writes into the views that initUI looks up, so
 * that order matters. loadData fetches over HTTP, and its flag picks first load (0),
 * pull-to-refresh (1) or load-more (2). The fields list, copylist, smileList, pageIndex and
 * isComment are shared by the network callbacks, onClick and upData; posting a reply through
 * CommentFragment and toggling a like both end in upData.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.adapter.ReplyAdapter;
import com.f.newfreader.adapter.SmileAdapter;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.entities.ReplyEntity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.CircleImageView;
import com.f.newfreader.wig.IconButton;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AddCommentDelegate so that the reply composer opened from reportbtn can hand a new
 * reply back through upData.
 */
public class CommentDetailFragment extends FragmentBase implements View.OnClickListener, CommentFragment.AddCommentDelegate {
	private KindsFragmentActivity kf;
	private PtrFrameLayout mPtrFrameLayout;
	private ListView lv;
	private View rootView, headerview;
	private ReplyAdapter repAdapter;
	private SmileAdapter smileAdapter;
	private CommentEntity comment;
	private CircleImageView ivhead;
	private TextView reviewers, desc,time, title, comment2,bookname, bookauthor, 
			source,comorliketext, praisenum,commentnum;
	private IconButton btn_comment,btn_like;
	private Button reportbtn,collection;
	private RatingBar cratingBar;
	private ImageView bookcover;
	/**
	 * Zero-based reply page; onLoadMore increments it before a fetch and a failed fetch decrements
	 * it again, while refresh and the comment tab reset it to 0.
	 */
	private int pageIndex = 0;
	private LoadMoreDefaultFooterView footerView;
	private LoadMoreListViewContainer loadMoreListViewContainer;
	/**
	 * list backs repAdapter directly, but in like mode parsersubList empties it, so copylist keeps
	 * the full liker list for the count and the already-liked check.
	 */
	private List<ReplyEntity> list = new ArrayList<ReplyEntity>(0),copylist = new ArrayList<ReplyEntity>(0);
	
	/**
	 * Likers split into groups of up to six, one group per row of smileAdapter.
	 */
	private List<List<ReplyEntity>> smileList = new ArrayList<List<ReplyEntity>>(0);
	/**
	 * Selects the tab: true for replies, false for likes; the request URL, the parser and the
	 * load-more behaviour all depend on it.
	 */
	private boolean isComment = true;
	private boolean isAlreadyLike = false;
	private BitmapUtils bitmapUtils;
	/**
	 * Entry for the current user's own like; only the avatar is set, and removing a like matches
	 * on that avatar.
	 */
	private ReplyEntity rp;
	private RelativeLayout bookd;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		kf = (KindsFragmentActivity) context;
		// Read here, before onCreateView, so initData can fill the header straight away.
		comment=getActivity().getIntent().getParcelableExtra("commententity");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.comment_detailfragment, container, false);
		// Inflated with no parent because ListView.addHeaderView attaches it later.
		headerview=inflater.inflate(R.layout.comment_detail_header, null);
		initUI();
		initData();

		return rootView;
	}

	private void initData() {
		bitmapUtils = BitmapHelp.getBitmapUtils(kf);
		bitmapUtils.display(ivhead, comment.getAvatar());// 头像
		if (!TextUtils.isEmpty(comment.getUserNick())) {
			reviewers.setText(comment.getUserNick());// 昵称
		} else {
			reviewers.setText(comment.getLoginName());// 用户名
		}
		time.setText(comment.getTime());
		title.setText(comment.getTitle());
		if("share".equals(comment.getType())){
			desc.setText("分享了图书");
			cratingBar.setVisibility(View.GONE);
			
		}else{
			desc.setText("发表了评论");
			cratingBar.setVisibility(View.VISIBLE);
			// An empty star string shows zero stars; otherwise the string is parsed, e.g. "4.5"
			// gives 4.5.
			cratingBar.setRating(TextUtils.isEmpty(comment.getStar())?0:Float.parseFloat(comment.getStar()));
		}
		comment2.setText(comment.getContent());
		bitmapUtils.display(bookcover, comment.getBookCoverPath());
		bookname.setText(comment.getBookName());
		bookauthor.setText(comment.getBookAuthor());
		// setCollection index 0 shows the filled icon and index 1 the empty one.
		if(comment.getIsFavorite()){
			collection.setText("已收藏");
			setCollection(collection, 0);
		}else{
			collection.setText("收藏");
			setCollection(collection, 1);
		}
		source.setText("来自"+comment.getDeviceOS());
		btn_comment.setText(comment.getReply());
		btn_like.setText(comment.getSmileNum());
		comorliketext.setText("共"+comment.getReply()+"条评论");
		
		
		repAdapter = new ReplyAdapter(getActivity(), list);
		lv.setAdapter(repAdapter);
		
		smileAdapter = new SmileAdapter(getActivity(), smileList);
		// A reply count of "0" skips the request and puts the footer into its finished,
		// empty-result state (loadMoreFinish(emptyResult, hasMore)).
		if(!"0".equals(comment.getReply())){
			loadData(0,isComment);
		}else{
			footerView.setVisibility(View.VISIBLE);
			loadMoreListViewContainer.loadMoreFinish(true, false);
		}
		// Built once here and reused by every like toggle, so copylist.contains can find this same
		// instance later.
		rp=new ReplyEntity();
		rp.setAvatar(UserManager.currentUserInfo.getIconUrl());
	}

	private void initUI() {
		rootView.findViewById(R.id.back).setOnClickListener(this);
		mPtrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
		final MaterialHeader header = new MaterialHeader(getActivity());
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);
		// Pull-to-refresh restarts paging at page 0 and replaces the list (flag 1).
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				pageIndex = 0;
				loadData(1,isComment);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Allows a refresh only when the list is scrolled to its top; lv is read when this
				// runs, so assigning it below is fine.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv, header);
			}
		});
		
		lv = (ListView) rootView.findViewById(R.id.comment_detaillist);
		lv.setFooterDividersEnabled(false);
		// The header is added before initData calls setAdapter, which older Android versions
		// require.
		lv.addHeaderView(headerview);
		
		loadMoreListViewContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
		footerView = new LoadMoreDefaultFooterView(getActivity());
		// Kept hidden until the list is empty or a load-more starts.
		footerView.setVisibility(View.GONE);
		loadMoreListViewContainer.setLoadMoreView(footerView);
		loadMoreListViewContainer.setLoadMoreUIHandler(footerView);
		loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// The like list comes from one unpaged request, so load-more in that mode just
				// hides the footer.
				if(isComment){
					pageIndex++;
					loadData(2,isComment);
				}else{
					footerView.setVisibility(View.GONE);
				}
				
			}
		});
		
		
		ivhead = (CircleImageView) headerview.findViewById(R.id.headicon);
		reviewers = (TextView) headerview.findViewById(R.id.reviewers);
		desc = (TextView) headerview.findViewById(R.id.review);
		time = (TextView) headerview.findViewById(R.id.time);
		title = (TextView) headerview.findViewById(R.id.comment1);
		comment2 = (TextView) headerview.findViewById(R.id.comment2);
		cratingBar = (RatingBar) headerview.findViewById(R.id.cratingBar);//评分
		
		bookcover = (ImageView) headerview.findViewById(R.id.combookcover);
		bookname = (TextView) headerview.findViewById(R.id.combookname);
		bookauthor = (TextView) headerview.findViewById(R.id.combookauthor);
		
		collection = (Button) headerview.findViewById(R.id.combookcollection);//收藏按钮
		collection.setOnClickListener(this);
		
		praisenum = (TextView) headerview.findViewById(R.id.praisenum);//赞
		// These two counters are never shown here; the tab buttons carry the counts instead.
		praisenum.setVisibility(View.GONE);
		commentnum = (TextView) headerview.findViewById(R.id.commentnum);//评论
		commentnum.setVisibility(View.GONE);
		source = (TextView) headerview.findViewById(R.id.source);//来源
		btn_comment = (IconButton) headerview.findViewById(R.id.comment_list_btn);
		btn_like = (IconButton) headerview.findViewById(R.id.like_list_btn);
		
		// Matches the initial isComment = true.
		btn_comment.setSelected(true);//默认评论选中状态
		btn_comment.setOnClickListener(this);
		btn_like.setOnClickListener(this);
		
		comorliketext=(TextView)headerview.findViewById(R.id.desctext);
		
		reportbtn=(Button)headerview.findViewById(R.id.reportbtn);
		
		bookd = (RelativeLayout) headerview.findViewById(R.id.bookdetail1);
		
		reportbtn.setOnClickListener(this);
		bookd.setOnClickListener(this);
	}

	/**
	 * flag 0 replaces the list after a first load or tab switch, 1 replaces it after
	 * pull-to-refresh, and 2 appends the next reply page; the isComment argument picks the
	 * endpoint and parser.
	 */
	private void loadData(final int flag, final boolean isComment) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			if (flag == 1) {
				mPtrFrameLayout.refreshComplete();
			} else if (flag == 2) {
				// Undoes onLoadMore's increment so that the retry asks for the same page.
				pageIndex--;
				loadMoreListViewContainer.loadMoreError(0, "加载失败，点击加载更多");
			}
			return;
		} else {
			if(null==comment){
				return;
			}
			String url = null;
			// Reply pages are addressed by pageIndex; the like list URL has no page parameter.
			if(isComment){
				url = com.f.newfreader.utils.Urls.host + "replylist.do?recordId="
						+ comment.getRecordId() + "&pageIndex=" + pageIndex;
			}else{
				url = com.f.newfreader.utils.Urls.host + "replysmilelist.do?recordId="
						+ comment.getRecordId() ;
			}
			
			HttpUtils http = new HttpUtils();
			// A cache expiry of zero makes every call reach the server, so refreshes see new data.
			http.configCurrentHttpCacheExpiry(0L);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					List<ReplyEntity> pageList;
					if(isComment){
						pageList = JsonParser.parserReply(responseInfo.result);
					}else{
						pageList = JsonParser.parserSmile(responseInfo.result);
					}
					
					switch (flag) {
					case 0:

						list.clear();
						if (pageList.size() > 0) {
							list.addAll(pageList);
						}
						if(isComment){
							repAdapter.notifyDataSetChanged();
						}else{
							// Snapshot taken before parsersubList empties list; later lookups and
							// counts use copylist.
							copylist.clear();
							copylist.addAll(list);
							for(int i=0;i<copylist.size();i++){
								ReplyEntity re = copylist.get(i);
								// The current user has already liked this entry if their account
								// appears among the likers' user names.
								if(re.getUserName().equals(UserManager.currentUserInfo.getUserAccount())){
									isAlreadyLike = true;
									break;
								}
							}
							smileList.clear();
							// Groups of six, e.g. 14 likers give rows of 6, 6 and 2.
							smileList.addAll(parsersubList(list,6));
							smileAdapter.notifyDataSetChanged();
							if(isAlreadyLike){
								reportbtn.setText("取消点赞");
							}
							// The count comes from copylist because list is empty after grouping.
							btn_like.setText(copylist.size()+"");
						}
						break;

					case 1:
						list.clear();
						if (pageList.size() > 0) {
							list.addAll(pageList);
							// A refresh that returned rows allows load-more again.
							loadMoreListViewContainer.loadMoreFinish(false, true);
							footerView.setVisibility(View.GONE);
						}
						mPtrFrameLayout.refreshComplete();
						if(isComment){
							repAdapter.notifyDataSetChanged();
						}else{
							smileList.clear();
							smileList.addAll(parsersubList(list, 6));
							smileAdapter.notifyDataSetChanged();
						}
						break;

					case 2:
						if (pageList.size() > 0) {
							list.addAll(pageList);
							repAdapter.notifyDataSetChanged();
						}
						// A page with fewer than 20 rows counts as the last one: 13 rows stops
						// load-more, 20 keeps it on.
						if (pageList.size() < 20) {
							loadMoreListViewContainer.loadMoreFinish(false, false);

						} else {
							loadMoreListViewContainer.loadMoreFinish(false, true);
						}
						break;

					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					switch (flag) {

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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			kf.onBackPressed();
			break;
		case R.id.comment_list_btn:
			pageIndex = 0;
			isComment = true;
			btn_comment.setSelected(true);
			btn_comment.setTextColor(Color.WHITE);
			btn_like.setSelected(false);
			btn_like.setTextColor(Color.GRAY);
			comorliketext.setText("共"+comment.getReply()+"条评论");
			reportbtn.setText("我要评论");
			// Tests the count text that initData set on the button, so an empty tab skips the
			// request.
			if (!"0".equals(btn_comment.getText())) {
				footerView.setVisibility(View.GONE);// 每次重新刷新移除加载视图
				loadData(0,isComment);
			} else {
				list.clear();
				footerView.setVisibility(View.VISIBLE);
				loadMoreListViewContainer.loadMoreFinish(true, false);
			}
			// Swapping the adapter keeps the header view; each tab has its own adapter over the
			// shared data.
			lv.setAdapter(repAdapter);
			break;
			
		case R.id.like_list_btn:
			isComment = false;
			btn_comment.setSelected(false);
			btn_comment.setTextColor(Color.GRAY);
			btn_like.setSelected(true);
			btn_like.setTextColor(Color.WHITE);
			comorliketext.setText("他们觉得很赞");
			reportbtn.setText("赞一个");
			// Same zero check for likes, using the like count shown on btn_like.
			if (!"0".equals(btn_like.getText())) {
				footerView.setVisibility(View.GONE);// 每次重新刷新移除加载视图
				loadData(0,isComment);
			} else {
				list.clear();
				footerView.setVisibility(View.VISIBLE);
				loadMoreListViewContainer.loadMoreFinish(true, false);
			}
			
			lv.setAdapter(smileAdapter);
			break;	
			
		case R.id.reportbtn:
			if(isComment){
				// Opens the reply composer for this record; it reports a posted reply through
				// upData.
				CommentFragment frag = new CommentFragment();
				frag.setAddCommentDelegate(this);
				Bundle bu = new Bundle();
				bu.putString("recordId", comment.getRecordId());
				frag.setArguments(bu);
				kf.switchContent(frag);
			}else{
				// In the likes tab the same button toggles the current user's like.
				doLike();
			}
			break;
			
		case R.id.bookdetail1:
			Intent bookDetailIntent = new Intent(getActivity(), KindsFragmentActivity.class);
			bookDetailIntent.putExtra("fgname", "BookdetailFragment");
			bookDetailIntent.putExtra("bookid",comment.getBookId());
			getActivity().startActivity(bookDetailIntent);
			break;
			
		case R.id.combookcollection:
			doCollection(comment,collection);
			break;
			
		default:
			break;

		}
	}
	
	private void doLike() {
		if(!UserManager.isLogin()){
			Util.showToast(kf, "暂未登录，无法点赞");
			return;
		}
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}else{
			// One endpoint toggles the like; the reply message tells which way it went.
			final String url=com.f.newfreader.utils.Urls.host + "replysmiledeal.do?recordId="+comment.getRecordId()+
					"&loginName="+UserManager.currentUserInfo.getUserAccount();
			HttpUtils http=new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
						String msg = null;
						if (null != job) {
							msg = job.getString("msg");
							Util.showToast(kf, msg);
						}
						// An exact "like succeeded" message means a like was added; any other
						// message, even a null one, is handled as a removal.
						if("点赞成功".equals(msg)){
							// list is empty after grouping, so it is rebuilt as rp followed by the
							// old likers, in the same order as copylist.
							if(!copylist.contains(rp)){
								list.addAll(copylist);
								list.add(0,rp);
								copylist.add(0, rp);
								upData(rp);
							}
							reportbtn.setText("取消点赞");
						}else{
							// Removes the first liker whose avatar equals the current user's, then
							// rebuilds list from copylist for regrouping.
							for(int i=0;i<copylist.size();i++){
								if(copylist.get(i).getAvatar().equals(rp.getAvatar())){
									copylist.remove(i);
									break;
								}
							}
							list.addAll(copylist);
							upData(rp);
							reportbtn.setText("赞一个");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Util.showToast(kf, "请求数据错误");
				}
			});
					
		}
	}
	
	//对即时评论数据分组处理（按subnum条切割成若干组，并清空传入的list）
	private List<List<ReplyEntity>> parsersubList(List<ReplyEntity> list,int subnum) {
		// Ceiling division for the group count: 14 items at 6 per group give 3.
		int index =0;
		if(list.size()%subnum==0){
			index = list.size()/subnum;
		}else{
			index = list.size()/subnum+1;
		}
		List<List<ReplyEntity>> numlist = new ArrayList<List<ReplyEntity>>(index);
		for(int i=0; i<index; i++){
			List<ReplyEntity> sublist = new ArrayList<ReplyEntity>(subnum);
			int loopIndex;
			// The last pass takes whatever is left, e.g. the final 2.
			if(list.size()<subnum){
				loopIndex = list.size();
			}else{
				loopIndex = subnum;
			}
			for(int j=0; j<loopIndex; j++){
				ReplyEntity reply = list.get(j);
				sublist.add(reply);
			}
			numlist.add(sublist);
			// Each pass copies the first items and then removes them by equality, so the next pass
			// starts at the front again and the caller's list ends up empty.
			list.removeAll(sublist);
		}
		
		return numlist;
	}
	
	/**
	 * Called with a new reply from CommentFragment or with rp from doLike; isComment decides which
	 * counters and adapter change.
	 */
	@Override
	public void upData(ReplyEntity reply){
		if(isComment){
			list.add(0,reply);
			// The reply count is stored as a string and bumped by one, e.g. "5" becomes "6".
			comment.setReply(String.valueOf(Integer.parseInt(comment.getReply())+1));
			comorliketext.setText("共"+comment.getReply()+"条评论");
			repAdapter.notifyDataSetChanged();
			btn_comment.setText(comment.getReply());//更新评论数
			// Pushes the new count into other screens whose objects are registered on Util, when
			// they are non-null.
			if(Util.upd!=null){
				Util.upd.getCurrentE().setReply(comment.getReply());//更新主页面评论数
				Util.upd.upDate();
			}
			if(Util.bda!=null){
				Util.bda.getCurrentE().setReply(comment.getReply());//更新书详情页面评论数
				Util.bda.upDate();
			}
		}else{
			// An empty like list shows the footer in its finished, empty state.
			if(list.size()>0){
				footerView.setVisibility(View.GONE);
			}else{
				footerView.setVisibility(View.VISIBLE);
				loadMoreListViewContainer.loadMoreFinish(true, false);
			}
			smileList.clear();
			smileList.addAll(parsersubList(list, 6));
			smileAdapter.notifyDataSetChanged();
			// Like totals come from copylist, because list is empty after parsersubList.
			btn_like.setText(copylist.size()+"");
			if(Util.upd!=null){
				Util.upd.getCurrentE().setSmileNum(copylist.size()+"");//更新主页面点赞数
				Util.upd.upDate();
			}
			if(Util.bda!=null){
				Util.bda.getCurrentE().setSmileNum(copylist.size()+"");//更新书详情页面点赞数
				Util.bda.upDate();
			}
		}
	}
	
	//网络请求收藏或者取消收藏
	private void doCollection(final CommentEntity comment, final Button collection) {
		// Captured for the callback, which runs after the request returns.
		final Context context = getActivity();
		if (!Util.isNetworkAvailable(context)) {
			Util.showToast(context, "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(context, "暂未登录 无法收藏");
			return;
		}
		String url = com.f.newfreader.utils.Urls.host + "collectbook.do?bookId=" + comment.getBookId()
				+ "&loginName="+UserManager.currentUserInfo.getUserAccount();
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				try {
					JSONObject job = (JSONObject) JsonParser
							.checkError(responseInfo.result);
					String msg = null;
					if (null != job && job.has("msg")) {
						msg = job.getString("msg");
						// The user's collection count is stored as a string and adjusted here
						// after the server's answer.
						int index = Integer.parseInt(UserManager.currentUserInfo.getCollect());
						if("收藏成功".equals(msg)){
							collection.setText("已收藏");
							setCollection(collection, 0);
							comment.setIsFavorite(true);
							// The count rises from any value of at least 0, but falls only when it
							// is above 0, so it never drops below zero here.
							if(index>=0){
								UserManager.currentUserInfo.setCollect(String.valueOf(index+1));
							}
						}else{
							collection.setText("收藏");
							setCollection(collection, 1);
							comment.setIsFavorite(false);
							if(index>0){
								UserManager.currentUserInfo.setCollect(String.valueOf(index-1));
							}
						}
						Util.showToast(context, msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Util.showToast(context, "请求数据错误");
			}
		});
	}
	
	//收藏按钮图片状态变化
	private void setCollection(Button collection, int index) {
		Drawable coll = null;
		Resources res = getActivity().getResources();
		switch (index) {
		case 0:// 已收藏
			coll = res.getDrawable(R.drawable.collections);
			break;
		case 1:// 未收藏
			coll = res.getDrawable(R.drawable.collection);
			break;
		default:
			coll = res.getDrawable(R.drawable.collection);
			break;
		}
		// setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
		// first; with no bounds the icon would not be drawn.
		coll.setBounds(0, 0, coll.getMinimumWidth(), coll.getMinimumHeight());
		collection.setCompoundDrawables(coll, null, null, null);
	}
	
	
}
