/*
 * A back-only page that shows the registration success layout.
 */
package com.f.newfreader.fragment;

import com.f.newfreader.R;

/**
 * 注册成功页
 */
public class RegisterSuccessFragment extends BackPageFragment {
	public RegisterSuccessFragment() {
		super(R.layout.registersuccessfragment);
	}
}
