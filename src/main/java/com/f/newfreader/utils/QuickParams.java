/*
 * Builds Android layout-parameter objects with preset width and height. Each subclass creates a
 * params object of its own type, starting as WRAP_CONTENT in both directions. The inherited
 * methods overwrite the width and height and return that same object, so new RL().fill_h(40)
 * yields a RelativeLayout.LayoutParams that is MATCH_PARENT wide and 40 high. Every call on one
 * wrapper changes and returns the one instance it holds.
 */
package com.f.newfreader.utils;

import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.RelativeLayout;

/**
 * 给控件设置参数的工具类
 * 
 */
public class QuickParams {

	/**
	 * Each subclass assigns t in its constructor before any method here can be used, and every
	 * method writes into that one object rather than a copy.
	 */
	public static class BaseParams<T extends ViewGroup.LayoutParams> {

		/**
		 * The object handed back by every method, so two calls on one wrapper return the same
		 * instance and the last call decides both sizes.
		 */
		protected T t;

		public T fill_wrap() {
			t.width = ViewGroup.LayoutParams.MATCH_PARENT;
			t.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			return t;
		}

		public T wrap_fill() {
			t.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			t.height = ViewGroup.LayoutParams.MATCH_PARENT;
			return t;
		}

		public T fill() {
			t.width = ViewGroup.LayoutParams.MATCH_PARENT;
			t.height = ViewGroup.LayoutParams.MATCH_PARENT;
			return t;
		}

		public T wrap() {
			t.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			t.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			return t;
		}

		public T size(int size) {
			// The chained assignment gives width and height one value, so size(48) gives a 48 by
			// 48 square.
			t.height = t.width = size;
			return t;
		}

		public T w_h(int w, int h) {
			t.width = w;
			t.height = h;
			return t;
		}

		public T wrap_h(int h) {
			t.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			t.height = h;
			return t;
		}

		public T fill_h(int h) {
			t.width = ViewGroup.LayoutParams.MATCH_PARENT;
			t.height = h;
			return t;
		}

		public T w_wrap(int w) {
			t.width = w;
			t.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			return t;
		}

		public T w_fill(int w) {
			t.width = w;
			t.height = ViewGroup.LayoutParams.MATCH_PARENT;
			return t;
		}

	}

	public static class VG extends BaseParams<ViewGroup.LayoutParams> {
		public VG() {
			// WRAP_CONTENT in both directions is the starting size until one of the inherited
			// methods changes it.
			t = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public static class Abs extends BaseParams<AbsListView.LayoutParams> {
		public Abs() {
			t = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public static class RL extends BaseParams<RelativeLayout.LayoutParams> {
		public RL() {
			t = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public static class Glry extends BaseParams<Gallery.LayoutParams> {
		public Glry() {
			t = new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

}
