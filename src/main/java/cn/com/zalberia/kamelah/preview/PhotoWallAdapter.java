package cn.com.zalberia.kamelah.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.activity.PhotoWallActivity;

import com.zalberia.kamelah.R;

import java.util.LinkedList;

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

	private PhotoLoader loader;

	private PhotoWallActivity activity;
	private GridView mPhotoWall;
	private LinkedList<String> pictureList;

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
		loader = new PhotoLoader(mItemWidth, mItemWidth, new PhotoLoader.Listener() {
			@Override
			public void onPhotoLoaded(String name, Bitmap bitmap) {
				ImageView imageView = (ImageView) mPhotoWall.findViewWithTag(name);
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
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
		photo.setImageBitmap(loader.get(name));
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
			loader.load(pictureList.get(i));
		}
	}

	public void cancelAllTasks() {
		loader.cancelAllTasks();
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
}
