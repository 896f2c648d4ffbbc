/*
 * A transparent SurfaceView stacked on top of the window that draws a list of sequence sprites
 * with divider lines the user can drag. start() sets the transparent format and registers
 * callbacks; surfaceCreated then runs this view's own loop, which calls render about every 100 ms
 * while isRun holds. A touch-down picks the first sprite whose line is hit, each move shifts it by
 * the finger's travel, and lifting clears it and asks the parent activity to auto-focus. The
 * Context passed in must be a PhotoMainActivity.
 */
package cn.com.zalberia.kamelah.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.zalberia.kamelah.activity.PhotoMainActivity;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.tools.plugins.squence.SquenceSprite;

import java.util.ArrayList;
import java.util.List;

/**
 * 序列分割显示SurfaceView
 */
public class SquenceSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	public SurfaceHolder sHolder;
	/**
	 * Written from the UI thread and read by the draw loop, hence volatile.
	 */
	private volatile boolean isRun = false;
	/**
	 * While true, render locks and posts the canvas without drawing anything.
	 */
	private boolean isPause = false;

	private Thread thread = null;

	private List<SquenceSprite> mSpriteList = null;
	private float x = 0;
	private float y = 0;
	private int mDirection;
	private int maxSplitCount;

	private int width = 0;
	private int height = 0;

	// 鼠标拖动时的起点
	private float fingerX = 0;
	private float fingerY = 0;
	private SquenceSprite touchSprite = null;

	// 构造函数
	public SquenceSurfaceView(Context context, int w, int h, int direction,
			int mSplitCount) {
		super(context);
		// Any other Context type throws ClassCastException here.
		parent = (PhotoMainActivity) context;
		this.setZOrderOnTop(true);

		this.mDirection = direction;
		this.maxSplitCount = mSplitCount;

		this.width = w;
		this.height = h;

		/* 初始化 */
		initialize();
	}

	public SquenceSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquenceSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getMaxSplitCount() {
		return maxSplitCount;
	}

	public void setMaxSplitCount(int maxSplitCount) {
		this.maxSplitCount = maxSplitCount;
	}

	public void setBitmap(int index, Bitmap bitmap) {
		// An index outside the list throws; the null check covers only a null element stored
		// there.
		if (this.mSpriteList.get(index) == null) {
			return;
		}
		this.mSpriteList.get(index).setVisiable(true);
		this.mSpriteList.get(index).setmBitmap(bitmap);
	}

	public void showSquence(int index) {
		// Every sprite gets setVisiable(true) and its line shown, then the one at index alone gets
		// setVisiable(false); an index at or past the size leaves all at true.
		for (SquenceSprite mSprite : mSpriteList) {
			mSprite.setVisiable(true);
			mSprite.setShowLine(true);
		}
		if (index >= mSpriteList.size()) {
			return;
		}
		this.mSpriteList.get(index).setVisiable(false);
	}

	public void showAll() {
		// Sets every sprite to setVisiable(false) with lines hidden, the reverse of showSquence's
		// default.
		for (SquenceSprite mSprite : mSpriteList) {
			mSprite.setVisiable(false);
			mSprite.setShowLine(false);
		}
	}

	public void initialize() {
		mSpriteList = new ArrayList<SquenceSprite>();
	}

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int mDirection) {
		this.mDirection = mDirection;
	}

	public void addSprite(SquenceSprite sprite) {
		this.mSpriteList.add(sprite);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * 初始化Surface,开始在一个新线程运行
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (thread == null) {
			thread = new Thread(this);
			// isRun is set before start so the loop does not exit on its first check.
			isRun = true;
			thread.start();
		}
	}

	/**
	 * 删除Surface结束线程
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (thread != null) {
			// The loop ends after its current pass; interrupt cuts the 100 ms sleep short.
			isRun = false;
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * 渲染函数
	 */
	public void render() {
		Canvas c = null;

		try {
			// 取得Canvas
			c = sHolder.lockCanvas(null);

			// 编辑环境判断
			synchronized (sHolder) {
				if (!isPause && mSpriteList != null && mSpriteList.size() > 0) {

					// 清除背景
					c.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);

					// 循环画面绘制
					for (SquenceSprite sprite : mSpriteList) {
						sprite.onDraw(c);
					}
				}
			}
		} catch (Exception e) {
			Log.e("SquenceSurfaceView-render",
					"ERROR: " + CommonUtils.getExceptionString(e));
		} finally {
			if (c != null) {
				sHolder.unlockCanvasAndPost(c);
			}
		}
	}

	public void save(Canvas c) {
		// Each sprite draws its saved output onto the caller's canvas, in list order.
		for (SquenceSprite s : mSpriteList) {
			s.save(c);
		}
	}

	/**
	 * 启动
	 */
	public void start() {
		sHolder = getHolder();
		sHolder.setFormat(PixelFormat.TRANSPARENT); // 透明背景
		sHolder.addCallback(this);
	}

	public void reset() {
		if (mSpriteList == null) {
			return;
		}

		for (SquenceSprite sp : mSpriteList) {
			sp.release();
		}

		// Unlike release, a new empty list is made, so addSprite works again afterwards.
		this.mSpriteList.removeAll(mSpriteList);
		this.mSpriteList = null;
		initialize();
	}

	/**
	 * 最后处理：释放资源
	 */

	public void release() {
		if (mSpriteList != null) {
			for (SquenceSprite sprite : mSpriteList) {
				sprite.release();
			}
			this.mSpriteList.removeAll(mSpriteList);
			this.mSpriteList = null;
		}

		this.sHolder = null;
		// With isRun false the draw loop ends.
		isRun = false;
	}

	/**
	 * 绘制线程
	 */
	@Override
	public void run() {
		while (isRun) {
			render();
			try {
				// Caps redraws at about ten a second; an interrupt is printed and the loop
				// rechecks isRun.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 拖动按下时触摸到的分割线
	 * 
	 * @param event
	 * @return 总是返回true
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float mx = event.getX();
		float my = event.getY();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			fingerX = mx;
			fingerY = my;
			// If no line is hit, touchSprite stays null and move events are ignored.
			for (SquenceSprite sprite : this.mSpriteList) {
				if (sprite.collidesWithLine(event.getX(), event.getY())) {
					touchSprite = sprite;
					break;
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			mx = event.getX();
			my = event.getY();

			// 移动触摸到的碎片
			if (touchSprite != null) {
				// The delta is taken from the last event, then the finger point is updated; down
				// at (100,50) and a move to (110,48) calls setMove(10,-2).
				touchSprite.setMove(mx - fingerX, my - fingerY);

				fingerX = mx;
				fingerY = my;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			touchSprite = null;
			// Runs on every lift, whether or not a line was dragged.
			parent.autoFocusFunc();
		}

		return true;
	}

	/**
	 * These replace View's position accessors and only read or write the fields here; they do not
	 * move the view.
	 */
	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setPause(boolean b) {
		this.isPause = b;
	}

	private PhotoMainActivity parent;

}
