// Stand-in for the reading engine's RMDeviceUtils (not the library): a stable device id, the MD5 of ANDROID_ID.
package rmkj.lib.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class RMDeviceUtils {
	public static String getDeviceUniqueString(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(id).getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(id);
		}
	}
}
