/*
 * Shows images from URLs in ImageViews and keeps decoded bitmaps in a memory LRU cache keyed by
 * URL, sized to an eighth of the maximum heap. On a cache miss, displayImage puts a placeholder
 * AsyncDrawable into the view that weakly points at a BitmapWorkerTask. The task downloads and
 * decodes the image in the background, caches the bitmap, and sets it only if the view still shows
 * that task's drawable. A new request for a different URL cancels the task the view is waiting on.
 */
package app.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import androidx.collection.LruCache;
import app.config.FileUtils;
import com.valletro.mwinner.Util;

import java.lang.ref.WeakReference;

public class ImageLoader {
	private Resources resources;
	private LruCache<String, Bitmap> memoryCache;
	private int placeholderResId;

	/**
	 * Example: with a 64 MB maximum heap the cache holds 65536 / 8 = 8192 KB of bitmaps.
	 */
	public ImageLoader(Resources resources, int placeholderResId) {
		this.resources = resources;
		this.placeholderResId = placeholderResId;
		long maxMemory = Runtime.getRuntime().maxMemory();
		// the cache is measured in kilobytes, see sizeOf
		int cacheSize = (int) (maxMemory / 1024L / 8L);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Each entry is charged its byte size in whole kilobytes; before Honeycomb MR1
				// that size is taken as row bytes times height.
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap
						.getByteCount() / 1024 : bitmap.getRowBytes()
						* bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * url must not be null. An empty url shows the placeholder, a cached bitmap is shown at once,
	 * and otherwise a task starts unless the view is already loading this url.
	 */
	public void displayImage(String url, ImageView imageView, int reqWidth,
			int reqHeight) {
		if (url.length() == 0) {
			imageView.setImageResource(placeholderResId);
		} else if (memoryCache.get(url) != null) {
			imageView.setImageBitmap(memoryCache.get(url));
		} else if (shouldLoad(url, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(imageView, reqWidth,
					reqHeight);
			AsyncDrawable asyncDrawable = new AsyncDrawable(resources,
					placeholderResId, task);
			imageView.setImageDrawable(asyncDrawable);
			FileUtils.execute(task, new String[]{url});
		}
	}

	/**
	 * Cancels a pending load of another url for the view.
	 * @return false if the same url is already being loaded
	 */
	private boolean shouldLoad(String url, ImageView imageView) {
		BitmapWorkerTask loadTask = getWorkerTask(imageView);
		if (loadTask != null) {
			String oldUrl = loadTask.url;
			// A queued task has no url yet, because url is set only in doInBackground, so such a
			// task is always cancelled here.
			if ((oldUrl == null) || !oldUrl.equals(url)) {
				loadTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when the view is null, when its drawable is not an AsyncDrawable (for example
	 * after the bitmap was set), or when the task has been collected.
	 */
	private BitmapWorkerTask getWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getWorkerTask();
			}
		}
		return null;
	}

	/**
	 * The placeholder is decoded from resources for every new drawable, and the weak reference
	 * lets the task be collected even while the view still shows this drawable.
	 */
	class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> workerRef;

		public AsyncDrawable(Resources resources, int placeholderResId,
				BitmapWorkerTask workerTask) {
			super(resources, BitmapFactory.decodeResource(resources, placeholderResId));
			workerRef = new WeakReference<BitmapWorkerTask>(
					workerTask);
		}

		public BitmapWorkerTask getWorkerTask() {
			return workerRef.get();
		}
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The weak reference keeps a pending task from holding the view alive.
		 */
		private final WeakReference<ImageView> imageViewRef;
		private String url;
		private int reqHeight;
		private int reqWidth;

		public BitmapWorkerTask(ImageView imageView, int reqWidth, int reqHeight) {
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			// Downloads twice: the first pass with inJustDecodeBounds only fills outWidth and
			// outHeight, which set inSampleSize for the second, full decode.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Util.downloadBitmapWithOptions(url, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = Util.downloadBitmapWithOptions(url, options);
			// The bitmap is cached even when the view has moved on, so a later request for the
			// same url is served from memory.
			if (bitmap != null)
				memoryCache.put(url, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				ImageView imageView = imageViewRef.get();
				// By now the view may show another url's drawable, so only a task still referenced
				// by the view's current drawable may set the bitmap.
				if (this == getWorkerTask(imageView) && (imageView != null)) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	public void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}

	/**
	 * Example: a 1000 by 100 image against 100 by 100 starts at min(round(1), round(10)) = 1. Then
	 * 100000 pixels over a cap of 20000 raise the factor to 2 (25000) and then to 3 (about 11111),
	 * so 3 is returned.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			inSampleSize = Math.round((float) height / (float) reqHeight);
			int inSampleWidth = Math.round((float) width / (float) reqWidth);
			inSampleSize = inSampleSize < inSampleWidth ? inSampleSize : inSampleWidth;
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
}
