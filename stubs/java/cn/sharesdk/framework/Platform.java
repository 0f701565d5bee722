// Stand-in for ShareSDK's Platform (not the library): signs in without any authentication, with a local account of this device, and reports back; nothing is sent.
package cn.sharesdk.framework;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final String name;
	private final String label;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	protected Platform(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	/** The name shown to the user. */
	public String getLabel() {
		return label;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return db.token != null;
	}

	public void removeAccount() {
		db.token = null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** There is no client app to sign in through, so this changes nothing. */
	public void SSOSetting(boolean disabled) {
	}

	public void authorize() {
		signIn(ACTION_AUTHORIZING);
	}

	public void showUser(String account) {
		signIn(ACTION_USER_INFOR);
	}

	/**
	 * Fills the db with this device's account of the platform (an id kept in the preferences, made
	 * on first use) and a fresh token, then reports onComplete (with an empty map: the app reads the db).
	 */
	private void signIn(final int action) {
		SharedPreferences prefs = ShareSDK.context.getSharedPreferences("sharesdk_standin", 0);
		db.userId = prefs.getString(name, null);
		if (db.userId == null) {
			db.userId = name + "_" + UUID.randomUUID().toString().substring(0, 8);
			prefs.edit().putString(name, db.userId).apply();
		}
		db.userName = label + "用户";
		db.token = UUID.randomUUID().toString();
		MAIN.post(() -> {
			if (listener != null) {
				listener.onComplete(this, action, new HashMap<String, Object>());
			}
		});
	}
}
