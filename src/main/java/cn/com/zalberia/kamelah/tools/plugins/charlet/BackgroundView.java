/*
 * Draws a background drawable centred on a point, keeping a rect of its intrinsic size around that
 * centre, and can turn the image by 90 degrees or render it at a scaled size. The rect is rebuilt
 * from width, height and the centre by the constructor, setCenterPosition and rotate90, and onDraw
 * paints into it.
 */
package cn.com.zalberia.kamelah.tools.plugins.charlet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.com.zalberia.kamelah.view.EditSurfaceView;

public class BackgroundView {
	private EditSurfaceView parent;
	private Drawable drawable;
	private int width;
	private int height;
	private Rect rect;
	private float scale; // 缩放比例
	
	private int center_x;
	private int center_y;
	
	public BackgroundView(EditSurfaceView p,Drawable d,float scale,int cx,int cy) {
		this.parent = p;
		this.drawable = d;
		this.scale = scale;

		width = this.drawable.getIntrinsicWidth();
		height = this.drawable.getIntrinsicHeight();

		center_x = cx;
		center_y = cy;
		Log.e("....", "BackgroundView bitmap: width: " + width);
		Log.e("....", "BackgroundView bitmap: height: " +  height);
		// Halves are integer-divided, so an odd side loses a pixel: width 101 at centre 200 gives
		// left 150 and right 250.
		rect = new Rect(center_x - (width/2),center_y- (height/2),(width/2)+center_x,(height/2)+center_y);
		
	}
	/**
	 * Renders at width and height times scale, so 400x300 at scale 2.5 gives a 1000x750 bitmap;
	 * the drawable's bounds stay at that size until the next onDraw resets them.
	 */
	public Bitmap getActualSizeBitmap()
	{
		 // Non-opaque drawables need the alpha channel of ARGB_8888; opaque ones use the smaller
		 // RGB_565.
		 Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		 Bitmap bitmap = Bitmap.createBitmap((int)(this.width*this.scale), (int)(this.height*this.scale), config);
	     Canvas canvas = new Canvas(bitmap);
	     drawable.setBounds(0, 0,(int)(this.width*this.scale), (int)(this.height*this.scale));
	     drawable.draw(canvas);
		return bitmap;
		
	}
	private Bitmap getBitmap()
	{
		 Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		 Bitmap bitmap = Bitmap.createBitmap(width, height, config);
	     Canvas canvas = new Canvas(bitmap);
	     drawable.setBounds(0, 0,width, height);
	     drawable.draw(canvas);
		return bitmap;
		
	}
	/**
	 * Rasterises the drawable at its shown size, turns it with a matrix and wraps the result in a
	 * new BitmapDrawable, then re-reads the size from that drawable and re-centres the rect on the
	 * same centre.
	 */
	public void rotate90()
	{
		Bitmap source = getBitmap();
		
		Matrix m = new Matrix(); 
		m.postRotate(90);
		Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, this.width, this.height, m , true);
		this.drawable = new BitmapDrawable(this.parent.getResources(), rotatedBitmap);
		source.recycle();
		width = this.drawable.getIntrinsicWidth();
		height = this.drawable.getIntrinsicHeight();
		rect.left = center_x - (width/2);
		rect.top = center_y - (height/2);
		rect.right = center_x + (width/2);
		rect.bottom = center_y + (height/2);	
	}

	public void release() {
		this.drawable = null;
		this.parent = null;
		rect = null;
		
	}	 
	
	public int getWidth() {
		return width;
	}
	/**
	 * Changes only the stored size; the rect follows at the next setCenterPosition or rotate90.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setCenterPosition(int x, int y)
	{
		center_x = x;
		center_y = y;
		
		rect.left = x -  (width/2);
		rect.top = y - (height/2);
		rect.right = (width/2)+x;
		rect.bottom = (height/2)+y;
	}

	public void onDraw(Canvas c)
	{
	    drawable.setBounds(rect);
	    drawable.draw(c);
	}
	public int getX()
	{
		return rect.left;
	}
	public int getY()
	{
		return rect.top;
	}
}
