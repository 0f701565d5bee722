/*
 * Lists the logged-in user's reading notes as one entry per book and opens that book's note
 * details on tap. Each onResume requeries the local database and rebuilds the adapter and layout
 * manager, so changes made on the detail screen show up on return. The tapped UserNoteModel is
 * sent to KindsFragmentActivity under "model", with "UserNoteDetailFragment" as the fragment name,
 * which is where the detail screen reads it.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.adapter.NoteListAdapter;
import com.f.newfreader.entities.UserNoteModel;
import com.f.newfreader.utils.DBUtil;
import com.f.newfreader.utils.UserManager;

import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;

public class UserNoteFragment extends FragmentBase implements
		View.OnClickListener {

	private RecyclerView mListView;// 笔记列表
	private View mView;
	private ImageButton mBack;
	private TextView mTotalText;

	private KindsFragmentActivity kf;

	/**
	 * Raw newest-note rows, one per book, which getList converts into list.
	 */
	private List<RMReadingNote> DBlist = new ArrayList<RMReadingNote>();
	private List<UserNoteModel> list = new ArrayList<UserNoteModel>();
	protected RMReadingManager dbManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		kf = (KindsFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.user_note_list_faragment, container,	false);
		initView();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// initData must run first, because getList reads the DBlist and dbManager it sets.
		initData();
		getList();
	}

	private void initView() {
		mListView = (RecyclerView) mView.findViewById(R.id.note_list);
		mTotalText = (TextView) mView.findViewById(R.id.total_note);
		mBack = (ImageButton) mView.findViewById(R.id.note_back);
		mBack.setOnClickListener(this);
	}

	private void initData() {
		// When logged out, DBlist and dbManager keep their earlier values; on the first resume
		// those are an empty list and null.
		if (UserManager.isLogin()) {
			
			dbManager = new RMReadingManager(getActivity(), null, null);
			if (dbManager != null) {
				// For each book_key the subquery finds the latest create_time, so each book
				// contributes its newest note; two notes sharing that exact time would both be
				// returned. The placeholder limits rows to the current account's loginName.
				String sql = "select * from tb_book_notes a where create_time="
						+ "(select max(create_time) from tb_book_notes "
						+ "where book_key=a.book_key) and loginName=?";
				DBlist = dbManager
						.queryLoginNotes(sql, UserManager.getAccount(getActivity()));
			}
		}
	}

	private void getList() {

		// DBUtil builds the UserNoteModel entries from the raw rows and dbManager. list is
		// reassigned, so the click handler below reads the new one.
		list = DBUtil.getDBList(DBlist, dbManager);

		NoteListAdapter adapter = new NoteListAdapter(getActivity(), list);
		mListView.setAdapter(adapter);

		adapter.notifyDataSetChanged();

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.scrollToPosition(0);
		mListView.setLayoutManager(layoutManager);
		mListView.setHasFixedSize(true);
		// The total counts book entries in list, not individual notes.
		mTotalText.setText("共" + list.size() + "条读书笔记");
		
		adapter.SetOnItemClickListener(new NoteListAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				UserNoteModel model = list.get(position);
				Intent intent = new Intent(getActivity(),
						KindsFragmentActivity.class);
				intent.putExtra("fgname", "UserNoteDetailFragment");
				intent.putExtra("model", model);
				startActivity(intent);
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
