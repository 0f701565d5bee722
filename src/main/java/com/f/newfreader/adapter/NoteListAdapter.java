/*
 * Shows the user's notes grouped by book in a RecyclerView: each UserNoteModel row has the book
 * name, author, cover image, note count and the date of the last note. A tap on the whole row goes
 * to an OnItemClickListener with the row's view and position. The ViewHolder finds the row's views
 * once at creation, and onBindViewHolder fills them and loads the cover through xUtils
 * BitmapUtils.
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
import com.f.newfreader.entities.UserNoteModel;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.ViewHolder> {
	private Context mContext;
	private View mView;
	private BitmapUtils bitmapUtil;
	private List<UserNoteModel> list;

	public NoteListAdapter(Context context, List<UserNoteModel> list) {
		mContext = context;
		this.list = list;
		bitmapUtil = new BitmapUtils(context);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	OnItemClickListener mItemClickListener;

	public interface OnItemClickListener {
		void onItemClick(View view, int postion);
	}

	public void SetOnItemClickListener(OnItemClickListener mItemClickListener) {
		this.mItemClickListener = mItemClickListener;
	}

	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final UserNoteModel model = list.get(position);
		holder.bookName.setText(model.getBookName());
		holder.bookAuthor.setText(model.getBookAuthor());
		String time = model.getLastTime();
		// A time longer than 10 characters keeps its first 10, and the result is shown after a
		// fixed label; an empty or null time is concatenated as it is.
		if (!TextUtils.isEmpty(time)) {
			if (time.length() > 10) {
				time = time.substring(0, 10);
			}
		}
		holder.lastTime.setText("上次记录:" + time);
		holder.mCount.setText(model.getNoteCount());
		// BitmapUtils loads the image at the model's cover path into bookCover, so the recycled
		// row's old cover is replaced on each bind.
		bitmapUtil.display(holder.bookCover, model.getBookCover());
		// The row click is attached only while a listener exists at bind time, and it reports the
		// position captured at that bind.
		if (mItemClickListener != null)
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItemClickListener.onItemClick(holder.itemView, position);

				}
			});
	}

	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		mView = View.inflate(viewGroup.getContext(), R.layout.user_note_item, null);
		return new ViewHolder(mView, mItemClickListener);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private TextView bookName;
		private TextView bookAuthor;
		private TextView lastTime;
		private TextView mCount;
		private ImageView bookCover;

		public ViewHolder(View view, OnItemClickListener mItemClickListener) {
			super(view);
			bookName = (TextView) view.findViewById(R.id.book_name);
			bookAuthor = (TextView) view.findViewById(R.id.book_author);
			lastTime = (TextView) view.findViewById(R.id.note_time);
			mCount = (TextView) view.findViewById(R.id.note_count);
			bookCover = (ImageView) view.findViewById(R.id.book_cover);

		}
	}
}
