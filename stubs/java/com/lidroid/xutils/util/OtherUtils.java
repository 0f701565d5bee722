// Stand-in for xUtils' OtherUtils (not the library): the app's disk cache directory.
package com.lidroid.xutils.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OtherUtils {

	/** The external cache dir when storage is mounted, else the internal one, + "/" + dirName. */
	public static String getDiskCacheDir(Context context, String dirName) {
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? context.getExternalCacheDir() : null;
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getPath() + File.separator + dirName;
	}
}
