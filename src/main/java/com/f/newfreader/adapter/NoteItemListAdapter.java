/*
 * Binds reading notes into a RecyclerView, one row per RMReadingNote with a shortened date and the
 * selected text, and forwards taps on each row's delete icon to an OnItemClickListener.
 * onCreateViewHolder inflates the row, the ViewHolder looks up its views once, and
 * onBindViewHolder fills them. remove drops a note from the list and notifies the RecyclerView so
 * only that row is taken out.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

import rmkj.lib.read.db.RMReadingNote;

public class NoteItemListAdapter extends RecyclerView.Adapter<NoteItemListAdapter.ViewHolder>{
	private Context mContext;
	private View mView;
	private BitmapUtils bitmapUtil;
	private List<RMReadingNote> list;
	public NoteItemListAdapter(Context context,List<RMReadingNote> list){
		mContext=context;
		 this.list=list;
		 bitmapUtil=new BitmapUtils(context);
	}
	@Override
	public int getItemCount() {
		return list.size();
	}
	OnItemClickListener mItemClickListener; //这个是 click监听器

     public interface OnItemClickListener{ //定义接口以实现接口中的方法
            void onItemClick(View view, int postion);
        }
    public void SetOnItemClickListener( //这个方法就是外部可以调用的用来设置点击事件的
          OnItemClickListener mItemClickListener){
    	 this.mItemClickListener = mItemClickListener;
        }
   public void onBindViewHolder(final ViewHolder holder, final int position) {
	   final RMReadingNote model=list.get(position);
		String time=model.createDate;
		if(!TextUtils.isEmpty(time)){
			if(time.length()>10){
				time=time.substring(0,10);
			}
		}
		holder.lastTime.setText(time);
		holder.mContent.setText(model.selectText);
		// The delete listener is attached only if a listener is already set when the row binds;
		// one set later reaches only rows bound after that.
		if(mItemClickListener!=null){
			holder.mDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// getAdapterPosition is read at tap time rather than using the bound position,
					// so after a remove the reported index matches the row's current place in
					// list.
					mItemClickListener.onItemClick(holder.mDelete,holder.getAdapterPosition());
					
				}
			});
		}
	}
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		mView = View.inflate(viewGroup.getContext(),
				R.layout.user_note_detail_item, null);
		return new ViewHolder(mView);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private TextView lastTime;
		private TextView mContent;
		private ImageView mDelete;

		public ViewHolder(View view) {
			super(view);
			lastTime = (TextView) view.findViewById(R.id.item_time);
			mContent = (TextView) view.findViewById(R.id.item_content);
			mDelete=(ImageView)view.findViewById(R.id.note_delete);

		}
	}
	public void remove(RMReadingNote item){
	    // The item must be in list: indexOf compares with equals and returns -1 when it is absent,
	    // and remove(-1) then throws IndexOutOfBoundsException.
	    int position = list.indexOf(item);
	    list.remove(position);
	    notifyItemRemoved(position);
	}
}
