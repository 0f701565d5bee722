// Stand-in for xUtils' HttpUtils (not the library): requests and file downloads over HttpURLConnection, callbacks on the main looper.
package com.lidroid.xutils;

import android.os.SystemClock;
import android.util.LruCache;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.HttpHandler.State;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	/** GET bodies by URL: {time of arrival, body}. */
	private static final LruCache<String, Object[]> CACHE = new LruCache<String, Object[]>(100);

	private long cacheExpiry = 60 * 1000;

	/** Answers of this instance's GETs may come from a cached body younger than expiry ms (0: never). */
	public void configCurrentHttpCacheExpiry(long expiry) {
		cacheExpiry = expiry;
	}

	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		return send(method, url, null, callBack);
	}

	/** Only a GET without params may be answered from, and goes into, the cache. */
	public HttpHandler<String> send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			RequestCallBack<String> callBack) {
		final HttpHandler<String> handler = new HttpHandler<String>(callBack);
		final boolean cacheable = method == HttpRequest.HttpMethod.GET && params == null;
		final long expiry = cacheExpiry;
		POOL.execute(() -> {
			handler.post(State.STARTED, RequestCallBack::onStart);
			Object[] cached = cacheable ? CACHE.get(url) : null;
			long age = cached == null ? -1 : SystemClock.elapsedRealtime() - (Long) cached[0];
			if (age >= 0 && age < expiry) {
				handler.post(State.SUCCESS, c -> c.onSuccess(new ResponseInfo<String>((String) cached[1])));
				return;
			}
			try {
				HttpURLConnection conn = open(method, url, 0);
				if (params != null) {
					params.writeTo(conn);
				}
				check(conn);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (!copy(handler, conn, out, 0)) {
					return;
				}
				String body = out.toString("UTF-8");
				if (cacheable) {
					CACHE.put(url, new Object[] { SystemClock.elapsedRealtime(), body });
				}
				handler.post(State.SUCCESS, c -> c.onSuccess(new ResponseInfo<String>(body)));
			} catch (IOException e) {
				fail(handler, e);
			}
		});
		return handler;
	}

	/**
	 * Saves url to target. With autoResume an existing file is continued by a Range request (kept
	 * only if the server answers 206). autoRename is not served: the app always passes false.
	 */
	public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
			final boolean autoRename, RequestCallBack<File> callBack) {
		final HttpHandler<File> handler = new HttpHandler<File>(callBack);
		POOL.execute(() -> {
			handler.post(State.STARTED, RequestCallBack::onStart);
			File file = new File(target);
			long from = autoResume && file.exists() ? file.length() : 0;
			try {
				HttpURLConnection conn = open(HttpRequest.HttpMethod.GET, url, from);
				check(conn);
				boolean append = from > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
				file.getParentFile().mkdirs();
				boolean done;
				try (OutputStream out = new FileOutputStream(file, append)) {
					done = copy(handler, conn, out, append ? from : 0);
				}
				if (done) {
					handler.post(State.SUCCESS, c -> c.onSuccess(new ResponseInfo<File>(file)));
				}
			} catch (IOException e) {
				fail(handler, e);
			}
		});
		return handler;
	}

	private static HttpURLConnection open(HttpRequest.HttpMethod method, String url, long from) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method.name());
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		if (from > 0) {
			conn.setRequestProperty("Range", "bytes=" + from + "-");
		}
		return conn;
	}

	/** Fails on an error status, before anything is written. */
	private static void check(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code >= 300) {
			throw new IOException(code + " " + conn.getResponseMessage());
		}
	}

	/** Copies the body, reporting onLoading at most every 200 ms; false when cancelled meanwhile. */
	private static boolean copy(HttpHandler<?> handler, HttpURLConnection conn, OutputStream out, long current)
			throws IOException {
		long length = conn.getContentLengthLong();
		final long total = length < 0 ? -1 : current + length;
		long last = 0;
		byte[] buf = new byte[8192];
		try (InputStream in = conn.getInputStream()) {
			int n;
			while ((n = in.read(buf)) > 0) {
				if (handler.isCancelled()) {
					return false;
				}
				out.write(buf, 0, n);
				current += n;
				long now = SystemClock.uptimeMillis();
				if (last == 0 || now - last >= 200 || current == total) {
					last = now;
					final long sofar = current;
					handler.post(State.LOADING, c -> c.onLoading(total, sofar, false));
				}
			}
		}
		return !handler.isCancelled();
	}

	private static void fail(HttpHandler<?> handler, IOException e) {
		handler.post(State.FAILURE, c -> c.onFailure(new HttpException(e), e.getMessage()));
	}
}
