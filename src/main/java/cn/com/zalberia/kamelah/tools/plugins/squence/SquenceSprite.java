/*
 * Models one slice of a view split into adjacent strips: direction 0 splits along x, any other
 * value along y. Each slice's rectangle starts at offset times squenceId and initially ends at the
 * full width or height, and the slice given as underSp has its right or bottom edge cut back to
 * where this one starts. onDraw paints the bitmap clipped to the rectangle, or a translucent grey
 * fill when there is none, plus a divider on the leading edge. setMove drags that edge, keeps both
 * this slice and underSp at least LIMIT_DISTANCE wide, and writes the new edge into underSp
 * through updateRect.
 */
package cn.com.zalberia.kamelah.tools.plugins.squence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.com.zalberia.kamelah.view.SquenceSurfaceView;

public class SquenceSprite {

	/**
	 * Smallest extent in pixels along the split axis that setMove leaves for this slice and for
	 * underSp.
	 */
	public final static int LIMIT_DISTANCE = 80;

	private String tag;

	/**
	 * 序列画布对象
	 */
	private SquenceSurfaceView parent;

	/**
	 * 保存应用程序上下文
	 */
	private Context context;

	private int width;

	private int height;

	/**
	 * Step between starting edges: with offset 200, slice 2 starts at 400.
	 */
	private int offset;

	/**
	 * 画布方向(0:横屏, 其他:竖屏)
	 */
	private int mDirection;

	/**
	 * Only the leading edge (left or top) is moved by this slice; the trailing edge is set by the
	 * next slice via updateRect.
	 */
	private Rect mRect;

	/**
	 * 空图元
	 */
	private Paint paint;

	/**
	 * 线条图元
	 */
	private Paint linePaint;

	/**
	 * Neighbouring slice whose trailing edge is kept equal to this slice's leading edge; when
	 * null, setMove does nothing.
	 */
	private SquenceSprite underSp = null;

	/**
	 * 是否可见
	 */
	private boolean bVisiable;

	private boolean bShowLine;

	/**
	 * 是否可碰撞检测
	 */
	private boolean bCollide;

	private int squenceId;

	private Bitmap mBitmap = null;

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}



	public String getTag() {
		return tag;
	}

	public Context getContext() {
		return context;
	}

	public SquenceSurfaceView getParent() {
		return parent;
	}

	public boolean isShowLine() {
		return bShowLine;
	}

	public void setShowLine(boolean bShowLine) {
		this.bShowLine = bShowLine;
	}

	public SquenceSprite(String tag, Context context,
			SquenceSurfaceView parent, SquenceSprite underSp, int squenceId,int width,int height,int offset,int mDir){
		this.tag = tag;
		this.context = context;
		this.parent = parent;
		this.squenceId = squenceId;
		this.underSp = underSp;
		this.width = width;
		this.height = height;
		this.offset = offset;
		this.mDirection = mDir;
		// With direction 0 and offset 200, squenceId 2 gets Rect(400, 0, width, height) and
		// underSp's right becomes 400.
		if(mDirection == 0){
			this.mRect = new Rect(offset * squenceId, 0, width, height);
			if(underSp != null){
				this.underSp.updateRect(this.mRect.left);				
			}
		}else{
			this.mRect = new Rect(0, offset * squenceId, width, height);
			if(underSp != null){
				this.underSp.updateRect(this.mRect.top);				
			}
		}

		paint = new Paint();
		paint.setColor(Color.argb(128, 34, 34, 34));
		paint.setStyle(Paint.Style.FILL);// 设置填满
		linePaint = new Paint();
		linePaint.setStrokeWidth(6.0f);
		linePaint.setColor(Color.rgb(34, 34, 34));
		linePaint.setStyle(Paint.Style.STROKE);// 设置空心

		this.bVisiable = true;
		this.bShowLine = true;
		this.bCollide = true;
	}

	/**
	 * Draws the clipped bitmap like onDraw but ignores visibility and draws neither the grey fill
	 * nor the divider.
	 */
	public void save(Canvas canvas) {
		if (mBitmap != null) {
			int saveCount = canvas.save();
			canvas.clipRect(mRect);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.restoreToCount(saveCount);
		}
	}

	public void onDraw(Canvas canvas) {
		if (bVisiable) {
			if (mBitmap != null) {
				int saveCount = canvas.save();
				canvas.clipRect(mRect);
				// The bitmap sits at the canvas origin rather than at mRect's corner, so the clip
				// shows the part of it lying under this slice.
				canvas.drawBitmap(mBitmap, 0, 0, null);
				canvas.restoreToCount(saveCount);
			} else
				canvas.drawRect(mRect, paint);
		}
		if (bShowLine) {
			if (mDirection == 0) {
				canvas.drawLine(mRect.left, mRect.top, mRect.left, mRect.bottom,
						linePaint);
			} else {
				canvas.drawLine(mRect.left, mRect.top, mRect.right, mRect.top,
						linePaint);
			}
		}
	}

	/**
	 * With width 1080 and left 400 this gives 1080 - 400 - 80 = 600; the next slice turns that
	 * into a lowest leading edge of 480 for itself.
	 */
	public int getLimitDistance() {
		return mDirection == 0 ? width - mRect.left - LIMIT_DISTANCE
				: height - mRect.top - LIMIT_DISTANCE;
	}

	/**
	 * offsetx and offsety are deltas from the current edge; only the one for this slice's axis is
	 * used.
	 */
	public void setMove(float offsetx, float offsety) {
		if (underSp != null) {
			if (mDirection == 0) {
				int rectLeft = mRect.left;
				// Keeps this slice at least 80 wide: with right 1080, a drag that would put left
				// at 1050 sets it to 1000.
				if ((mRect.right - (rectLeft + offsetx)) <= LIMIT_DISTANCE)
					mRect.left = mRect.right - LIMIT_DISTANCE;
				else {
					int n = underSp.getLimitDistance();
					// width - n equals underSp's left plus 80, so underSp also keeps at least 80.
					if ((width - (rectLeft + offsetx)) >= n)
						mRect.left = width - n;
					else
						mRect.left = (int) (mRect.left + offsetx);
				}
				underSp.updateRect(mRect.left);
			} else {
				int rectTop = mRect.top;
				if ((mRect.bottom - (rectTop + offsety)) <= LIMIT_DISTANCE)
					mRect.top = mRect.bottom - LIMIT_DISTANCE;
				else {
					int n = underSp.getLimitDistance();
					if ((height - (rectTop + offsety)) >= n)
						mRect.top = height - n;
					else
						mRect.top = (int) (mRect.top + offsety);
				}
				underSp.updateRect(mRect.top);
			}
		}
	}

	public void release() {
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	public void updateRect(int offset) {
		if (mDirection == 0)
			mRect.right = offset;
		else
			mRect.bottom = offset;
	}
	
    public boolean isVisiable()
    {
        return bVisiable;
    }

    public void setVisiable(boolean visiable)
    {
        bVisiable = visiable;
    }
	
	
	/**
	 * Overlap test for axis-aligned boxes; since the comparisons are strict, boxes that only share
	 * an edge count as a hit.
	 */
	private boolean isBoxHit(float box1_left, float box1_top,
			float box1_right, float box1_bottom, float box2_left,
			float box2_top, float box2_right, float box2_bottom) {
		return !((box1_left > box2_right) || (box1_right < box2_left)
				|| (box1_top > box2_bottom) || (box1_bottom < box2_top));
	}

	/**
	 * Tests a 20-pixel square around the touch point against a 20-pixel band centred on the
	 * divider; with the divider at x 400, x 415 hits and x 421 misses. Hidden slices never hit.
	 */
	public boolean collidesWithLine(float x, float y) {
        boolean isCollide = false;
        int offset = 10;
        if (bVisiable && bCollide)
        {
            float box1_left = x - offset;
            float box1_top = y - offset;
            float box1_right = x + offset;
            float box1_bottom = y + offset;
            float box2_left = 0;
            float box2_top = 0;
            float box2_right = 0;
            float box2_bottom = 0;
            if (mDirection == 0)
            {
                box2_left = mRect.left - offset;
                box2_top = mRect.top;
                box2_right = mRect.left + offset;
                box2_bottom = mRect.bottom;
            }
            else
            {
                box2_left = mRect.left;
                box2_top = mRect.top - offset;
                box2_right = mRect.right;
                box2_bottom = mRect.top + offset;
            }
            isCollide = isBoxHit(box1_left, box1_top, box1_right, box1_bottom,
                    box2_left, box2_top, box2_right, box2_bottom);
        }
        return isCollide;
    }
	
	
	
	

}
