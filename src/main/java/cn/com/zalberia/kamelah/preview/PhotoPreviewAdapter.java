package cn.com.zalberia.kamelah.preview;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.activity.PhotoPreviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Preview pager: one page per photo in Photo/KameLah, shown whole. Pages are keyed by file name,
 * so they survive the list changing under them. The page in view reports its position to the
 * activity, which keeps the name label and the index for delete, edit and share.
 */
public class PhotoPreviewAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener {

	public final static int _CACHE_COUNT = 10;

	private PhotoLoader loader;

	private PhotoPreviewActivity activity;
	private ViewPager mPager;
	private LinkedList<String> pictureList;

	private int mCurrentPosition;
	private int mReportedPosition = -1;

	private HashMap<String, ImageView> viewHm;

	public PhotoPreviewAdapter(PhotoPreviewActivity activity,
			LinkedList<String> pictureList, ViewPager pager, int current) {
		this.activity = activity;
		this.pictureList = pictureList;
		this.mPager = pager;
		this.mCurrentPosition = current;

		viewHm = new HashMap<String, ImageView>();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		loader = new PhotoLoader(dm.widthPixels, dm.heightPixels, new PhotoLoader.Listener() {
			@Override
			public void onPhotoLoaded(String name, Bitmap bitmap) {
				if (PhotoPreviewAdapter.this.pictureList.contains(name)) {
					getImageView(name).setImageBitmap(bitmap);
				}
			}
		});

		mPager.setOnPageChangeListener(this);
	}

	/**
	 * Loads the photos from position - cacheCount to position + cacheCount and drops the others.
	 */
	public void loadBitmap(int currentPosition, int cacheCount) {
		int min = Math.max(0, currentPosition - cacheCount);
		int max = Math.min(pictureList.size() - 1, currentPosition + cacheCount);
		List<String> window = new ArrayList<String>();
		for (int i = min; i <= max; i++) {
			String name = pictureList.get(i);
			window.add(name);
			loader.load(name);
		}
		for (String name : new ArrayList<String>(loader.cachedNames())) {
			if (!window.contains(name)) {
				removeImageCache(name);
			}
		}
	}

	/**
	 * Takes the new list after an edit or a change on disk and shows the given position. The
	 * pages are built anew, since a file may have changed under its name.
	 */
	public void updateCurrentPhoto(int position, LinkedList<String> pictureList) {
		this.pictureList = pictureList;
		for (String name : new ArrayList<String>(viewHm.keySet())) {
			removeImageCache(name);
		}
		viewHm.clear();
		notifyDataSetChanged();
		mPager.setCurrentItem(position, false);
		reportPosition(position);
		loadBitmap(position, _CACHE_COUNT);
	}

	/**
	 * Takes the page at position out and returns its file name; deleting the file is the caller's
	 * part.
	 */
	public String deleteCurrentFile(int position) {
		String name = pictureList.remove(position);
		removeImageCache(name);
		viewHm.remove(name);
		notifyDataSetChanged();
		// The page that moves into view reports itself; with no page left the label is cleared.
		reportPosition(Math.max(0, Math.min(position, pictureList.size() - 1)));
		return name;
	}

	private void reportPosition(int position) {
		mCurrentPosition = position;
		mReportedPosition = position;
		activity.setFileName(position);
	}

	private ImageView getImageView(String name) {
		ImageView iv = viewHm.get(name);
		if (iv == null) {
			iv = new ImageView(activity);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			viewHm.put(name, iv);
		}
		return iv;
	}

	@Override
	public int getCount() {
		return pictureList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = getImageView(pictureList.get(position));
		iv.setImageBitmap(loader.get(pictureList.get(position)));
		container.addView(iv, 0);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Called for the first page too, unlike onPageSelected.
		if (position != mReportedPosition) {
			reportPosition(position);
			loadBitmap(position, _CACHE_COUNT);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			loadBitmap(mCurrentPosition, _CACHE_COUNT);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPosition = position;
	}

	private void removeImageCache(String name) {
		ImageView iv = viewHm.get(name);
		if (iv != null) {
			iv.setImageBitmap(null);
		}
		loader.remove(name);
	}
}
