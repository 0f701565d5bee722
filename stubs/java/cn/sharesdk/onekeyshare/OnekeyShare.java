// Stand-in for ShareSDK's OnekeyShare (not the library): keeps what is set and offers the platforms in a dialog; nothing is sent anywhere.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {

	private static OnekeyShare lastShown;

	private final List<String> hidden = new ArrayList<String>();
	private String title;
	private String text;
	private String url;
	private String imagePath;
	private String customerLogoLabel;
	private View.OnClickListener customerLogoListener;
	private PlatformActionListener callback;

	/** The last OnekeyShare shown, so that what it holds can be read back. */
	public static OnekeyShare getLastShown() {
		return lastShown;
	}

	/** An extra entry of the dialog; picking it calls listener. */
	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
		customerLogoLabel = label;
		customerLogoListener = listener;
	}

	public void addHiddenPlatform(String platform) {
		hidden.add(platform);
	}

	/** The platforms are always offered in a dialog. */
	public void setDialogMode() {
	}

	/** Signing in has no client app to go through anyway. */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Lists the platforms not hidden and the extra entry. Picking a platform counts as shared:
	 * onComplete(platform, ACTION_SHARE, empty map) reaches the callback.
	 */
	public void show(Context context) {
		lastShown = this;
		final List<Platform> platforms = new ArrayList<Platform>();
		final List<String> labels = new ArrayList<String>();
		for (String name : new String[] { SinaWeibo.NAME, Wechat.NAME, QQ.NAME }) {
			if (!hidden.contains(name)) {
				Platform platform = ShareSDK.getPlatform(name);
				platforms.add(platform);
				labels.add(platform.getLabel());
			}
		}
		if (customerLogoListener != null) {
			labels.add(customerLogoLabel);
		}
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(labels.toArray(new String[0]), (dialog, which) -> {
					if (which == platforms.size()) {
						customerLogoListener.onClick(((AlertDialog) dialog).getListView());
					} else if (callback != null) {
						callback.onComplete(platforms.get(which), Platform.ACTION_SHARE, new HashMap<String, Object>());
					}
				}).show();
	}
}
