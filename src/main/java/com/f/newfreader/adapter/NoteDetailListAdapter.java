/*
 * Shows a list of reading notes in a ListView, one row per RMReadingNote, and reports taps on each
 * row's delete icon by position. getView reuses recycled rows through a ViewHolder stored as the
 * row tag, fills it from the note at that position, and attaches a fresh delete listener on every
 * bind. The tap goes to the OnItemClickListener given by SetOnItemClickListener, which has to be
 * set before any delete icon is tapped, since the click handler calls it with no null check.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.utils.BitmapHelp;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;

public class NoteDetailListAdapter extends BaseAdapter {
	private Context context;
	private boolean isSelf;
	private LayoutInflater mInflater;
	private BitmapUtils bitmapUtils;
	List<RMReadingNote> list;
	private RMReadingManager dbManager; 
	public NoteDetailListAdapter(Context context, List<RMReadingNote> list, RMReadingManager dbManager) {
		this.context = context;
		this.list = list;
		this.dbManager=dbManager;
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

	/**
	 * position is final because the delete listener made below captures it; a recycled row gets a
	 * new listener on each bind, so it reports the position it currently shows.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_note_detail_item, parent,
					false);
			holder = new ViewHolder();
			holder.lastTime = (TextView) convertView.findViewById(R.id.item_time);
			holder.mContent = (TextView) convertView.findViewById(R.id.item_content);
			holder.mDelete=(ImageView)convertView.findViewById(R.id.note_delete);
			holder.mInput=(TextView)convertView.findViewById(R.id.item_input);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final RMReadingNote model = list.get(position);
			String time=model.createDate;
			// Only the first 10 characters of createDate are shown: a 19-character timestamp keeps
			// indexes 0 to 9, while a shorter, empty or null value is passed to the TextView as it
			// is.
			if(!TextUtils.isEmpty(time)){
				if(time.length()>10){
					time=time.substring(0,10);
				}
			}
			holder.lastTime.setText(time);
			holder.mContent.setText(model.selectText);
			// The note text follows a fixed prefix label; the selected passage goes in mContent
			// above.
			holder.mInput.setText("注："+model.noteText);
			holder.mDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mItemClickListener.onItemClick(position);
				}
			});
		return convertView;
	}
	
	public class ViewHolder {
		public TextView lastTime;
		public TextView mContent;
		public ImageView mDelete;
		public TextView mInput;
	}
	OnItemClickListener mItemClickListener; //这个是 click监听器

	     public interface OnItemClickListener{ //定义接口以实现接口中的方法
	            void onItemClick(int position);
	        }
	    public void SetOnItemClickListener( //这个方法就是外部可以调用的用来设置点击事件的
	          OnItemClickListener mItemClickListener){
	    	 this.mItemClickListener = mItemClickListener;
	        }
}
