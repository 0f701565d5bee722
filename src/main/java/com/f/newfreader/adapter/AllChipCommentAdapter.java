/*
 * Supplies comment rows to an adapter view, inflating allchip_detail_comment_list and caching its
 * children in a ViewHolder stored as the row tag. Each row shows the avatar, nick or login name,
 * time, title, star rating, content and device source. Avatars load through xUtils BitmapUtils, or
 * a default head image when empty. Tapping the avatar of anyone other than the current user opens
 * their user centre page via KindsFragmentActivity. upDate copies reply and smile count from the
 * held entity into the list entry at the held index, then redraws.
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
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.wig.CircleImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class AllChipCommentAdapter extends BaseAdapter{

	private List<CommentEntity> list;
	private LayoutInflater mInflater;
	private Context context;
	
	private BitmapUtils bitmapUtils;
	
	private CommentEntity currentEntity;
	
	private int currentIndex;
	
	public CommentEntity getCurrentE() {
		return currentEntity;
	}
	
	/**
	 * Copies only reply and smile count into the list item, then refreshes the rows. The list is
	 * the same object passed to the constructor, so whoever passed it sees the change too.
	 */
	public void upDate() {
		list.get(currentIndex).setReply(currentEntity.getReply());
		list.get(currentIndex).setSmileNum(currentEntity.getSmileNum());
		notifyDataSetChanged();
	}

	public AllChipCommentAdapter(Context context, List<CommentEntity> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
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
		// The position doubles as the ID, so IDs shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		// Rows are inflated only when no recycled view is passed. A recycled row reuses the
		// ViewHolder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.allchip_detail_comment_list, parent,
					false);

			holder = new ViewHolder();
			
			holder.headicon = (CircleImageView) convertView
					.findViewById(R.id.headicon);
			holder.username = (TextView) 
					convertView.findViewById(R.id.username);
			holder.time = (TextView) 
					convertView.findViewById(R.id.time);
			holder.comment1 = (TextView) 
					convertView.findViewById(R.id.comment1);
			holder.comment2 = (TextView) 
					convertView.findViewById(R.id.comment2);
			holder.cratingBar = (RatingBar) 
					convertView.findViewById(R.id.cratingBar);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		final CommentEntity comment=list.get(position);
		
		if (!TextUtils.isEmpty(comment.getAvatar())) {
			bitmapUtils.display(holder.headicon, comment.getAvatar());
		} else {
			holder.headicon.setImageResource(R.drawable.head);
		}

		// A new listener is set on every bind and captures this row's comment, so a recycled view
		// opens the user it currently shows. Comments by the current account do nothing when
		// tapped.
		holder.headicon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!comment.getLoginName().equals(UserManager.currentUserInfo
						.getUserAccount())) {
					Intent intent = new Intent(context,
							KindsFragmentActivity.class);
					intent.putExtra("fgname", "OtherUserCenterFragment");
					intent.putExtra("loginName", comment.getLoginName());
					context.startActivity(intent);

				}
			}
		});
		
		// Falls back to the login name when the nick is empty.
		if (!TextUtils.isEmpty(comment.getUserNick())) {
			holder.username.setText(comment.getUserNick());
		}else{
			holder.username.setText(comment.getLoginName());
		}
		holder.time.setText(comment.getTime());
		holder.comment1.setText(comment.getTitle());
		
		// An empty star string shows 0; otherwise the string is parsed as a float, so "3.5" shows
		// three and a half stars.
		holder.cratingBar.setRating(TextUtils.isEmpty(comment.getStar())?0: Float
				.valueOf(comment.getStar()));
		
		holder.comment2.setText(comment.getContent());
		
		// The device OS is shown prefixed with 来自 ("from"), as in "来自android".
		if (!TextUtils.isEmpty(comment.getDeviceOS())) {
			holder.source.setText("来自"+comment.getDeviceOS());
		}
		
	
		
		return convertView;
	}
	/**
	 * Per-row cache of child views, so findViewById runs only once for each inflated row.
	 */
	public class ViewHolder {
		public CircleImageView headicon;
		public TextView username,time,comment1,comment2,source;
		public RatingBar cratingBar;
	}
}
