/*
 * Shows the messages page in the layout handed to the superclass, and fills its message_frame with
 * a UserBorrowFragment as a child fragment.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.f.newfreader.R;

/**
 * 消息：借阅申请与借阅记录（内嵌UserBorrowFragment，在此同意或拒绝别人的借阅申请）
 */
public class UserMessageFragment extends BackPageFragment {
	public UserMessageFragment() {
		super(R.layout.usermessagefragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Only on first creation: after a restore, the child fragment manager brings back the
		// earlier child itself, and replacing it again would build a second one.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.replace(R.id.message_frame, new UserBorrowFragment()).commit();
		}
		return view;
	}
}
