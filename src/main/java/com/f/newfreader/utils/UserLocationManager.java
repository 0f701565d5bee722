/*
 * Stores two pairs of strings in private SharedPreferences: a location under "user_location" and a
 * third-party login name and token under "other_login". The getters build a new HashMap each time,
 * using an empty string for any key never saved. The setters store each value's toString and
 * commit each key separately. clearinfo empties only the location file.
 */
package com.f.newfreader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class UserLocationManager {
	public static final String PREFERENCES_NAME = "user_location";
	public static final String PREFERENCES_LAT = "Latitude";
	/**
	 * The stored key is spelled "Lontitude". Changing it would hide values already saved under the
	 * old key.
	 */
	public static final String PREFERENCES_LON = "Lontitude";

	public static Map<String, Object> getLocation(Context context) {
		Map<String, Object> info = new HashMap<>();
		SharedPreferences share = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		// An empty string, not null, stands for a missing value, so callers must test for "".
		info.put(PREFERENCES_LAT, share.getString(PREFERENCES_LAT, ""));
		info.put(PREFERENCES_LON, share.getString(PREFERENCES_LON, ""));
		return info;
	}

	public static void setLocation(Context context, Map<String, Object> info) {
		SharedPreferences share = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Both keys must be present in info, or toString on the missing value throws
		// NullPointerException. Each commit writes to disk separately, so the two values are saved
		// in two steps.
		share.edit()
				.putString(PREFERENCES_LAT, info.get(PREFERENCES_LAT)
						.toString()).commit();
		share.edit()
				.putString(PREFERENCES_LON, info.get(PREFERENCES_LON)
						.toString()).commit();
	}

	public static final String OTHER_LOGIN = "other_login";
	public static final String LOGIN_NAME = "name";
	public static final String LOGIN_TOKEN = "token";

	public static Map<String, Object> getOtherInfo(Context context) {
		Map<String, Object> info = new HashMap<>();
		SharedPreferences share = context.getSharedPreferences(OTHER_LOGIN,
				Context.MODE_PRIVATE);
		info.put(LOGIN_TOKEN, share.getString(LOGIN_TOKEN, ""));
		info.put(LOGIN_NAME, share.getString(LOGIN_NAME, ""));
		return info;
	}

	public static void setOtherInfo(Context context, Map<String, Object> info) {
		SharedPreferences share = context.getSharedPreferences(OTHER_LOGIN,
				Context.MODE_PRIVATE);
		// Same pattern as setLocation: both LOGIN_TOKEN and LOGIN_NAME must be in the map.
		share.edit().putString(LOGIN_TOKEN, info.get(LOGIN_TOKEN).toString())
				.commit();
		share.edit().putString(LOGIN_NAME, info.get(LOGIN_NAME).toString())
				.commit();
	}

	// 清除保存的位置信息
	public static void clearinfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Clears every key in "user_location", while the "other_login" data stays.
		editor.clear();
		editor.commit();
	}
}
