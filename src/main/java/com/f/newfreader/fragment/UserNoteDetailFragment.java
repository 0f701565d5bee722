/*
 * Shows the notes saved for one book: a header with the book's name, author, cover, last note time
 * and note count, followed by the notes read from the local reading database. The book arrives as
 * a serialized UserNoteModel under the intent extra "model", so initData must run before initView,
 * which reads it. Clicking a note through the adapter deletes it from the database, and only when
 * that delete succeeds is it removed from the shown list and the count updated.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.adapter.NoteDetailListAdapter;
import com.f.newfreader.entities.UserNoteModel;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;

/**
 * 笔记详情页
 */
public class UserNoteDetailFragment extends FragmentBase implements
		View.OnClickListener {

	private ListView mListView;// 笔记列表
	private View mView,header;
	private ImageButton mBack;
	private KindsFragmentActivity kf;
	private NoteDetailListAdapter mAdapter;// 适配器
	/**
	 * Starts empty and is replaced by the database result only when the model has a book key. The
	 * adapter gets whichever list is current when initView runs.
	 */
	private List<RMReadingNote> list = new ArrayList<RMReadingNote>();
	protected RMReadingManager dbManager;

	private TextView bookName, bookAuthor, mCount,lastTime;
	private ImageView bookCover;
	private UserNoteModel model;

	private BitmapUtils bitmapUtils;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be a KindsFragmentActivity or this cast fails; kf is used for back
		// navigation.
		kf = (KindsFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.user_note_detail_listfaragment, container,	false);
		// Inflated with no parent because the ListView attaches it as a header view.
		header = inflater.inflate(R.layout.user_note_detail_header, null);
		initData();
		initView();
		return mView;
	}

	private void initData() {
		dbManager = new RMReadingManager(getActivity(), null, null);
		model = (UserNoteModel) getActivity().getIntent().getSerializableExtra("model");
		bitmapUtils = new BitmapUtils(getActivity());
		if (!TextUtils.isEmpty(model.getBookKey())) {
			list = dbManager.getNotes(model.getBookKey());
		}
	}

	private void initView() {
		mListView = (ListView) mView.findViewById(R.id.note_list);
		mBack = (ImageButton) mView.findViewById(R.id.note_back);
		mBack.setOnClickListener(this);

		bookName = (TextView) header.findViewById(R.id.book_name);
		bookAuthor = (TextView) header.findViewById(R.id.book_author);
		mCount = (TextView) header.findViewById(R.id.count);
		lastTime =  (TextView) header.findViewById(R.id.time);
		bookCover = (ImageView) header.findViewById(R.id.book_cover);

		bookName.setText(model.getBookName());
		bookAuthor.setText(model.getBookAuthor());
		
		String time = model.getLastTime();
		
		// Keeps only the first 10 characters of a longer time string; for example, a 19-character
		// date-time becomes its leading 10 characters. Empty or shorter values are shown as they
		// are.
		if(!TextUtils.isEmpty(time) && time.length()>10){
			time = time.substring(0, 10);
		}
		
		lastTime.setText("上次记录："+ time);
		// The initial count comes from the model, not from the list size; after a deletion it is
		// recomputed from the list.
		mCount.setText("共" + model.getNoteCount() + "条笔记");
		bitmapUtils.display(bookCover, model.getBookCover());

		// The header is added before setAdapter, which is the order older ListView versions
		// require.
		mListView.addHeaderView(header);
		mAdapter = new NoteDetailListAdapter(getActivity(), list, dbManager);
		mListView.setAdapter(mAdapter);


		mAdapter.SetOnItemClickListener(new NoteDetailListAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// The adapter holds this same list, so removing by position here and calling
				// notifyDataSetChanged keeps both in step.
				RMReadingNote note = list.get(position);
				String noteID = note.noteID;
				if (!TextUtils.isEmpty(noteID)) {
					boolean isDelete = dbManager.deleteNote(noteID);
					if (isDelete) {
						list.remove(position);
						mAdapter.notifyDataSetChanged();
						Util.showToast(getActivity(), "删除笔记成功");
						mCount.setText("共" + list.size() + "条笔记");
					}
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.note_back:
			kf.onBackPressed();
			break;

		default:
			break;
		}
	}


}
