/*
 * Fills a list of comment and share rows from CommentEntity objects, each showing the author, a
 * rating, the text, the linked book and a collect button. getView binds a recycled row through a
 * ViewHolder and attaches click handlers that open detail, profile or book screens in
 * KindsFragmentActivity, chosen by a fragment name extra. A row click records the clicked entity
 * and position and publishes this adapter in Util.upd, so that upDate can later copy the reply and
 * like counts from currentEntity back into the list. The collect button sends a GET request and,
 * on reply, switches the button state, the entity's favorite flag and the user's stored collect
 * count.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCommentAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * The list is held by reference, so getCount and getItem see changes made by its owner once
	 * notifyDataSetChanged runs.
	 */
	private List<CommentEntity> list;
	/**
	 * Position and entity of the last row tapped; they are set only by the row click handler and
	 * read by upDate.
	 */
	private int currentIndex;
	private CommentEntity currentEntity;

	public CommentEntity getCurrentE() {
		return currentEntity;
	}

	/**
	 * Copies reply and like counts from currentEntity into the list item at currentIndex, then
	 * redraws; it needs a prior row click, since before one currentEntity is null.
	 */
	public void upDate() {
		list.get(currentIndex).setReply(currentEntity.getReply());
		list.get(currentIndex).setSmileNum(currentEntity.getSmileNum());
		notifyDataSetChanged();
	}

	private BitmapUtils bitmapUtils;

	public BookCommentAdapter(Context context, List<CommentEntity> list,
			boolean isSelf) {
		super();
		this.context = context;
		this.list = list;
		// When true, every row shows the logged-in user's icon, and clicks on the avatar or name
		// open nothing.
		this.isSelf = isSelf;
		mInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
	}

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
		// Positions serve as ids, so ids are not stable across list changes.
		return position;
	}

	private boolean isSelf;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Child views are looked up only for a newly inflated row; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_list, parent,
					false);
			holder = new ViewHolder();
			holder.ivhead = (CircleImageView) convertView
					.findViewById(R.id.headicon);
			holder.reviewers = (TextView) convertView
					.findViewById(R.id.reviewers);
			holder.desc = (TextView) convertView.findViewById(R.id.review);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.title = (TextView) convertView.findViewById(R.id.comment1);
			holder.comment2 = (TextView) convertView.findViewById(R.id.comment2);
			holder.cratingBar = (RatingBar) convertView
					.findViewById(R.id.cratingBar);
			holder.bookcover = (ImageView) convertView
					.findViewById(R.id.combookcover);
			holder.bookname = (TextView) convertView
					.findViewById(R.id.combookname);
			holder.bookauthor = (TextView) convertView
					.findViewById(R.id.combookauthor);
			holder.collection = (Button) convertView
					.findViewById(R.id.combookcollection);
			holder.praisenum = (TextView) convertView
					.findViewById(R.id.praisenum);
			holder.commentnum = (TextView) convertView
					.findViewById(R.id.commentnum);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.bookd = (RelativeLayout) convertView
					.findViewById(R.id.bookdetail1);
			holder.rl = (RelativeLayout) convertView
					.findViewById(R.id.comment_itembg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CommentEntity comment = list.get(position);

		if (isSelf) {
			bitmapUtils.display(holder.ivhead,
					UserManager.currentUserInfo.getIconUrl());
		} else {
			bitmapUtils.display(holder.ivhead, comment.getAvatar());
		}

		// Falls back to the login name when the nickname is null or empty.
		if (TextUtils.isEmpty(comment.getUserNick())) {
			holder.reviewers.setText(comment.getLoginName());
		} else {
			holder.reviewers.setText(comment.getUserNick());
		}
		holder.time.setText(comment.getTime());
		holder.title.setText(comment.getTitle());
		// Share entries show a share caption and hide the rating bar; every other type shows a
		// comment caption and the rating.
		if ("share".equals(comment.getType())) {
			holder.desc.setText("分享了图书");
			holder.cratingBar.setVisibility(View.GONE);
		} else {
			holder.desc.setText("发表了评论");
			holder.cratingBar.setVisibility(View.VISIBLE);
			// An empty star string gives 0; otherwise the string is parsed, so "4.5" shows 4.5
			// stars.
			holder.cratingBar
					.setRating(TextUtils.isEmpty(comment.getStar()) ? 0 : Float
							.valueOf(comment.getStar()));
		}
		holder.comment2.setText(comment.getContent());
		bitmapUtils.display(holder.bookcover, comment.getBookCoverPath());
		holder.bookname.setText(comment.getBookName());
		holder.bookauthor.setText(comment.getBookAuthor());
		// State 0 selects the collected icon and 1 the uncollected one, matching the label (see
		// setCollection).
		if (comment.getIsFavorite()) {
			holder.collection.setText("已收藏");
			setCollection(holder.collection, 0);
		} else {
			holder.collection.setText("收藏");
			setCollection(holder.collection, 1);
		}
		holder.source.setText("来自" + comment.getDeviceOS());
		holder.commentnum.setText(comment.getReply());
		holder.praisenum.setText(comment.getSmileNum());

		// Listeners are set on every bind, not only at inflation, because a recycled row must act
		// on its current comment and position.
		holder.rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored before the launch so that upDate can later write this row's counts back.
				currentEntity = comment;
				currentIndex = position;
				Util.upd = BookCommentAdapter.this;

				Intent commentDetailIntent = new Intent(context,
						KindsFragmentActivity.class);
				commentDetailIntent.putExtra("fgname", "CommentDetailFragment");
				commentDetailIntent.putExtra("commententity", comment);
				context.startActivity(commentDetailIntent);
			}
		});

		holder.ivhead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only other users' profiles are opened
				if (!isSelf
						&& !comment.getLoginName().equals(
								UserManager.currentUserInfo.getUserAccount())) {
					Intent intent = new Intent(context,
							KindsFragmentActivity.class);
					intent.putExtra("fgname", "OtherUserCenterFragment");
					intent.putExtra("loginName", comment.getLoginName());
					context.startActivity(intent);
				}

			}
		});
		// Same rule as the avatar click: only another user's profile is opened, and never in self
		// mode.
		holder.reviewers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSelf
						&& !comment.getLoginName().equals(
								UserManager.currentUserInfo.getUserAccount())) {
					Intent intent = new Intent(context,
							KindsFragmentActivity.class);
					intent.putExtra("fgname", "OtherUserCenterFragment");
					intent.putExtra("loginName", comment.getLoginName());
					context.startActivity(intent);
				}
			}
		});
		holder.bookd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, KindsFragmentActivity.class);
				intent.putExtra("fgname", "BookdetailFragment");
				intent.putExtra("bookid", comment.getBookId());
				context.startActivity(intent);
			}
		});

		// Final copy captured so the request callback can update this button when the reply
		// arrives.
		final Button btn = holder.collection;
		holder.collection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCollection(comment, btn);
			}
		});

		return convertView;
	}

	private void doCollection(final CommentEntity comment,
			final Button collection) {
		// Checks run in order, network first and then login; a request is sent only when both
		// pass.
		if (!Util.isNetworkAvailable(context)) {
			Util.showToast(context, "网络不可用");
		} else if (!UserManager.isLogin()) {
			Util.showToast(context, "暂未登录 无法收藏");
		} else {
			String url = com.f.newfreader.utils.Urls.host + "collectbook.do?bookId="
					+ comment.getBookId()
					+ "&loginName="
					+ UserManager.currentUserInfo.getUserAccount();
			HttpUtils http = new HttpUtils();
			// A cache expiry of 0 keeps a repeated GET for the same URL from being answered from
			// the response cache, so each tap reaches the server.
			http.configCurrentHttpCacheExpiry(0);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject job = (JSONObject) JsonParser
								.checkError(responseInfo.result);
						// A null result from checkError, or a reply without msg, leaves the
						// button, the flag and the count unchanged.
						if (job != null) {
							if (job.has("msg")) {
								int index = Integer
										.parseInt(UserManager.currentUserInfo
												.getCollect());
								String msg = job.getString("msg");
								// Only the exact success message marks the book collected; any
								// other msg is treated as the book being removed from the
								// collection.
								if ("收藏成功".equals(msg)) {
									collection.setText("已收藏");
									setCollection(collection, 0);
									comment.setIsFavorite(true);
									// The count moves with the button: 3 becomes 4 on collect,
									// while on removal 3 becomes 2 and 0 stays 0, so it never
									// drops below zero here.
									if (index >= 0) {
										UserManager.currentUserInfo
												.setCollect(String
														.valueOf(index + 1));
									}
								} else {
									collection.setText("收藏");
									setCollection(collection, 1);
									comment.setIsFavorite(false);
									if (index > 0) {
										UserManager.currentUserInfo
												.setCollect(String
														.valueOf(index - 1));
									}
								}
								Util.showToast(context, msg);
							}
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
	}

	/**
	 * Type 0 picks the collected drawable; 1 and any other value pick the uncollected one.
	 */
	private void setCollection(final Button collection, int type) {
		Drawable coll = null;
		Resources res = context.getResources();
		switch (type) {
		case 0:
			coll = res.getDrawable(R.drawable.collections);
			break;
		case 1:
			coll = res.getDrawable(R.drawable.collection);
			break;
		default:
			coll = res.getDrawable(R.drawable.collection);
			break;
		}
		// setCompoundDrawables draws with the bounds already on the drawable, so they are set to
		// its minimum size first; without bounds the icon would not show.
		coll.setBounds(0, 0, coll.getMinimumWidth(), coll.getMinimumHeight());
		collection.setCompoundDrawables(coll, null, null, null);
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row.
	 */
	public class ViewHolder {
		public CircleImageView ivhead;
		public TextView reviewers;
		public TextView desc;
		public TextView time;
		public TextView title;
		public TextView comment2;
		public RatingBar cratingBar;
		public ImageView bookcover;
		public TextView bookname;
		public TextView bookauthor;
		public Button collection;
		public TextView praisenum;
		public TextView commentnum;
		public TextView source;
		public RelativeLayout bookd;
		public RelativeLayout rl;
	}

}
