/*
 * Shows an editing stage on a SurfaceView: a black fill, an optional background, an ordered list
 * of sprites and a thick frame, and can export the stage as a full-size JPEG. start() stores the
 * holder and registers the callbacks, so surfaceCreated can launch one CharletThread bound to this
 * view and surfaceDestroyed can stop it. The holder sfh doubles as the lock that keeps addSprite
 * and deleteSpriteView from changing the sprite list while render walks it. saveToBitmap redraws
 * the background and every sprite at actual size, mapping stage coordinates into pixels with the
 * background origin and scale.
 */
package cn.com.zalberia.kamelah.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.tools.plugins.charlet.BackgroundView;
import cn.com.zalberia.kamelah.tools.plugins.charlet.CharletThread;
import cn.com.zalberia.kamelah.tools.plugins.charlet.SpriteView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * 编辑界面显示主SurfaceView
 */
public class EditSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private int screenW = 0;
	private int screenH = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int posx = 0;
	private int posy = 0;
	/**
	 * Factor from stage coordinates to exported pixels, used only by saveToBitmap.
	 */
	private float scale;
	private float density;
	public SurfaceHolder sfh;
	/**
	 * List order is drawing order: later sprites are drawn over earlier ones.
	 */
	private LinkedList<SpriteView> spriteList = null;

	// 背景
	private BackgroundView backgroundView = null;
	private Paint pBackground = null;
	private String mFilename = null;
	private Paint pBlock = null;
	/**
	 * Stage frame from (0,0) to the view size; with a 50 px stroke it covers 25 px on each side of
	 * that border.
	 */
	private Rect rect = null;

	/**
	 * 绘制线程
	 */
	private CharletThread thread = null;

	// 构造函数
	public EditSurfaceView(Context context, int screen_w, int screen_h,
			int view_w, int view_h, float base_scale, float stage_density,
			String filename) {
		super(context);

		viewWidth = view_w;
		viewHeight = view_h;
		mFilename = filename;
		this.screenW = screen_w;
		this.screenH = screen_h;
		this.density = stage_density;
		this.scale = base_scale;
		// 背景色
		pBackground = new Paint();
		pBackground.setColor(Color.BLACK);
		pBackground.setStyle(Paint.Style.FILL);
		// 编辑舞台框线
		pBlock = new Paint();
		pBlock.setStrokeWidth(50);
		pBlock.setColor(Color.BLACK);
		pBlock.setStyle(Paint.Style.STROKE);
		posx = 0;
		// A 50 dp offset converted to pixels by CommonUtils.
		posy = CommonUtils.dip2px(context, 50);
		
		// 碎片列表
		spriteList = new LinkedList<SpriteView>();

		rect = new Rect(0, 0, view_w, view_h);
	}

	/**
	 * Only the full constructor sets up the sprite list, paints and frame; these two leave them
	 * null, so render, addSprite and release's list handling need the full constructor.
	 */
	public EditSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackgroundView getBackgroundView() {
		return backgroundView;
	}

	public void setBackgroundView(BackgroundView backgroundView) {
		this.backgroundView = backgroundView;
	}

	public int getPosx() {
		return posx;
	}

	public void setPosx(int posx) {
		this.posx = posx;
	}

	public int getPosy() {
		return posy;
	}

	public void setPosy(int posy) {
		this.posy = posy;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void addSprite(SpriteView sv) {
		// The draw thread walks the list while it holds sfh.
		synchronized (sfh) {
			this.spriteList.add(sv);
		}
	}

	/**
	 * 初始化Surface,开始在一个新线程运行
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// The null check keeps to one thread per surface; surfaceDestroyed clears the field so a
		// recreated surface gets a fresh thread.
		if (thread == null) {
			thread = new CharletThread(this);
			thread.start();
		}
	}

	/**
	 * 删除Surface结束线程
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (thread != null) {
			// setStop signals the thread to finish, interrupt wakes it if it is blocked, and
			// dropping the reference lets the next surfaceCreated start a new one.
			thread.setStop();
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
			c = sfh.lockCanvas();

			// Holding the holder lock for the whole frame keeps sprites from being added or
			// removed mid-iteration; the frame is drawn last so it sits over sprite edges.
			synchronized (sfh) {

				// 背景色
				c.drawRect(0, 0, screenW, screenH, pBackground);

				// 添加编辑舞台背景
				if (backgroundView != null) {
					backgroundView.onDraw(c);
				}

				// 循环绘制碎片
				for (SpriteView sv : spriteList) {
					sv.onDraw(c);
				}

				// 编辑舞台框线
				c.drawRect(rect, pBlock);
			}
		} catch (Exception e) {
			// 绘制失败时跳过本帧
		} finally {
			// If lockCanvas returned null the first draw call throws, the catch skips the frame
			// and nothing is posted.
			if (c != null) {
				// 解锁画布，改变完成
				sfh.unlockCanvasAndPost(c);
			}
		}

	}

	/**
	 * 启动
	 */
	public void start() {
		// Must run before the surface is created, so the callbacks fire, and before addSprite or
		// deleteSpriteView, which lock on sfh.
		sfh = getHolder();
		sfh.addCallback(this);
		setFocusable(true);
		setKeepScreenOn(true);
	}

	/**
	 * 最后处理：释放资源
	 */

	public void release() {
		// Each sprite is released before the list is dropped; after this, spriteList and sfh are
		// null, so no other method here may be called.
		if (spriteList != null) {
			for (SpriteView sv : spriteList) {
				sv.release();
			}
			spriteList.clear();
			spriteList = null;
		}

		this.sfh = null;
		this.rect = null;
		this.pBlock = null;
		this.pBackground = null;

	}

	/**
	 * 按鼠标或者按手指的时候触摸到的SpriteView
	 * 
	 * @param x
	 * @param y
	 * @return 触点SpriteView 没有返回NULL
	 */

	public SpriteView onTouchSpriteView(int x, int y) {
		SpriteView rtn = null;

		int len = this.spriteList.size();
		// Scans from the end so the sprite drawn on top wins; with three sprites overlapping the
		// point, index 2 is returned.
		for (int i = len - 1; i >= 0; i--) {
			SpriteView sv = this.spriteList.get(i);
			if (sv.collidesWith(x, y)) {
				rtn = sv;
				break;
			}
		}
		return rtn;
	}

	/**
	 * 编辑舞台为正式图片
	 */

	public String saveToBitmap() {
		// Returns the generated file name, or an empty string when no picture was written.
		File file = null;
		Bitmap bitmap = null;
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		String filename = "";

		try {

			File storeDirectory = null;
			try {
				storeDirectory = new File(Environment
						.getExternalStorageDirectory(), "Photo/KameLah");
			} catch (Exception e) {
				Log.e("saveToBitmap", e.getMessage());
				return "";
			}

			storeDirectory.mkdirs();
			// 取得照片文件名
			filename = CommonUtils.getPictureName();
			file = new File(storeDirectory, filename);

			// Export size is the background size times scale; a 400x300 background at scale 2.5
			// gives a 1000x750 bitmap.
			int width = (int) (this.backgroundView.getWidth() * this.scale);
			int height = (int) (this.backgroundView.getHeight() * this.scale);

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bitmap);

			// 背景图片
			Bitmap bm = this.backgroundView.getActualSizeBitmap();
			// The background fills from the origin, and its bitmap is recycled straight after
			// drawing.
			if (bm != null) {
				cv.drawBitmap(bm, 0, 0, null);
				bm.recycle();
			}

			// Sprite positions are in stage coordinates, so the background origin is subtracted
			// before scaling; a sprite at x 150 with background x 50 and scale 2 is drawn at 200.
			int offsetx = this.backgroundView.getX();
			int offsety = this.backgroundView.getY();

			// 循环绘制碎片
			for (SpriteView sprite : this.spriteList) {
				int saveCount = 0;
				// Rotation is about the sprite centre mapped the same way, and restoreToCount
				// undoes it so the next sprite is drawn unrotated.
				if (sprite.getDegree() != 0) {
					// 保存画布状态
					saveCount = cv.save();

					// 碎片旋转模式
					bm = sprite.getActualSizeBitmap();
					cv.rotate(sprite.getDegree(), (sprite.getCenter_x() - offsetx)
							* this.scale, (sprite.getCenter_y() - offsety) * this.scale);
					cv.drawBitmap(bm, (sprite.getX() - offsetx) * this.scale,
							(sprite.getY() - offsety) * this.scale, null);
					cv.restoreToCount(saveCount);
					bm.recycle();
				} else {
					// 无旋转模式
					bm = sprite.getActualSizeBitmap();
					cv.drawBitmap(bm, (sprite.getX() - offsetx) * this.scale,
							(sprite.getY() - offsety) * this.scale, null);
					bm.recycle();

				}
			}

			// 保存画布
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();

			try {
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				// JPEG at quality 100; flushing and syncing the descriptor pushes the bytes to
				// storage before the name is returned.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				// 刷新输出
				bos.flush();
				fos.getFD().sync();

			} catch (FileNotFoundException e) {
				// 写入失败时返回空文件名，资源在finally中关闭
				filename = "";
			} catch (IOException e) {
				// 写入失败时返回空文件名，资源在finally中关闭
				filename = "";
			} finally {
				// 关闭资源
				if (bos != null) {
					// An IOException from close escapes to the outer catch, which also returns an
					// empty name.
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			}

		} catch (Exception e) {
			Log.e("saveToBitmap", e.getMessage());
			filename = "";
		} finally {
			// The export bitmap is recycled on success and on every failure path.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		return filename;
	}

	public void deleteSpriteView(SpriteView sv) {
		if (sv != null && this.spriteList.contains(sv)) {
			// Removal happens under the holder lock, and the sprite is released only after it is
			// out of the list, so render never draws a released sprite.
			synchronized (sfh) {
				this.spriteList.remove(sv);
			}
			sv.release();
		}

	}

}
