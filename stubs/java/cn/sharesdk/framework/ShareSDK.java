// Stand-in for ShareSDK's ShareSDK (not the library): hands out the platform stand-ins by name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	static Context context;
	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
		ShareSDK.context = context.getApplicationContext();
	}

	/** The same instance for a name each time; null for an unknown name. */
	public static synchronized Platform getPlatform(String name) {
		if (!platforms.containsKey(name)) {
			platforms.put(name, SinaWeibo.NAME.equals(name) ? new SinaWeibo() : QQ.NAME.equals(name) ? new QQ()
					: Wechat.NAME.equals(name) ? new Wechat() : null);
		}
		return platforms.get(name);
	}
}
