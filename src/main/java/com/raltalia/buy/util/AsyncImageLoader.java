package com.raltalia.buy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/** 异步加载图片，结果缓存在内存中 */
public class AsyncImageLoader {

	public interface Callback {
		void imageLoaded(String imageUrl, Bitmap bitmap);
	}

	private final Context context;
	private final Callback callback;
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public AsyncImageLoader(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	/** 已缓存则返回图片；否则返回 null，并在后台加载，完成后在主线程回调 */
	public Bitmap loadBitmap(final String url) {
		if (cache.containsKey(url)) {
			return cache.get(url);
		}
		cache.put(url, null);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpEntity entity = HttpUtils.getEntity(url, null, 1, context);
					return entity == null ? null : BitmapUtils.loadBitmap(EntityUtils.toByteArray(entity), 100, 100);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					cache.remove(url);
				} else {
					cache.put(url, bitmap);
				}
				callback.imageLoaded(url, bitmap);
			}
		}.execute();
		return null;
	}
}
