/*
 * A back-only page that shows the password-recovery success layout.
 */
package com.f.newfreader.fragment;

import com.f.newfreader.R;

/**
 * 找回密码成功页
 */
public class LosepassSuccessFragment extends BackPageFragment {
	public LosepassSuccessFragment() {
		super(R.layout.losepasssuccessfragment);
	}
}
