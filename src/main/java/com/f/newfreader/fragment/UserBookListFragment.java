/*
 * Shows tabbed book lists for either the signed-in user or another user, depending on extras in
 * the host activity's intent. onCreate reads those extras. initUI then picks the tab titles from a
 * string array and binds a ViewPager to a TabPageIndicator. BookListAdapter creates one child
 * fragment per tab. Leaving by the back button, or destroying the view, clears OtherUserManager's
 * data.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.OtherUserManager;
import com.f.newfreader.wig.NoScrollViewPager;
import com.f.newfreader.wig.TabPageIndicator;

/**
 * 用户书单
 */
public class UserBookListFragment extends Fragment implements View.OnClickListener{
	private View rootView;
	private String[] items;
	private ImageButton back;
	/**
	 * True when viewing another user's lists, read from the "is_other" extra.
	 */
	private boolean isOther = false;
	/**
	 * The other user's "sex_other" extra, kept only when non-empty.
	 */
	private String gender = null;
	private KindsFragmentActivity kf;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a KindsFragmentActivity; it supplies the themed context and the back
		// action.
		kf = (KindsFragmentActivity) context;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOther = getActivity().getIntent().getBooleanExtra("is_other", false);
		if(!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("sex_other"))){
			gender = getActivity().getIntent().getStringExtra("sex_other");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflating through a ContextThemeWrapper applies the page indicator theme to this layout
		// only, so TabPageIndicator gets its tab styles without changing the activity theme.
		Context context = new ContextThemeWrapper(kf,R.style.Theme_PageIndicatorDefaults);
		LayoutInflater mInflater = inflater.cloneInContext(context); 
		rootView =  mInflater.inflate(R.layout.userbooklistfragment,container,false);
		initUI();
		return rootView;
	}
	private void initUI() {
		back = (ImageButton) rootView.findViewById(R.id.userbooklistback);
		back.setOnClickListener(this);
		// Another user whose gender is "1" gets the othermanbooklists titles, and any other value,
		// including none, gets otherwomanbooklists. The user's own view uses booklists.
		if(isOther){
			if(!TextUtils.isEmpty(gender) && "1".equals(gender)){
				items = getActivity().getResources().getStringArray(R.array.othermanbooklists);
			}else{
				items = getActivity().getResources().getStringArray(R.array.otherwomanbooklists);
			}
			
		}else{
			items = getActivity().getResources().getStringArray(R.array.booklists);
		}
		 
		  //为adapter对象添加数据  
		BookListAdapter adapter = new BookListAdapter(getChildFragmentManager());
		ViewPager pager = (NoScrollViewPager) rootView.findViewById(R.id.pager);  
	    // The adapter is built on the child fragment manager, so the tab fragments live inside
	    // this fragment.
	    pager.setAdapter(adapter);  
	    TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);  
	    indicator.setViewPager(pager); 
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userbooklistback://返回
			// OtherUserManager's data is cleared before leaving this screen.
			OtherUserManager.clearinfo(getActivity());
			kf.onBackPressed();
			break;

		default:
			break;
		}
	}
	
	private class BookListAdapter extends FragmentPagerAdapter {

        public BookListAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

    		Fragment fragment = null;
    		// The position modulo the title count picks the fragment: 0 gives UserBorrowFragment,
    		// 1 gives UserBuyFragment, 2 gives AllTheChipsFragment. With three titles, position 1
    		// gives 1 % 3 = 1 and a UserBuyFragment.
    		switch (position % items.length) {
    		case 0:
    			fragment = new UserBorrowFragment();
    			break;
    		case 1:
    			fragment = new UserBuyFragment();
    			break;
    		case 2:
    			fragment = new AllTheChipsFragment();
    			break;

    		default:
    			break;
    		}
    		return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	return items[position % items.length];
        }

        @Override
        public int getCount() {
        	// One page per title, so the length of the chosen array sets the tab count.
        	return items.length;
        }
    }
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing here as well covers leaving the screen without the back button; isOther and
		// gender are reset too.
		OtherUserManager.clearinfo(getActivity());
		isOther = false;
		gender = null;
	}
}
