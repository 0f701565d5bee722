/*
 * Feeds a list view from a list supplied by the caller, binding each ReplyEntity to an avatar, a
 * display name, a time, the reply text and a star rating. Avatars load through the BitmapUtils
 * instance obtained from BitmapHelp.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.entities.ReplyEntity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.ViewHolder;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 评论详情页的回复列表
 */
public class ReplyAdapter extends BaseAdapter {
	private Context context;
	private List<ReplyEntity> list;
	private BitmapUtils bitmapUtils;

	public ReplyAdapter(Context context, List<ReplyEntity> list) {
		this.context = context;
		this.list = list;
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list has none to recycle; ViewHolder.get then finds the
		// child views on either a new or a reused row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.replyitem, parent, false);
		}
		ReplyEntity reply = list.get(position);
		ImageView head = ViewHolder.get(convertView, R.id.headicon);
		TextView name = ViewHolder.get(convertView, R.id.reviewers);
		TextView time = ViewHolder.get(convertView, R.id.time);
		TextView content = ViewHolder.get(convertView, R.id.review);
		RatingBar rb = ViewHolder.get(convertView, R.id.cratingBar);
		bitmapUtils.display(head, reply.getAvatar());
		// Falls back to the user name when the nickname is null or empty.
		name.setText(TextUtils.isEmpty(reply.getNickName()) ? reply.getUserName() : reply.getNickName());
		time.setText(reply.getTime());
		content.setText(reply.getContent());
		// A null or empty star string shows zero stars; otherwise the string is parsed as a float,
		// so "3.5" shows three and a half stars.
		rb.setRating(TextUtils.isEmpty(reply.getStar()) ? 0 : Float.valueOf(reply.getStar()));
		return convertView;
	}
}
