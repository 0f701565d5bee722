/*
 * ViewPager pages that extend this class are told through setUserVisibleHint, which records
 * visibility in isVisible and then calls lazyLoad each time the page becomes visible.
 */
package com.f.newfreader.fragment;

/**
 * 懒加载fragment的基类：页面第一次对用户可见时才加载数据（用于ViewPager中的页面）
 */
public abstract class LazyLoadFragmentBase extends FragmentBase {
	protected boolean isVisible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			lazyLoad();
		}
	}

	/** 可见时调用，子类自行判断是否已准备好、是否已加载过 */
	protected abstract void lazyLoad();
}
