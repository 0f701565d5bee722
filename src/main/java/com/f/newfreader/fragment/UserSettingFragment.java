/*
 * Settings screen that shows the user's avatar or a default icon, a list of options built from a
 * string array, and a footer button that logs out. Tapping options 0, 1 and 3 swaps in the
 * account, binding or about fragment through the host KindsFragmentActivity, while option 2 only
 * shows a toast. Logging out clears the current user, saves the logged-out state and finishes the
 * activity with RESULT_OK.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.CircleImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSettingFragment extends Fragment{
	private ImageButton setback;//顶部返回按钮
	private ListView lv;//选项列表
	private View rootView;//fragment视图
	private View footerView;//列表底部视图，包含退出账户按钮
	private Button quit;//退出账户
	private CircleImageView headImage;
	private List<Map<String, Object>> datalist;//选项数据
	private BitmapUtils bitmapUtils;
	private KindsFragmentActivity kf;
	
	@Override
	public void onDestroyView() {
		// Dropping the view references lets the old views be collected while the fragment instance
		// itself is kept.
		headImage = null;
		lv = null;
		setback = null;
		footerView = null;
		rootView = null;
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		kf = (KindsFragmentActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settingfragment, container, false);
		footerView = inflater.inflate(R.layout.settingfooter, null);
		// initUI runs first, because initData fills headImage and lv, which initUI looks up.
		initUI();
		initData();
		return rootView;
	}

	private void initData() {
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		if(UserManager.isLogin()){
			// currentUserInfo is read for the icon URL only when logged in; otherwise a bundled
			// default icon is shown.
			bitmapUtils.display(headImage, UserManager.currentUserInfo.getIconUrl());
		}else{
			headImage.setImageResource(R.drawable.setheadicon);
		}
		String[] items = getResources().getStringArray(R.array.settingitems);
		datalist = new ArrayList<Map<String,Object>>();
		for(int i=0; i<items.length; i++){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", items[i]);
			// Every item except "绑定账户" gets an empty "desc"; that entry gets no "desc" key at all.
			if(!"绑定账户".equals(items[i])){
				map.put("desc", "");
			}
			// Each row binds the same arrow drawable to R.id.arrow.
			map.put("pic", R.drawable.itemarrow);
			datalist.add(map);
		}
		SimpleAdapter sa = new SimpleAdapter(getActivity(), datalist, R.layout.settingitem,
				new String[]{"name", "desc", "pic"}, 
				new int[]{R.id.itemtitle, R.id.desc, R.id.arrow});
		lv.setAdapter(sa);
	}

	private void initUI() {
		//左上返回按钮
		setback = (ImageButton) rootView.findViewById(R.id.settingback);
		setback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		headImage = (CircleImageView) rootView.findViewById(R.id.settingheadicon);
		lv = (ListView) rootView.findViewById(R.id.settinglist);
		// The footer is added before lv.setAdapter runs in initData, and it sits at position
		// items.length, after all option rows.
		lv.addFooterView(footerView);
		quit = (Button) footerView.findViewById(R.id.quituserbtn);
		quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserManager.currentUserInfo.clean();
				UserManager.saveLogin(kf, false);
				// RESULT_OK is returned to the activity that started this one for a result.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Fragment f = null;
				// position follows the order of R.array.settingitems. The footer row and any index
				// above 3 leave f null, so nothing is switched.
				switch(position){
					case 0:
						f = new UserAccountFragment();
						break;
					case 1:
						f = new UserBindingFragment();
						break;
					case 2:
						Util.showToast(getActivity(), "已是最新版本");
						break;
					case 3:
						f = new SoftAboutFragment();
						break;
				}
				if(f != null){
					kf.switchContent(f);
				}
			}
		});
	}
}
