/*
 * Base for pages that only show a layout id given by the subclass and leave when its back view is
 * tapped, using the activity's own back handling.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.f.newfreader.R;

/**
 * 只有返回键的页面：显示layout，点back返回
 */
abstract class BackPageFragment extends Fragment {
	private final int layout;

	BackPageFragment(int layout) {
		this.layout = layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(layout, container, false);
		// Every layout used here must contain a view with the id back; otherwise findViewById
		// returns null and this line throws.
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return view;
	}
}
