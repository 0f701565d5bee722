// Stand-in for xUtils' BitmapUtils (not the library): loads an image (http URL or local path) on a worker thread into an ImageView.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The address each view should show last; rows are recycled, so older loads are dropped. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private int loadingImage;
	private int loadFailedImage;
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

	/**
	 * The context is ignored: this stub keeps decoded images only in its in-memory cache, whereas
	 * xUtils' BitmapUtils also keeps a disk cache.
	 */
	public BitmapUtils(Context context) {
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	public void configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
	}

	/** uri is an http(s) URL or, starting with "/", a file path. */
	public void display(final ImageView view, final String uri) {
		wanted.put(view, uri);
		if (TextUtils.isEmpty(uri)) {
			show(view, null);
			return;
		}
		Bitmap bitmap = cache.get(uri);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		if (loadingImage != 0) {
			view.setImageResource(loadingImage);
		}
		final Bitmap.Config config = bitmapConfig;
		POOL.execute(() -> {
			Bitmap loaded = load(uri, config);
			MAIN.post(() -> {
				if (loaded != null) {
					cache.put(uri, loaded);
				}
				if (uri.equals(wanted.get(view))) {
					show(view, loaded);
				}
			});
		});
	}

	private void show(ImageView view, Bitmap bitmap) {
		wanted.remove(view);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else if (loadFailedImage != 0) {
			view.setImageResource(loadFailedImage);
		}
	}

	private static Bitmap load(String uri, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		try (InputStream in = uri.startsWith("/") ? new FileInputStream(uri) : new URL(uri).openStream()) {
			// Decodes the whole image at full size, with only the preferred config set, whereas
			// xUtils scales the image down to fit the view's size.
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}
}
