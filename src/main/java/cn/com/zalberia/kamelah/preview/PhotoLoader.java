package cn.com.zalberia.kamelah.preview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;

import cn.com.zalberia.kamelah.tools.ImageTools;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Decodes photos of Photo/KameLah off the UI thread into a memory cache keyed by file name, each
 * turned upright and sampled down to about the requested size. The photo wall and the preview
 * pager both load through it.
 */
class PhotoLoader {

	interface Listener {
		/** Called on the UI thread with a photo that is ready. */
		void onPhotoLoaded(String name, Bitmap bitmap);
	}

	private Set<LoadTask> taskCollection = new HashSet<LoadTask>();
	private LruCache<String, Bitmap> mMemoryCache;
	private File imagesFolder;
	private int reqWidth;
	private int reqHeight;
	private Listener listener;

	PhotoLoader(int reqWidth, int reqHeight, Listener listener) {
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		this.listener = listener;
		imagesFolder = new File(Environment.getExternalStorageDirectory(), "Photo/KameLah");
		int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	Bitmap get(String name) {
		return mMemoryCache.get(name);
	}

	Set<String> cachedNames() {
		return mMemoryCache.snapshot().keySet();
	}

	void remove(String name) {
		mMemoryCache.remove(name);
	}

	/**
	 * Hands a cached photo to the listener at once, or starts loading it.
	 */
	void load(String name) {
		Bitmap bitmap = mMemoryCache.get(name);
		if (bitmap == null) {
			LoadTask task = new LoadTask();
			taskCollection.add(task);
			task.execute(name);
		} else {
			listener.onPhotoLoaded(name, bitmap);
		}
	}

	void cancelAllTasks() {
		for (LoadTask task : taskCollection) {
			task.cancel(false);
		}
	}

	class LoadTask extends AsyncTask<String, Void, Bitmap> {
		private String name;

		@Override
		protected Bitmap doInBackground(String... params) {
			name = params[0];
			Bitmap bitmap = ImageTools.decodeUpright(new File(imagesFolder, name).getPath(), reqWidth, reqHeight);
			if (bitmap != null) {
				mMemoryCache.put(name, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap != null) {
				listener.onPhotoLoaded(name, bitmap);
			}
			taskCollection.remove(this);
		}

		@Override
		protected void onCancelled() {
			// Cancelled tasks skip onPostExecute, so they leave the set here.
			taskCollection.remove(this);
		}
	}
}
