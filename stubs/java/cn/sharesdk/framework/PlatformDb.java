// Stand-in for ShareSDK's PlatformDb (not the library): the account a Platform stand-in signed in with.
package cn.sharesdk.framework;

public class PlatformDb {

	String token;
	String userId;
	String userName;

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/** Empty: the stand-in account has no picture. */
	public String getUserIcon() {
		return "";
	}
}
