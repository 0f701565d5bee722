/*
 * Offers binding of the account to Sina or WeChat. Each row's click starts ShareUtil's
 * authorization with the matching type constant, and the back button defers to the activity's back
 * handling. Views are looked up once in initUI and dropped in onDestroyView.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.ShareUtil;

public class UserBindingFragment extends FragmentBase implements View.OnClickListener{
	private View rootView;
	private ImageButton mBack;
	private LinearLayout sina;
	private LinearLayout weixin;
	private KindsFragmentActivity kf;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a KindsFragmentActivity, since the context is cast directly and any
		// other host throws ClassCastException.
		kf = (KindsFragmentActivity) context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params are not resolved against the
		// container.
		rootView = inflater.inflate(R.layout.userbindfragment, null);
		initUI();
		return rootView;
	}
	private void initUI() {
		mBack = (ImageButton) rootView.findViewById(R.id.bindback);
		sina = (LinearLayout) rootView.findViewById(R.id.sina);
		weixin = (LinearLayout) rootView.findViewById(R.id.weixin);
		
		mBack.setOnClickListener(this);
		sina.setOnClickListener(this);
		weixin.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina://新浪
			  ShareUtil.Auth(getActivity(),ShareUtil.AUTH_SINA);
			break;
		case R.id.weixin://微信
			  ShareUtil.Auth(getActivity(),ShareUtil.AUTH_WEIXIN);
			break;
		case R.id.bindback://返回
			getActivity().onBackPressed();
			break;
		default:
			break;
		}
	}
	@Override
	public void onDestroyView() {
		// Clearing the view fields lets the inflated views be released while the fragment object
		// itself stays alive.
		rootView = null;
		mBack = null;
		sina = null;
		weixin = null;// 微信
		super.onDestroyView();
	}

}
