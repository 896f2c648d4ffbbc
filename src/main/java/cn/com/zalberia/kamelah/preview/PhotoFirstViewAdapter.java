/*
 * Shows a six-page introduction in a ViewPager, each page a pre-built layout holding one
 * ImageView, with a quit button on the last page that cancels loading and calls the activity's
 * goStart. Page i shows raw resource baseResid + i, where baseResid picks a language series,
 * decoded off the main thread into a memory cache keyed "intro_i". The constructor loads nothing;
 * when scrolling settles, loadBitmap fetches pages within three of the current one and recycles
 * the two bordering bitmaps, and any scroll cancels pending decodes. An indicator image follows
 * the selected page.
 */
package cn.com.zalberia.kamelah.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.zalberia.kamelah.activity.PhotoFirstActivity;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;

import com.zalberia.kamelah.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoFirstViewAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener {

	public final static int _CACHE_COUNT = 3;
	/**
	 * Fixes how many page views are built and the span of resource and indicator ids used.
	 */
	public final static int _PAGE_COUNT = 6;

	private Set<BitmapWorkerTask> taskCollection;
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Must be a PhotoFirstActivity, since the quit button casts it to call goStart.
	 */
	private Context context;
	private ViewPager mPager;

	private int mCurrentPosition;
	private int baseResid;

	/**
	 * Pixel size of each page's ImageView, from w and h.
	 */
	private int sWidth;
	private int sHeight;

	/**
	 * Page indicator; its background changes with the selected page.
	 */
	private ImageView ivLine;

	/**
	 * Page layouts keyed "intro_" plus the page index; the ImageView inside each carries the same
	 * tag.
	 */
	private HashMap<String, RelativeLayout> viewHm;

	public PhotoFirstViewAdapter(Context context, ViewPager pager,
			int current, int language, int w, int h, ImageView ivLine) {
		this.context = context;
		this.mPager = pager;
		sWidth = w;
		sHeight = h;

		this.ivLine = ivLine;

		viewHm = new HashMap<String, RelativeLayout>();
		// Picks the first resource of a language series; an unknown value uses the same series as
		// 2. Page N uses baseResid + N, so each series needs six consecutive ids.
		switch (language) {
		case 0:
			baseResid = R.drawable.intro_cn_001;

			break;
		case 1:
			baseResid = R.drawable.intro_tw_001;
			break;
		case 2:
			baseResid = R.drawable.intro_en_001;
			break;
		case 3:
			baseResid = R.drawable.intro_jp_001;
			break;
		case 4:
			baseResid = R.drawable.intro_de_001;
			break;
		default:
			baseResid = R.drawable.intro_en_001;
			break;
		}

		initialize();

		// Set after initialize, which does not read it; the indicator below starts at page1
		// whatever current is.
		mCurrentPosition = current;
		mPager.setOnPageChangeListener(this);

		this.ivLine.setBackgroundResource(R.drawable.page1);
	}

	/**
	 * Only changes baseResid. Cache keys hold just the page index, so bitmaps already cached keep
	 * the previous series until their entries are removed and reloaded.
	 */
	public void updateLanguage(int language) {
		switch (language) {
		case 0:
			baseResid = R.drawable.intro_cn_001;

			break;
		case 1:
			baseResid = R.drawable.intro_tw_001;
			break;
		case 2:
			baseResid = R.drawable.intro_en_001;
			break;
		case 3:
			baseResid = R.drawable.intro_jp_001;
			break;
		case 4:
			baseResid = R.drawable.intro_de_001;
			break;
		default:
			baseResid = R.drawable.intro_en_001;
			break;
		}

	}

	private void initialize() {
		// Same sizing as the edit pager: bytes, four to a pixel. A 1080×1920 bitmap counts as
		// 8,294,400.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getWidth() * bitmap.getHeight() * 4;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		};

		taskCollection = new HashSet<BitmapWorkerTask>();

		for (int i = 0; i < _PAGE_COUNT; i++) {

			RelativeLayout relayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					sWidth, sHeight);

			// The same tag names the layout in viewHm and the ImageView inside it, so
			// findViewWithTag on the layout finds the image.
			String tag = "intro_" + i;

			ImageView im = new ImageView(context);
			im.setImageBitmap(null);
			im.setTag(tag);
			im.setLayoutParams(rl);

			relayout.addView(im);

			// 最后加入按钮
			if (i == _PAGE_COUNT - 1) {
				// The last page, index 5, gets a 48 dp square quit button pinned bottom right with
				// a 10 px margin.
				Button btn = new Button(context);
				btn.setBackgroundResource(R.drawable.button_quit);
				btn.setWidth(CommonUtils.dip2px(context, 48));
				btn.setHeight(CommonUtils.dip2px(context, 48));

				RelativeLayout.LayoutParams srl = new RelativeLayout.LayoutParams(
						CommonUtils.dip2px(context, 48),
						CommonUtils.dip2px(context, 48));
				srl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				srl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				srl.setMargins(0, 0, 10, 10);
				btn.setLayoutParams(srl);

				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Pending decodes are cancelled before the activity moves on.
						cancelAllTasks();

						((PhotoFirstActivity) context).goStart();
					}
				});

				relayout.addView(btn);

			}

			viewHm.put(tag, relayout);
		}
	}

	/**
	 * 惰性加载处理
	 * 
	 * @param currentPosition
	 * @param cacheCount
	 */
	public void loadBitmap(int currentPosition, int cacheCount) {
		List<String> delLs = new ArrayList<String>();
		int min = 0, max = 0;

		// The window is [min, max); the pager passes 3. At page 4, min is 1 and page 0 is
		// recycled, 7 is not below 6 so max is 6, and pages 1 to 5 load. At page 0, min is 0, max
		// is 3, and page 3 is recycled.
		if (currentPosition - cacheCount > 0) {
			min = currentPosition - cacheCount;

			delLs.add("intro_" + (min - 1));
		} else {
			min = 0;
		}

		if (currentPosition + cacheCount < viewHm.size()) {
			max = currentPosition + cacheCount;

			delLs.add("intro_" + max);
		} else {
			max = viewHm.size();
		}

		// Cached bitmaps go straight onto the page's ImageView; each missing one starts its own
		// decode task.
		for (int i = min; i < max; i++) {
			String tag = "intro_" + i;
			Bitmap bitmap = null;

			bitmap = getBitmapFromMemCache(tag);

			if (bitmap == null) {
				BitmapWorkerTask task = new BitmapWorkerTask();
				taskCollection.add(task);

				task.execute(i);
			} else {
				ImageView iv;

				iv = (ImageView) viewHm.get(tag).findViewWithTag(tag);
				iv.setImageBitmap(bitmap);
			}
		}

		// 清除不在范围内的数据
		for (String str : delLs) {
			// Recycling runs after the loads, and only for the two pages bordering the window.
			removeImageCache(str);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Makes notifyDataSetChanged rebuild every page.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// Attaches the pre-built layout for this index, 0 to 5.
		container.addView(viewHm.get("intro_" + position), 0);

		return viewHm.get("intro_" + position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (BitmapWorkerTask task : taskCollection) {
				// cancel(false) lets a running decode finish; that task then reaches onCancelled
				// instead of onPostExecute, so its bitmap is cached but shown only by a later
				// cache hit in loadBitmap.
				task.cancel(false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int position) {
		if (position == ViewPager.SCROLL_STATE_IDLE) {
			// _PAGE_COUNT / 2 gives three pages on each side.
			loadBitmap(mCurrentPosition, _PAGE_COUNT / 2);

		} else {
			cancelAllTasks();
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Records the page for the next idle load and moves the indicator, which needs six
		// consecutive drawables from page1: page 2 uses page1 + 2, the third.
		mCurrentPosition = arg0;

		// 设置选中的页面
		this.ivLine.setBackgroundResource(R.drawable.page1 + mCurrentPosition);
	}

	@Override
	public int getCount() {
		return viewHm.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == (View) arg1;
	}

	/**
	 * Called from decode threads, hence synchronized; the first bitmap cached for a key stays.
	 */
	public synchronized void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (mMemoryCache.get(key) == null && key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public synchronized Bitmap getBitmapFromMemCache(String key) {
		Bitmap bm = mMemoryCache.get(key);
		if (key == null) {
			bm = null;
		}
		return bm;
	}

	public synchronized void removeImageCache(String key) {
		if (key != null) {
			if (mMemoryCache != null) {
				// The ImageView is cleared before the bitmap is recycled, so no view is left
				// drawing a recycled bitmap; keys outside viewHm only lose their cache entry.
				if (viewHm.containsKey(key)) {
					ImageView iv = (ImageView) viewHm.get(key).findViewWithTag(
							key);
					iv.setImageBitmap(null);
				}

				Bitmap bm = mMemoryCache.remove(key);

				if (bm != null) {
					bm.recycle();
				}
			}
		}
	}

	/**
	 * Decodes one page's bitmap in the background and caches it, then on the main thread sets it
	 * on that page's view.
	 */
	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private int pageIndex;

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap = null;

			// Kept so onPostExecute can find the page. baseResid is read when the task runs, so a
			// language change before then changes which series is decoded.
			pageIndex = params[0];
			bitmap = downloadBitmap(baseResid + params[0]);

			if (bitmap != null) {
				addBitmapToMemoryCache("intro_" + pageIndex, bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			ImageView imageView = (ImageView) viewHm.get("intro_" + pageIndex)
					.findViewWithTag("intro_" + pageIndex);

			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			taskCollection.remove(this);
		}

		@Override
		protected void onCancelled() {
			// Cancelled tasks skip onPostExecute, so they leave the set here.
			taskCollection.remove(this);
		}

		private Bitmap downloadBitmap(int id) {
			return decodeFile(id);
		}
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	@SuppressWarnings("unused")
	private int readPictureDegree(String path) {
		// Orientation values other than the three rotations, including mirrored ones, give 0, as
		// does a file that cannot be read.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * The image is decoded twice, each pass on a new stream. Any exception is logged and gives
	 * null.
	 */
	private Bitmap decodeFile(int resId) {

		Bitmap bitmap = null;
		InputStream fis = null;

		boolean is_open_stream = false;
		try {
			// This first pass only fills o with the image's size and decodes no pixels.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			fis = context.getResources().openRawResource(resId);
			// Set once the first stream is open, so finally skips closing when opening failed.
			is_open_stream = true;
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// A sample size of 1 keeps every pixel, so the bitmap is decoded at full size.
			int scale = 1;

			o.inSampleSize = scale;

			o.inJustDecodeBounds = false;

			// A fresh stream is needed because the first was closed after the bounds pass; finally
			// closes this one.
			fis = context.getResources().openRawResource(resId);
			bitmap = BitmapFactory.decodeStream(fis, null, o);

		} catch (Exception e) {
			Log.e("", "error: " + CommonUtils.getExceptionString(e));
		} finally {
			if (is_open_stream) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;

	}
}
