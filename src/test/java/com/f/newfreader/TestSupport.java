package com.f.newfreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the tests share: the stub server (one per JVM, as Urls reads its address once) and waiting for work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stub server once and points Urls at it; call before any app class reads Urls. */
	public static synchronized void startServer() {
		if (System.getProperty("newfreader.server") == null) {
			try {
				System.setProperty("newfreader.server", "http://127.0.0.1:" + StubServer.start(0).port());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper (and lets background requests finish) until the condition holds, or fails; a condition
	 * that throws (a view or list not there yet) is asked again. */
	public static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Exception last = null;
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) {
				if (last != null) {
					throw new RuntimeException(last);
				}
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs in as the app does after login.do: the session is filled from the answer and the account saved. */
	public static void login(String loginName, String password) throws Exception {
		com.f.newfreader.utils.JsonParser.prepareLogin(
				get("/mobilereader/login.do?loginName=" + loginName + "&passWord=" + password));
		if (!com.f.newfreader.utils.UserManager.isLogin()) {
			throw new AssertionError("login failed for " + loginName);
		}
		com.f.newfreader.utils.UserManager.currentUserInfo.setUserPassWord(password);
		com.f.newfreader.utils.UserManager.saveLogin(org.robolectric.RuntimeEnvironment.getApplication(), true);
	}

	/** Registers a new user on the stub server, with the password "p1", for a test that changes server state. */
	public static String newUser(String prefix) throws Exception {
		String name = prefix + System.nanoTime();
		get("/mobilereader/register.do?loginName=" + name + "&passWord=p1");
		return name;
	}

	/** A GET to the stub server, as another client would make it. */
	public static String get(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("newfreader.server") + pathAndQuery)
				.openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
