/*
 * Shows nearby people in a ListView, each row pairing a person (avatar, display name, sex icon,
 * distance, sign) with a book (cover, title, author, rating and a count in brackets). getView
 * recycles rows through a ViewHolder kept as the row tag, fills every field from the
 * PeopleNearModel at that position, and loads both images with xUtils BitmapUtils. Tapping the
 * book area starts KindsFragmentActivity with the book detail fragment name and that book id;
 * tapping the avatar or name starts it with the other-user centre fragment name and that login
 * name. isSelf, fixed at construction, turns those two person taps off.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.PeopleNearModel;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.wig.CircleImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class PeopleNearAdapter extends BaseAdapter {
	private Context context;
	private boolean isSelf;
	private LayoutInflater mInflater;
	private BitmapUtils bitmapUtils;
	private List<PeopleNearModel> list;
	public PeopleNearAdapter(Context context, List<PeopleNearModel> list, boolean isSelf) {
		this.context = context;
		this.list = list;
		this.isSelf = isSelf;
		mInflater = LayoutInflater.from(context);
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.people_nearby_item, parent,
					false);
			holder = new ViewHolder();
			holder.ivHead = (CircleImageView) convertView.findViewById(R.id.headicon);
			holder.bookCover = (ImageView) convertView.findViewById(R.id.bookimg);
			holder.mName = (TextView) convertView.findViewById(R.id.name);
			holder.sex=(ImageView) convertView.findViewById(R.id.sex);
			holder.mDistance=(TextView) convertView.findViewById(R.id.distance);
			holder.mSign=(TextView) convertView.findViewById(R.id.sign);
			holder.mBookName=(TextView) convertView.findViewById(R.id.bookname);
			holder.mBookAuthor=(TextView) convertView.findViewById(R.id.bookauthor);
			holder.mPeople=(TextView) convertView.findViewById(R.id.people);
			holder.cratingBar=(RatingBar) convertView.findViewById(R.id.cratingBar);
			holder.bookd=(RelativeLayout)convertView.findViewById(R.id.bookdetail2);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PeopleNearModel model = list.get(position);
		// The display name falls back to the login name when the user name is null or empty.
		if(TextUtils.isEmpty(model.getUsetName())){
			holder.mName.setText(model.getLoginName());
		}else{
			holder.mName.setText(model.getUsetName());
		}
		// "1" or "男" gives the man icon, and any other non-empty value gives the woman icon. An
		// empty value shows no icon, also in a recycled row.
		if(!TextUtils.isEmpty(model.getSex())){
			String sex=model.getSex().trim();
			if(sex.equals("1")||sex.equals("男")){
				holder.sex.setBackgroundResource(R.drawable.people_near_man);
			}else{
				holder.sex.setBackgroundResource(R.drawable.people_near_woman);
			}
		}else{
			holder.sex.setBackgroundResource(0);
		}
		String distance=model.getDistance();
		// The distance string is shown unchanged with a km suffix; no number formatting is done
		// here.
		holder.mDistance.setText(distance+" km");
		holder.mSign.setText(model.getSign());
		holder.mBookName.setText(model.getBookName());
		holder.mBookAuthor.setText(model.getBookAuthor());
		String people=model.getPeople();
		// A missing count is shown as "(0)", so the bracket text is always set and a recycled row
		// never keeps the previous row's count.
		if(!TextUtils.isEmpty(people)){
			holder.mPeople.setText("("+people+")");
		}else{
			holder.mPeople.setText("(0)");
		}
		// An empty or null star value gives a rating of 0; otherwise the string must parse as a
		// float, for example "3.5" sets three and a half stars, and a non-numeric value throws
		// NumberFormatException.
		holder.cratingBar.setRating(TextUtils.isEmpty(model.getStar())?0:Float.valueOf(model.getStar()));
		bitmapUtils.display(holder.ivHead, model.getIconUrl());
		bitmapUtils.display(holder.bookCover,model.getBookCoverPath());
		
		// Listeners are replaced on each bind and capture the final model, so a recycled row opens
		// the book or user it now shows; the intent carries the fragment name under "fgname" and
		// this row's book id under "bookid".
		holder.bookd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent bookDetailIntent = new Intent(context,KindsFragmentActivity.class);
				bookDetailIntent.putExtra("fgname", "BookdetailFragment");
				bookDetailIntent.putExtra("bookid", model.getBookId());
				context.startActivity(bookDetailIntent);
				
			}
		});
		holder.ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When isSelf is false, the tap does nothing if the row's login name equals the
				// current user's account from UserManager, so the current user is never opened as
				// another user's centre; any other login name is passed on under "loginName". With
				// isSelf true the tap is ignored.
				if (!isSelf) {
					if (model.getLoginName().equals(UserManager.currentUserInfo.getUserAccount())) {
						
					} else {
						Intent intent = new Intent(context, KindsFragmentActivity.class);
						intent.putExtra("fgname", "OtherUserCenterFragment");
						intent.putExtra("loginName", model.getLoginName());					
						context.startActivity(intent);
					}
				}
			}
		});
		holder.mName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same rule as the avatar tap, so the name and the avatar lead to the same place.
				if (!isSelf) {
					if (model.getLoginName().equals(UserManager.currentUserInfo.getUserAccount())) {
						
					} else {
						Intent intent = new Intent(context, KindsFragmentActivity.class);
						intent.putExtra("fgname", "OtherUserCenterFragment");
						intent.putExtra("loginName", model.getLoginName());					
						context.startActivity(intent);
					}
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Holds the row's views, found once when the row is inflated and reused on every later bind of
	 * that row.
	 */
	public class ViewHolder {
		public CircleImageView ivHead;
		public ImageView bookCover;
		public TextView mGrade;
		public TextView mName;
		public ImageView sex;
		public TextView mDistance;
		public TextView mSign;
		public TextView mBookName;
		public TextView mBookAuthor;
		public TextView mPeople;
		public RatingBar cratingBar;
		public RelativeLayout bookd;
	}
}
