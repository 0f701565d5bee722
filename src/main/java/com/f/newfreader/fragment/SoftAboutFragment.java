/*
 * A back-only page that shows the about-the-app layout.
 */
package com.f.newfreader.fragment;

import com.f.newfreader.R;

/**
 * 关于软件
 */
public class SoftAboutFragment extends BackPageFragment {
	public SoftAboutFragment() {
		super(R.layout.softaboutfragment);
	}
}
