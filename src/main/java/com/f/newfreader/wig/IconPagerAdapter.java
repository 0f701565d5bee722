package com.f.newfreader.wig;

/**
 * Interface for a PagerAdapter to supply icon resources corresponding to each
 * page.
 */
public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at <code>index</code> in the adapter.
	 */
	int getIconResId(int index);

	// From PagerAdapter
	/**
	 * Return the number of views available.
	 */
	int getCount();
}
