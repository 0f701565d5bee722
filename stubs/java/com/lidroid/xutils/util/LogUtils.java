// Stand-in for xUtils' LogUtils (not the library): error logging through android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	public static void e(String msg, Throwable tr) {
		Log.e("xUtils", msg, tr);
	}
}
