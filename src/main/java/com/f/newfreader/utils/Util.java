package com.f.newfreader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.f.newfreader.adapter.BookCommentAdapter;
import com.f.newfreader.adapter.BookDetailAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Util {

	/** The comment list whose row opened the comment detail; it refreshes the reply/like counts. */
	public static BookCommentAdapter upd;
	/** The book detail comment list whose row opened the comment detail. */
	public static BookDetailAdapter bda;

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	// 6 to 16 letters or digits
	private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWiFiConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** A toast in the middle of the screen, for results the user must notice. */
	public static void seeToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** URL-encodes a query value as UTF-8. */
	public static String ChangeCode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static String timeFormat(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	public static String timeFormatForS(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
	}

	/** The extension of a file name or URL with its dot (".epub"), or "" when it has none. */
	public static String getExt(String path) {
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
	}

	/** Days from today to a "yyyy-MM-dd" date (anything after the date is ignored); negative once past. */
	public static int getBetweenDay(String date) throws ParseException {
		Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return Math.round((end.getTime() - today.getTimeInMillis()) / 86400000f);
	}

	public static boolean mobileMumVerify(String mobile) {
		return MOBILE.matcher(mobile).matches();
	}

	public static boolean mailAddressVerify(String mail) {
		return MAIL.matcher(mail).matches();
	}

	public static boolean passWordVerify(String password) {
		return PASSWORD.matcher(password).matches();
	}
}
