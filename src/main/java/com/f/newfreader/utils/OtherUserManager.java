package com.f.newfreader.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers whose book lists are being viewed (another user's login name); none means the
 * current user's own.
 */
public class OtherUserManager {

	private static final String OTHER_USERNAME = "otherusername";

	public static void setOtherUserName(Context context, String name) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(OTHER_USERNAME, name).commit();
	}

	public static String getOtherUserName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OTHER_USERNAME, null);
	}

	public static void clearinfo(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(OTHER_USERNAME).commit();
	}
}
