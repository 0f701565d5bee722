/*
 * Fills the comment list on a book's detail screen from CommentEntity objects, one recycled row
 * per comment with avatar, name, rating, text and counts. A row click stores the clicked entity
 * and position and publishes this adapter in Util.bda before opening the comment detail screen, so
 * that upDate can then copy reply and like counts back into the list. Avatar clicks open the
 * author's profile unless the author is the logged-in user.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.CircleImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class BookDetailAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<CommentEntity> list;
	/**
	 * Set only by the row click; upDate reads them and needs a click first, since currentEntity
	 * starts null.
	 */
	private int currentIndex;
	private CommentEntity currentEntity;

	public CommentEntity getCurrentE() {
		return currentEntity;
	}

	/**
	 * Writes currentEntity's reply and like counts into the list element at currentIndex, then
	 * redraws the list.
	 */
	public void upDate() {
		list.get(currentIndex).setReply(currentEntity.getReply());
		list.get(currentIndex).setSmileNum(currentEntity.getSmileNum());
		notifyDataSetChanged();
	}

	private BitmapUtils bitmapUtils;

	public BookDetailAdapter(Context context, List<CommentEntity> list) {
		super();
		this.context = context;
		this.list = list;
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
		// Ids are positions, not stable keys.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per inflated row and cached in its tag for reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bookdetail_comment_list,
					parent, false);
			holder = new ViewHolder();
			holder.headicon = (CircleImageView) convertView
					.findViewById(R.id.headicon);
			holder.username = (TextView) convertView
					.findViewById(R.id.username);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.comment1 = (TextView) convertView.findViewById(R.id.comment1);
			holder.comment2 = (TextView) convertView.findViewById(R.id.comment2);
			holder.cratingBar = (RatingBar) convertView
					.findViewById(R.id.cratingBar);
			holder.praisenum = (TextView) convertView
					.findViewById(R.id.praisenum);
			holder.commentnum = (TextView) convertView
					.findViewById(R.id.commentnum);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.rl = (RelativeLayout) convertView.findViewById(R.id.bookdetailitem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CommentEntity comment = list.get(position);
		bitmapUtils.display(holder.headicon, comment.getAvatar());
		// Handlers are reattached on every bind so a recycled row captures its current comment and
		// position rather than an earlier one.
		holder.rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentEntity = comment;
				currentIndex = position;
				Util.bda=BookDetailAdapter.this;
				
				Intent homeintent = new Intent(context,
						KindsFragmentActivity.class);
				homeintent.putExtra("fgname", "CommentDetailFragment");
				homeintent.putExtra("commententity", comment);
				context.startActivity(homeintent);
			}
		});

		holder.headicon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compares the author's login name with the current account, so tapping one's own
				// avatar does nothing.
				if (!comment.getLoginName().equals(
						UserManager.currentUserInfo.getUserAccount())) {

					Intent homeintent = new Intent(context,
							KindsFragmentActivity.class);
					homeintent.putExtra("fgname", "OtherUserCenterFragment");
					homeintent.putExtra("loginName", comment.getLoginName());
					context.startActivity(homeintent);
				}
			}

		});

		// Nickname when present, otherwise the login name.
		if (!TextUtils.isEmpty(comment.getUserNick())) {
			holder.username.setText(comment.getUserNick());
		} else {
			holder.username.setText(comment.getLoginName());
		}

		holder.time.setText(comment.getTime());
		holder.comment1.setText(comment.getTitle());

		// An empty star string shows 0 stars; otherwise it is parsed, so "3" shows 3.
		holder.cratingBar
				.setRating(TextUtils.isEmpty(comment.getStar()) ? 0 : Float
						.valueOf(comment.getStar()));
		holder.comment2.setText(comment.getContent());
		// Device OS is shown after a fixed prefix.
		holder.source.setText("来自" + comment.getDeviceOS());
		holder.commentnum.setText(comment.getReply());
		holder.praisenum.setText(comment.getSmileNum());

		return convertView;
	}

	/**
	 * Holds the row's child views looked up at inflation.
	 */
	public class ViewHolder {
		public CircleImageView headicon;
		public TextView username;
		public TextView time;
		public TextView comment1;
		public TextView comment2;
		public RatingBar cratingBar;
		public TextView praisenum;
		public TextView commentnum;
		public TextView source;
		public RelativeLayout rl;
	}

}
