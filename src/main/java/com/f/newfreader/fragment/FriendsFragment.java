/*
 * Hosts three tabbed child pages in a ViewPager driven by a tab indicator. The inflated root is
 * cached, so the pager and adapter are built once and the same view is returned on later
 * onCreateView calls.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.f.newfreader.R;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.wig.TabPageIndicator;

/**
 * 好友模块
 *
 */
public class FriendsFragment extends Fragment{

	private static final String[] items={"我的好友","书评广场","附近的人"};
	private MainActivity ma;
	private View rootView;
	private ViewPager mViewPager;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a MainActivity; onActivityCreated uses it to clear its back listener.
		this.ma=(MainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView==null)
		{
			// Inflates through a themed context so the tab indicator picks up the indicator theme.
			Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_PageIndicatorDefaults);
		    LayoutInflater themedInflater = inflater.cloneInContext(context);
			this.rootView=themedInflater.inflate(R.layout.bookfriendfragment, container,false);
			init();
		}
		ViewGroup parent=(ViewGroup) rootView.getParent();
		// A cached view may still be attached to its previous container, and a view cannot be
		// added to two parents, so it is detached first.
		if(parent!=null)
		{
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//父接口监听取消
		ma.setFBackListener(null);
	}
	
	public void init()
	{
		// The child fragment manager keeps the pages owned by this fragment rather than the
		// activity.
		PageAdapter mPagerAdapter=new PageAdapter(getChildFragmentManager());
		mViewPager=(ViewPager) rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		TabPageIndicator mIndicator=(TabPageIndicator) rootView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
	}
	
	private class PageAdapter extends FragmentPagerAdapter{
		
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f=null;
			// getCount returns three, so the modulo leaves position unchanged and the default
			// branch is not reached.
			switch (position % items.length) {
			case 0:
				f=new MyFriendFragment();
				break;
			case 1:
				f=new BookReviewfragment();
				break;
			case 2:
				f=new UserNearbyFragment();
				break;
			default:
				break;
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return items[position % items.length];
		}

		@Override
		public int getCount() {
			return items.length;
		}
	}
}
