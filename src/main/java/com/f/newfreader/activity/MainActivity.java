/*
 * Hosts the four-tab main screen, where a RadioGroup picks which of four fragments fills the main
 * frame. Each fragment is created once in the tabs array and reused: a switch detaches the visible
 * one and either reattaches the chosen one or adds it the first time. Back presses go first to
 * whichever fragment last registered through setFBackListener, and the app exits through
 * SystemExit when that fragment declines.
 */
package com.f.newfreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.f.newfreader.R;
import com.f.newfreader.fragment.BookShelfFragment;
import com.f.newfreader.fragment.BookStoreFragment;
import com.f.newfreader.fragment.FriendsFragment;
import com.f.newfreader.fragment.UserCenterFragment;
import com.f.newfreader.utils.SystemExit;

/**
 * 主界面：书架、书城、书友、我的 四个标签页。
 * 每个标签的fragment只创建一次，切换时detach/attach，视图重建时各fragment在onActivityCreated中重新登记返回键监听
 */
public class MainActivity extends ActivityBase implements RadioGroup.OnCheckedChangeListener {
	/**
	 * The order must match the RadioGroup's child order, because onCheckedChanged maps the checked
	 * button's child index straight into this array.
	 */
	private Fragment[] tabs = {new BookShelfFragment(), new BookStoreFragment(),
			new FriendsFragment(), new UserCenterFragment()};
	private Fragment current;
	/**
	 * Only one listener is held, so a later setFBackListener call replaces the earlier one.
	 */
	private FragmentBackClick backClick;

	/** 当前标签页处理返回键，返回true表示已处理 */
	public interface FragmentBackClick {
		boolean onBackClick();
	}

	public void setFBackListener(FragmentBackClick backClick) {
		this.backClick = backClick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		RadioGroup tabbar = (RadioGroup) findViewById(R.id.main_tabs);
		tabbar.setOnCheckedChangeListener(this);
		// Calls the handler directly to show the shelf tab on first launch; current is still null
		// here, so nothing is detached.
		onCheckedChanged(tabbar, R.id.tab_shelf);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Uses the button's position in the group, not its id; for example, the third button gives
		// index 2, which is the friends fragment.
		Fragment f = tabs[group.indexOfChild(group.findViewById(checkedId))];
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (current != null) {
			transaction.detach(current);
		}
		// A fragment that was shown and then switched away from is detached and only needs
		// reattaching, while one never shown is added to the frame.
		if (f.isDetached()) {
			transaction.attach(f);
		} else {
			transaction.add(R.id.main_frame, f);
		}
		transaction.commit();
		// Remembered so that the next switch knows which fragment to detach.
		current = f;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 阅读界面由ReadingHelper以activity启动，结果交给书架
		if (requestCode == 257) {
			// Only the shelf fragment at index 0 receives results for this request code.
			tabs[0].onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// A listener returning true consumes the press; otherwise the whole app exits.
		if (backClick != null && backClick.onBackClick()) {
			return;
		}
		SystemExit.exit();
	}
}
