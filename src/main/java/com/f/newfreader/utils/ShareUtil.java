/*
 * Opens ShareSDK's one-key share dialog and starts third-party login. Each share overload
 * initialises the SDK, hides QQ, uses dialog mode and turns off SSO. It sets truncated text, a
 * link and an optional image. The first overload may add a custom tile that calls the static
 * listener. The second reports the outcome through ShareListener. Auth and AuthLogin map a channel
 * constant to a platform and clear any stored account first. Both require the Context to implement
 * PlatformActionListener.
 */
package com.f.newfreader.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.f.newfreader.R;

public class ShareUtil {

	public static final int AUTH_SINA = 0;
	public static final int AUTH_QQ = 1;
	public static final int AUTH_WEIXIN = 2;

	/**
	 * Set through setListener and read only when the custom tile is tapped, so it must be set
	 * before then.
	 */
	private static ShareToFListener listener;

	public static void showShare(Context context, String text, String path,
			boolean isShareComment, String bookurl) {

		ShareSDK.initSDK(context);
		final OnekeyShare oks = new OnekeyShare();

		// The custom tile is added only for shares that are not comments.
		if (!isShareComment) {
			oks.setCustomerLogo(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.shiliukai),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.shiliukai), "书友圈",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.sharetoF();
						}
					});
		}
		oks.addHiddenPlatform(QQ.NAME);
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();

		// The next text line cuts a message to its first 130 characters plus "...", so 200
		// characters become 133.
		oks.setTitle("分享");
		// 分享文本，超过130个字时截断
		oks.setText(text.length() > 130 ? text.substring(0, 130) + "..." : text);
		
		if (!TextUtils.isEmpty(bookurl)) {
			oks.setUrl(bookurl);
		} else {
			// Used when bookurl is null or empty.
			oks.setUrl(Urls.server + "/111/index.jhtml?app=1");
		}
		// An image is attached only when a path is given, and the file at that path must exist.
		if (!TextUtils.isEmpty(path)) {
			oks.setImagePath(path);// 确保SDcard下面存在此张图片
		}
		oks.show(context);
	}

	public static void showShare(Context context, String text, String path,
			String bookurl) {

		ShareSDK.initSDK(context);
		final OnekeyShare oks = new OnekeyShare();
		oks.addHiddenPlatform(QQ.NAME);
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();

		oks.setTitle("分享");
		// 分享文本，超过130个字时截断
		oks.setText(text.length() > 130 ? text.substring(0, 130) + "..." : text);
		
		if (!TextUtils.isEmpty(bookurl)) {
			oks.setUrl(bookurl);
		} else {
			oks.setUrl(Urls.server + "/111/index.jhtml?app=1");
		}
		if (!TextUtils.isEmpty(path)) {
			oks.setImagePath(path);// 确保SDcard下面存在此张图片
		}
		
        // Each call makes a new listener, but the outcome goes to ShareListener's static result.
        oks.setCallback(new ShareListener());
		
		oks.show(context);
	}

	public static String getShareContentForBookDetailBean(String name) {
		return String.format(
				"我在#十六开阅读#看到一本很精彩的电子书《%s》期待与您分享.", name);
	}

	public static String getShareContentForAllChipBean(String name) {
		return String.format(
				"我在#十六开阅读#发现了一个不错的众筹项目《%s》期待您的参与.", name);
	}

	public static String getShareContent(String name) {
		return String.format(
				"我在 十六开阅读 看到一本很精彩的电子书《%s》期待与您分享.", name);
	}

	public static void AuthLogin(Context context, int channel) {
		ShareSDK.initSDK(context);
		Platform plat = null;
		// Any other channel value leaves plat null, and the method then does nothing.
		switch (channel) {
		case AUTH_SINA:
			plat = ShareSDK.getPlatform(SinaWeibo.NAME);
			break;
		case AUTH_QQ:
			plat = ShareSDK.getPlatform(QQ.NAME);
			break;
		case AUTH_WEIXIN:
			plat = ShareSDK.getPlatform(Wechat.NAME);
			break;
		default:
			break;
		}

		if (plat != null) {
			// Removing a still-valid account makes the user sign in again instead of reusing old
			// credentials.
			if (plat.isAuthValid()) {
				plat.removeAccount();// 移除当前登录用户资料
			}
			// The cast throws ClassCastException unless the Context implements
			// PlatformActionListener. That object receives the login callbacks.
			plat.setPlatformActionListener((PlatformActionListener) context);
			plat.SSOSetting(true);
			// Asks the platform for user information, which starts authorization first because the
			// account was cleared.
			plat.showUser(null);
		}
	}

	public static void Auth(Context context, int channel) {

		ShareSDK.initSDK(context);
		Platform plat = null;
		switch (channel) {
		case AUTH_SINA:
			plat = ShareSDK.getPlatform(SinaWeibo.NAME);
			break;
		case AUTH_QQ:
			plat = ShareSDK.getPlatform(QQ.NAME);
			break;
		case AUTH_WEIXIN:
			plat = ShareSDK.getPlatform(Wechat.NAME);
			break;
		default:
			break;
		}

		if (plat != null) {
			if (plat.isAuthValid()) {
				plat.removeAccount();// 移除当前登录用户资料
			}
			plat.setPlatformActionListener((PlatformActionListener) context);
			// Unlike AuthLogin, this only authorizes and does not request user information.
			plat.authorize();
		}
	}

	public static void setListener(ShareToFListener mlistener) {
		listener = mlistener;
	}

	public interface ShareToFListener {
		public void sharetoF();
	}

}
