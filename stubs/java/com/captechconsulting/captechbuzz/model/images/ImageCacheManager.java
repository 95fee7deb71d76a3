// Stand-in for com.captechconsulting.captechbuzz.model.images.ImageCacheManager (from the
// CaptechBuzz Volley sample, not served by any registry): the one image cache the screens hand to
// Volley's NetworkImageView, a Volley ImageLoader over an in-memory LRU cache of bitmaps.
package com.captechconsulting.captechbuzz.model.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

public class ImageCacheManager {

	private static ImageCacheManager mInstance;

	private ImageLoader mImageLoader;

	public static synchronized ImageCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();
		}
		return mInstance;
	}

	/**
	 * Built on first use, with its own request queue: nothing hands this class a Context, so the
	 * queue keeps no disk cache; the bitmaps stay in memory, up to an eighth of the heap.
	 */
	public synchronized ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 2);
			queue.start();
			int size = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
			mImageLoader = new ImageLoader(queue, new BitmapLruCache(size));
		}
		return mImageLoader;
	}

	private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
		BitmapLruCache(int maxBytes) {
			super(maxBytes);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
