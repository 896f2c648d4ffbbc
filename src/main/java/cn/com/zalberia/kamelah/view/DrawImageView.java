/*
 * An ImageView that draws a semi-transparent red outline over its image, inset from the view
 * edges.
 */
package cn.com.zalberia.kamelah.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 自定义的ImageView
 */
public class DrawImageView extends ImageView {

	Paint paint = new Paint();

	public DrawImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 设置画笔
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.5f);
		paint.setAlpha(100);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Left and top sit 10 px in, right and bottom 20 px in; a 200x100 view gives
		// (10,10,180,80).
		canvas.drawRect(new Rect(10, 10, this.getWidth() - 20,
				this.getHeight() - 20), paint);
	}
}
