/*
 * Shows reply avatars in a ListView, up to six per row: each item of the outer list is one row,
 * and each ReplyEntity in it fills the next avatar slot. getView recycles rows through a
 * ViewHolder, hides all six slots, then shows and loads one slot per reply with xUtils
 * BitmapUtils. A row therefore shows exactly as many avatars as its own reply list holds.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.f.newfreader.R;
import com.f.newfreader.entities.ReplyEntity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.wig.CircleImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class SmileAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<List<ReplyEntity>> list;
	private BitmapUtils bitmapUtils;

	public SmileAdapter(Context context, List<List<ReplyEntity>> list) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		// Returns null for every position; rows are read from list directly in getView.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.smileitem, parent,
					false);
			holder = new ViewHolder();
			holder.headicon=(CircleImageView) convertView.findViewById(R.id.headicon);
			holder.headicon1=(CircleImageView) convertView.findViewById(R.id.headicon1);
			holder.headicon2=(CircleImageView) convertView.findViewById(R.id.headicon2);
			holder.headicon3=(CircleImageView) convertView.findViewById(R.id.headicon3);
			holder.headicon4=(CircleImageView) convertView.findViewById(R.id.headicon4);
			holder.headicon5=(CircleImageView) convertView.findViewById(R.id.headicon5);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Hiding every slot first stops a recycled row from keeping avatars of its earlier use: a
		// sublist of two then shows slots 0 and 1 only.
		holder.hideAll();
		List<ReplyEntity> subList=list.get(position);
		for (int i = 0; i < subList.size(); i++) {
			ReplyEntity reply = subList.get(i);
			// Each sublist must hold at most six replies: getCircleImageView returns null for
			// index 6 or more, and setVisibility on it would then throw NullPointerException.
			CircleImageView icon = holder.getCircleImageView(i);
			icon.setVisibility(View.VISIBLE);
			bitmapUtils.display(icon,reply.getAvatar());
		}

		return convertView;
	}
	
	public class ViewHolder {
		public CircleImageView headicon;
		public CircleImageView headicon1;
		public CircleImageView headicon2;
		public CircleImageView headicon3;
		public CircleImageView headicon4;
		public CircleImageView headicon5;

		public void hideAll() {
			headicon.setVisibility(View.GONE);
			headicon1.setVisibility(View.GONE);
			headicon2.setVisibility(View.GONE);
			headicon3.setVisibility(View.GONE);
			headicon4.setVisibility(View.GONE);
			headicon5.setVisibility(View.GONE);

		}

		/**
		 * Maps index 0 to 5 onto the six avatar views in order; any other index falls through the
		 * switch and returns null.
		 */
		public CircleImageView getCircleImageView(int index) {
			CircleImageView currentc = null;
			switch (index) {
			case 0:
				currentc = headicon;
				break;
			case 1:
				currentc = headicon1;
				break;
			case 2:
				currentc = headicon2;
				break;
			case 3:
				currentc = headicon3;
				break;
			case 4:
				currentc = headicon4;
				break;
			case 5:
				currentc = headicon5;
				break;
			}

			return currentc;
		}
	}

}
