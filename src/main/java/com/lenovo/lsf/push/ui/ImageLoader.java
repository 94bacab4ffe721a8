/*
 * Loads images by url on a two-thread pool and answers from an in-memory cache that maps urls to
 * bitmaps when it can. It always delivers the result, which may be null, through a handler on the
 * main thread. The workers share the cache, so every access locks on it.
 */
package com.lenovo.lsf.push.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程加载图片, 在主线程交给回调; 已加载的图片按url保存
 * 
 */
public final class ImageLoader {

	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void load(final String url, final IconLoadCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap;
				synchronized (cache) {
					bitmap = cache.get(url);
				}
				if (bitmap == null) {
					bitmap = fetch(url);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded(result);
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Only decoded bitmaps are cached; a failed decode returns null without caching, so a
			// later load of that url tries again.
			if (bitmap != null) {
				synchronized (cache) {
					cache.put(url, bitmap);
				}
			}
			return bitmap;
		} catch (Exception e) {
			// Any failure, whether network or decode, becomes null, which IconLoadCallback
			// ignores.
			return null;
		}
	}

	/**
	 * Drops every cached bitmap; loads still running may add entries again afterwards.
	 */
	public static void clear() {
		synchronized (cache) {
			cache.clear();
		}
	}
}
