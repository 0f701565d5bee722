/*
 * Shows the user agreement from a bundled HTML asset in a WebView, with a back button that pops
 * this fragment off the back stack.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.f.newfreader.R;

/**
 * 用户协议
 */
public class UserAgreementFragment extends Fragment {
	private View view;
	private WebView web;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.useragreementf, container, false);
		web = (WebView) view.findViewById(R.id.webView1_user);
		
		// Back pops the fragment manager's stack rather than finishing the activity.
		view.findViewById(R.id.useragreeback).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
	
		
		// The page is read from the app's assets folder, so it loads without network access.
		web.loadUrl("file:///android_asset/useragreement.htm"); 
		return view;
	}

}
