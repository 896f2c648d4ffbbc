package cn.com.zalberia.kamelah.preview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.activity.PhotoWallActivity;
import cn.com.zalberia.kamelah.tools.ImageTools;

import com.zalberia.kamelah.R;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Photo wall grid: one square cell per photo in Photo/KameLah. Thumbnails are decoded off the UI
 * thread for the cells in view, and again whenever scrolling stops.
 */
public class PhotoWallAdapter extends ArrayAdapter<String> implements
		AbsListView.OnScrollListener {

	/**
	 * Must match numColumns of the photo_wall GridView.
	 */
	public final static int _COLUMN_COUNT = 3;

	private Set<BitmapWorkerTask> taskCollection;
	private LruCache<String, Bitmap> mMemoryCache;

	private PhotoWallActivity activity;
	private GridView mPhotoWall;
	private LinkedList<String> pictureList;
	private File imagesFolder;

	private int mItemWidth;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private boolean isFirstEnter = true;

	public PhotoWallAdapter(PhotoWallActivity activity, int textViewResourceId,
			String[] objects, GridView photoWall, LinkedList<String> pictureList,
			int screenWidth) {
		super(activity, textViewResourceId, objects);
		this.activity = activity;
		this.mPhotoWall = photoWall;
		this.pictureList = pictureList;
		this.mItemWidth = screenWidth / _COLUMN_COUNT;
		imagesFolder = new File(Environment.getExternalStorageDirectory(), "Photo/KameLah");

		int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		taskCollection = new HashSet<BitmapWorkerTask>();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String name = getItem(position);
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.gallery_image, null);
			view.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
		}
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		// The tag lets a finished load find this cell's ImageView.
		photo.setTag(name);
		photo.setImageBitmap(mMemoryCache.get(name));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.gotoPreviewActivity(name, position);
			}
		});
		return view;
	}

	/**
	 * Loads the thumbnails of the cells from firstVisibleItem on, taking cached ones at once.
	 */
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount && i < pictureList.size(); i++) {
			String name = pictureList.get(i);
			Bitmap bitmap = mMemoryCache.get(name);
			if (bitmap == null) {
				BitmapWorkerTask task = new BitmapWorkerTask();
				taskCollection.add(task);
				task.execute(name);
			} else {
				ImageView imageView = (ImageView) mPhotoWall.findViewWithTag(name);
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (BitmapWorkerTask task : taskCollection) {
				task.cancel(false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			cancelAllTasks();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// The first call with cells in view comes once the grid is laid out, before any scroll.
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String name;

		@Override
		protected Bitmap doInBackground(String... params) {
			name = params[0];
			Bitmap bitmap = ImageTools.decodeUpright(new File(imagesFolder, name).getPath(), mItemWidth, mItemWidth);
			if (bitmap != null) {
				mMemoryCache.put(name, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			ImageView imageView = (ImageView) mPhotoWall.findViewWithTag(name);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			taskCollection.remove(this);
		}
	}
}
