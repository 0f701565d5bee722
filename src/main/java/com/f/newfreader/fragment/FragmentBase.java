/*
 * Base fragment that tracks whether the fragment is between onResume and onStop and owns one
 * progress dialog. showProgress does nothing while stopped; closeProgress dismisses and drops the
 * dialog.
 */
package com.f.newfreader.fragment;

import android.support.v4.app.Fragment;

import rmkj.lib.read.view.ProgressHUD;

/**
 * fragment的基类，处理onstop活动状态和dialog对话框
 * 
 */
public class FragmentBase extends Fragment {
	protected boolean isActivityShow = true;

	@Override
	public void onResume() {
		super.onResume();
		isActivityShow = true;

	}

	@Override
	public void onStop() {
		super.onStop();
		isActivityShow = false;
	}

	/*************************************************** Dialog对话框 ***************************************************/

	private ProgressHUD dialog;

	public void showProgress(String text) {
		if (isActivityShow) {
			// Reuses a dialog that is already open by only changing its message.
			if (dialog == null) {
				dialog = ProgressHUD.show(getActivity(), text, true, true, null);
			} else {
				dialog.setMessage(text);
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	public void closeProgress() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

}
