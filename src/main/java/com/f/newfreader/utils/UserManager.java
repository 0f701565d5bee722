/*
 * Keeps the signed-in user's data in two places: the static currentUserInfo object in memory, and
 * the app's default SharedPreferences, where the key constants below hold the account, password,
 * user id, third-party login fields, the bookshelf mode and a list of guided screens. isLogin
 * reads only the in-memory object, while the getters read only preferences, so restoring a session
 * means copying stored values into currentUserInfo. saveLogin(true) copies from currentUserInfo
 * into preferences, so that object must be filled first. Every write here uses commit, which
 * blocks until the change is written to disk.
 */
package com.f.newfreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.f.newfreader.entities.UserInfo;

public class UserManager {

	// 当前用户信息
	public static UserInfo currentUserInfo = new UserInfo();
	private static final String USER_ID = "userid";
	private static final String KEY_USERNAME = "account";
	private static final String KEY_PASSWORD = "password";
	private static final String OTHER_TOKEN = "token";
	private static final String OTHER_LOGINNAME = "loginname";
	private static final String OTHER_NICK = "nick";
	private static final String OTHER_ICONURL = "iconurl";
	/**
	 * This key holds a single string of class names joined by "|"; setIsGuided appends to it and
	 * activityIsGuided searches it.
	 */
	private static final String ACTIVITY = "guide";
	private static final String SHELFBOOKMODE="shelfmode";
	
	
	/**是否为登录状态
	 * @return
	 */
	public static boolean isLogin() {
		// TextUtils.isEmpty is true for both null and "", so a user id blanked to "" by
		// saveLogin(false) counts as logged out, the same as one never set.
		return !TextUtils.isEmpty(currentUserInfo.getUserId());
	}

	/**保存书架模式
	 * @param context
	 * @param isGrid
	 */
	public static void saveMode(Context context,boolean isGrid){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SHELFBOOKMODE, isGrid).commit();		
	}
	
	/**获得书架模式
	 * @param context
	 */
	public static boolean getMode(Context context){
		// Falls back to true when nothing has been saved, so a fresh install gets the mode that
		// saveMode stores for isGrid == true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHELFBOOKMODE, true);
	}
	
	/**判断是否打开过本activity
	 * @param context
	 * @param className 判断本activity的引用路径
	 */
	public static boolean activityIsGuided(Context context, String className) {
		// A null context or a null or empty name returns false without reading preferences.
		if(context == null || className == null ||
				"".equalsIgnoreCase(className)){
			return false;
		}
		
		boolean isFind = false;

		String acts = PreferenceManager.getDefaultSharedPreferences(context).getString(ACTIVITY, "");

		// Matching ignores case. Example: a stored value of "|a.B|c.D" splits into "", "a.B" and
		// "c.D". The leading empty entry comes from setIsGuided's first append and never matches,
		// because empty names were rejected above.
		String[] classNames = acts.split("\\|");
		for (String string : classNames) {
			if (className.equalsIgnoreCase(string)) {
				isFind = true;
				break;
			}
		}
		return isFind;
	}

	/**设置本activity打开标识
	 * @param context
	 * @param className 本activity的引用路径
	 */
	public static void setIsGuided(Context context, String className) {
		if(context == null || className == null ||
				"".equalsIgnoreCase(className)){
			return;
		}
		String acts = PreferenceManager.getDefaultSharedPreferences(context).getString(ACTIVITY, "");

		// Each call appends "|" plus the name even if it is already stored, so the string grows by
		// one entry per call. Starting from "", the first call stores "|a.B".
		StringBuilder sb = new StringBuilder(acts);
		sb.append("|");
		sb.append(className);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ACTIVITY, sb.toString()).commit();
	}
	/**
	 * 保存用户id
	 * 
	 * @param context
	 * @param userID
	 */
	public static void saveUserID(Context context, String userID) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(USER_ID, userID).commit();
	}

	/**
	 * 获取用户id
	 * @param context
	 * @return
	 */
	public static String getUserID(Context context) {
		// Returns null if nothing was ever saved, but "" after saveLogin(false), so callers must
		// treat both as no user.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID, null);
	}

	/**
	 * 保存用户名
	 * 
	 * @param context
	 * @param username
	 */
	public static void saveAccount(Context context, String username) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(KEY_USERNAME, username).commit();
	}

	/**
	 * 获取用户名
	 * 
	 * @param context
	 * @return
	 */
	public static String getAccount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_USERNAME, null);
	}

	/**
	 * 保存密码
	 * 
	 * @param context
	 * @param password
	 */
	public static void savePassword(Context context, String password) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(KEY_PASSWORD, password).commit();
	}

	/**
	 * 获取密码
	 * 
	 * @param context
	 * @return
	 */
	public static String getPassword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PASSWORD, null);
	}

	/**
	 * 保存登录状态
	 * 
	 * @param context
	 * @param isLogin
	 */
	public static void saveLogin(Context context, boolean isLogin) {
		// The true branch copies account, password and id from currentUserInfo, so that object
		// must already be populated.
		if (isLogin) {
			saveAccount(context, currentUserInfo.getUserAccount());
			savePassword(context, currentUserInfo.getUserPassWord());
			saveUserID(context, currentUserInfo.getUserId());
		} else {
			// Logout stores empty strings instead of removing the keys, so these getters return ""
			// rather than null afterwards.
			saveAccount(context, "");
			savePassword(context, "");
			saveUserID(context, "");
			
			//退出后， 清除第三方登陆信息
			setOtherIconUrl(context, "");
			setOtherLoginName(context, "");
			setOtherNick(context, "");
			setOtherToken(context, "");
		}
	}

	/**
	 * 设置其他用户登陆token
	 */
	public static void setOtherToken(Context context, String token){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_TOKEN, token).commit();
	}
	
	/**
	 * 获取其他用户token
	 */
	public static String getOtherToken(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OTHER_TOKEN, null);
	}
	
	/**
	 * 设置其他用户登陆用户名
	 */
	public static void setOtherLoginName(Context context, String loginName){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_LOGINNAME, loginName).commit();
	}
	
	/**
	 * 获取其他用户登陆用户名
	 */
	public static String getOtherLoginName(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OTHER_LOGINNAME, null);
	}
	
	/**
	 * 设置其他用户登昵称
	 */
	public static void setOtherNick(Context context, String nick){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_NICK, nick).commit();
	}
	
	/**
	 * 获取其他用户昵称
	 */
	public static String getOtherNick(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OTHER_NICK, null);
	}
	
	/**
	 * 设置其他用户登头像地址
	 */
	public static void setOtherIconUrl(Context context, String url){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_ICONURL, url).commit();
	}
	
	/**
	 * 获取其他用户头像地址
	 */
	public static String getOtherIconUrl(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OTHER_ICONURL, null);
	}
}
