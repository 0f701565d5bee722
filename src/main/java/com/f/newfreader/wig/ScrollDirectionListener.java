/*
 * Callback pair that reports whether a scroll moved up or down.
 */
package com.f.newfreader.wig;

public interface ScrollDirectionListener {
	 void onScrollUp();
	 void onScrollDown();
}
