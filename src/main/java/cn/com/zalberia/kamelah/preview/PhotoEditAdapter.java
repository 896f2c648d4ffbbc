/*
 * Pages through a run of drawable resources in a ViewPager, one pre-built ImageView per page, and
 * passes a tapped image's resource id to the activity's addSprite. Page i shows resource baseResid
 * + i, with baseResid chosen by the flag, and views, cache entries and task results all share the
 * key "flag_resid". When scrolling settles, drawables within ten pages of the current one are
 * loaded by background tasks into a memory cache and the two bordering pages are cleared; while
 * scrolling, pending tasks are cancelled. The constructor loads the first window itself.
 */
package cn.com.zalberia.kamelah.preview;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.activity.PhotoEditActivity;

import com.zalberia.kamelah.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoEditAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener {

	/**
	 * Pages on each side of the current one that loadDrawable keeps loaded.
	 */
	public final static int _CACHE_COUNT = 10;
	public final static int _PAGE_COUNT = 3;

	/**
	 * Tasks started and not yet finished or cancelled; each removes itself in onPostExecute or
	 * onCancelled.
	 */
	private Set<DrawableWorkerTask> taskCollection;
	private LruCache<String, Drawable> mMemoryCache;

	private PhotoEditActivity activity;
	private ViewPager parent;

	private int mFlag;
	private int mCurrentPosition;
	private int mMaxCount;
	private int baseResid = 0;

	/**
	 * Every page's ImageView, built up front; its size is the page count.
	 */
	private HashMap<String, ImageView> viewHm;

	public PhotoEditAdapter(PhotoEditActivity activity, ViewPager parent,
			int flag, int cntMax) {
		this.activity = activity;
		this.parent = parent;
		this.mFlag = flag;
		this.mMaxCount = cntMax;
		viewHm = new HashMap<String, ImageView>();
		mCurrentPosition = 0;

		initialize();

		// Must follow initialize, since it reads the cache, the views and baseResid.
		loadDrawable(mCurrentPosition, _CACHE_COUNT);
		parent.setOnPageChangeListener(this);
	}

	private void initialize() {
		// One eighth of the maximum heap, in bytes as sizeOf counts them. For example, a 64 MB heap
		// gives 8,388,608.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Drawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, Drawable d) {
				// Four bytes a pixel: a 1024×512 drawable counts as 2,097,152.
				return d.getIntrinsicWidth() * d.getIntrinsicHeight() * 4;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Drawable oldValue, Drawable newValue) {
				Log.e("tag", "hard cache is full , push to soft cache");
				super.entryRemoved(evicted, key, oldValue, newValue);
			}

		};

		taskCollection = new HashSet<DrawableWorkerTask>();

		// Flag 0 pages the chartlet series and any other value the exp series; each series needs
		// consecutive ids, as page i uses baseResid + i.
		if (mFlag == 0) {
			baseResid = R.drawable.chartlet001;
		} else {
			baseResid = R.drawable.exp001;
		}

		// cntMax pages are built; with 0 the pager is empty.
		for (int i = 0; i < mMaxCount; i++) {
			ImageView im = new ImageView(activity);
			im.setImageBitmap(null);
			im.setPadding(10, 0, 10, 0);

			// 标识位用资源ID进行
			String tag = new StringBuilder(Integer.toString(mFlag)).append("_")
					.append(Integer.toString(baseResid + i)).toString();
			im.setTag(tag);

			viewHm.put(tag, im);
		}
	}

	/**
	 * 
	 * @param currentPosition
	 * @param cacheCount
	 */
	private void loadDrawable(int currentPosition, int cacheCount) {
		List<String> delLs = new ArrayList<String>();

		int min = 0, max = 0;

		String tag = new StringBuilder(Integer.toString(mFlag)).append("_")
				.toString();

		// The window is [min, max). With position 15, count 10 and 30 pages: min is 5 and the page
		// at 4 is cleared; 25 is below 30, so max is 25 and the page at 25 is cleared; pages 5 to
		// 24 load. At position 10 or less, min is 0 and nothing below is cleared.
		if (currentPosition - cacheCount > 0) {
			min = currentPosition - cacheCount;
			int resid = baseResid + (min - 1);

			delLs.add(new StringBuilder(tag).append(resid).toString());
		} else {
			min = 0;
		}

		if (currentPosition + cacheCount < viewHm.size()) {
			max = currentPosition + cacheCount;
			int resid = baseResid + max;

			delLs.add(new StringBuilder(tag).append(resid).toString());
		} else {
			max = viewHm.size();
		}

		// Cached drawables are set at once; each missing one starts its own task.
		for (int i = min; i < max; i++) {
			int resid = baseResid + i;
			Drawable d = null;

			d = getDrawableFromMemCache(new StringBuilder(tag).append(resid)
					.toString());

			if (d == null) {
				DrawableWorkerTask task = new DrawableWorkerTask();
				taskCollection.add(task);
				task.execute(resid);
			} else {
				ImageView iv;

				iv = viewHm.get(new StringBuilder(tag).append(resid).toString());
				iv.setImageDrawable(d);
				// A task cancelled after caching its drawable set no click, so the hit sets it.
				final int id = resid;
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.addSprite(id);
					}
				});
			}
		}

		// 清除不在范围内的进行清除
		for (String str : delLs) {
			// Runs after the loads and clears only the two pages bordering the window; pages
			// further out keep their drawables.
			removeImageCache(str);
		}
	}

	@Override
	public int getCount() {
		// The page count is the number of pre-built views, that is cntMax.
		return viewHm.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as changed and rebuild them on
		// notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String tag = new StringBuilder(Integer.toString(mFlag)).append("_")
				.append(Integer.toString(baseResid + position)).toString();

		// Attaches the pre-built view for this page, so it keeps any drawable it was given while
		// detached.
		container.addView(viewHm.get(tag), 0);

		return viewHm.get(tag);
	}

	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (DrawableWorkerTask task : taskCollection) {
				// boolean mayInterruptIfRunning只有在运行状态的任务有效，success或cancel状态的任务对其无影响
				task.cancel(true);
			}
		}
	}

	/**
	 * Loads one drawable resource off the main thread and caches it, then on the main thread shows
	 * it and wires the tap.
	 */
	class DrawableWorkerTask extends AsyncTask<Integer, Void, Drawable> {
		private Integer resId;

		@Override
		protected Drawable doInBackground(Integer... params) {
			Drawable d = null;

			// Kept in a field so onPostExecute, which receives only the drawable, can rebuild the
			// key.
			resId = params[0];
			d = activity.getResources().getDrawable(resId);

			if (d != null) {
				String tag = new StringBuilder(Integer.toString(mFlag))
						.append("_").append(resId).toString();
				// Called from the background thread, which is why the cache methods are
				// synchronized.
				addDrawableToMemoryCache(tag, d);
			}

			return d;
		}

		@Override
		protected void onPostExecute(Drawable d) {
			super.onPostExecute(d);

			String tag = new StringBuilder(Integer.toString(mFlag)).append("_")
					.append(resId).toString();
			// Taken from viewHm, so a page that is not attached yet gets its drawable and click too.
			ImageView imageView = viewHm.get(tag);

			if (imageView != null && d != null) {
				imageView.setImageDrawable(d);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.addSprite(resId);
					}
				});
			}
			taskCollection.remove(this);
		}

		@Override
		protected void onCancelled() {
			// Cancelled tasks skip onPostExecute, so they leave the set here.
			taskCollection.remove(this);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public void onPageScrollStateChanged(int position) {
		// Loads only when the pager is idle, around the page last reported by onPageSelected;
		// dragging or settling cancels pending loads instead.
		if (position == ViewPager.SCROLL_STATE_IDLE) {
			loadDrawable(mCurrentPosition, _CACHE_COUNT);
		} else {
			cancelAllTasks();
		}

	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {
		activity.rLayerInvalidate();
	}

	@Override
	public void onPageSelected(int arg0) {
		// Only records the page; loading waits for the idle scroll state.
		mCurrentPosition = arg0;
	}

	// for cache
	public synchronized void addDrawableToMemoryCache(String key, Drawable d) {
		// Stores only when the key is absent, so the first drawable cached for a key stays; null
		// drawables are skipped.
		if (mMemoryCache.get(key) == null && key != null && d != null) {
			mMemoryCache.put(key, d);
		}
	}

	public synchronized Drawable getDrawableFromMemCache(String key) {
		Drawable bm = mMemoryCache.get(key);
		if (key == null) {
			bm = null;
		}
		return bm;
	}

	public synchronized void removeImageCache(String key) {
		if (key != null) {
			if (mMemoryCache != null) {
				// The page's image is cleared before the entry is dropped; keys outside viewHm
				// only lose their cache entry.
				if (viewHm.containsKey(key)) {
					ImageView iv = viewHm.get(key);
					iv.setImageBitmap(null);
				}
				mMemoryCache.remove(key);
			}

		}
	}

}
