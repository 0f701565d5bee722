/*
 * Shows the privacy policy from a bundled HTML asset in a WebView, with a back button that pops
 * the host's fragment back stack.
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

public class UserPrivacyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_privacy, container, false);
		WebView web = (WebView) rootView.findViewById(R.id.web_user_privacy);
		rootView.findViewById(R.id.useragreeback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		// The file URL points into the app's assets folder, so the page loads without a network
		// connection.
		web.loadUrl("file:///android_asset/privacy_policy.html");
		return rootView;
	}
}
