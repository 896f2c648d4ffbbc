/*
 * An ImageView that loads one drawable resource and can work out where that drawable lands inside
 * the view. The int constructor records the drawable's intrinsic bounds as src and allocates dst,
 * so imageScale relies on that constructor having run.
 */
package cn.com.zalberia.kamelah.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

/**
 * 显示照片View控件
 */
public class ClarletImageView extends ImageView {

	// 图片的大小相关
	private RectF dst = null;
	private RectF src = null;
	private boolean firstFlag = false;
	private Bitmap bitMap;
	private Matrix matrix = null;
	private float x1;
	private float y1;
	private float x2;
	private float y2;

	// 构造函数
	public ClarletImageView(Context context, int drawable_id) {
		super(context);

		setImageResource(drawable_id);
		// imageScale maps the drawable's own rect through the image matrix into dst.
		src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		dst = new RectF();

		Log.e(".............", "dW: " + this.getWidth());
		Log.e(".............", "dH: " + this.getHeight());
	}

	// 重新计算图片大小
	public void imageScale() {
		// 取得当前图片的显示matrix值
		matrix = this.getImageMatrix();
		matrix.mapRect(dst, src);
		// The mapped rect is shifted by the bottom padding on every side and its right edge pulled
		// in one more pixel; e.g. a matrix mapping a 100x50 drawable to (0,0,200,100) with padding
		// 8 gives (8,8,207,108).
		int imagePadding = this.getPaddingBottom();
		dst.set(dst.left + imagePadding, dst.top + imagePadding,
				dst.right + imagePadding - 1, dst.bottom + imagePadding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (firstFlag)

		{
			firstFlag = false;
		}

	}

	public void setCharletId(int charlet_id) {
		
	}
}
