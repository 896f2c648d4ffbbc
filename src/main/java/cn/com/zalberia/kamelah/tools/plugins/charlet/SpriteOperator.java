/*
 * A 64x64 control button centred on a point, owned by a SpriteView, that draws its drawable into
 * that square and tests whether a touch lands on it. The touch point is widened to a 20x20 box and
 * shifted by the surface view's getPosx and getPosy before the overlap test against the square.
 */
package cn.com.zalberia.kamelah.tools.plugins.charlet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cn.com.zalberia.kamelah.view.EditSurfaceView;

public class SpriteOperator {
	private EditSurfaceView surfaceView;
	private SpriteView parent;
	
	private Drawable drawable;
	private Rect rect;
	private int _WIDTH=64;
	private int _HEIGHT=64;
	private Context context;
	private int center_x;
	private int center_y;
	private String tag;
	
	public SpriteOperator(EditSurfaceView surfaceView,Context c, SpriteView p,Drawable d,String tag) {
		
		this.surfaceView = surfaceView;
		this.context = c;
		this.parent = p;
		this.drawable = d;
		rect = new Rect();
		this.tag = tag;
	}
	public String getTag()
	{
		return tag;
	}
	/**
	 * Only this method moves the square; setCenter_x and setCenter_y store a value and leave rect
	 * where it is.
	 */
	public void setCenterPosition(int x, int y)
	{
		this.center_x = x;
		this.center_y = y;
		rect.left = x - _WIDTH/2;
		rect.top = y - _HEIGHT/2;
		rect.right = x + _WIDTH/2;
		rect.bottom = y + _HEIGHT/2;
	}
	public void release() {
		drawable = null;
		rect = null;
	}
	public void onDraw(Canvas c)
	{
	    drawable.setBounds(rect);
	    drawable.draw(c);
	}
	/**
	 * Overlap of two axis-aligned boxes with edges included, so boxes that only touch still count
	 * as a hit.
	 */
	private boolean isBoxHit(float ax, float ay, float aX, float aY, 
		    float bx, float by, float bX, float bY)
	{ 
	    if (ax > bX) return false;
	    if (aX < bx) return false;
	    if (ay > bY) return false;
	    if (aY < by) return false;
	    return true;
	}
	public int getX()
	{
		return rect.left;
	}
	public int getY()
	{
		return rect.top;
	}
	public int getCenter_x() {
		return center_x;
	}
	public void setCenter_x(int center_x) {
		this.center_x = center_x;
	}
	public int getCenter_y() {
		return center_y;
	}
	public void setCenter_y(int center_y) {
		this.center_y = center_y;
	}
    /**
     * With both offsets 0, a button spanning x 100 to 164 is hit by a touch at x 170, since the
     * box 160 to 180 starts before 164.
     */
    public boolean collidesWith(float x, float y) {
        float bx = x - 10 - this.surfaceView.getPosx() ;
        float by = y - 10 -this.surfaceView.getPosy();
        float bX = x + 10 - this.surfaceView.getPosx();
        float bY = y + 10 - this.surfaceView.getPosy();
        Rect rect = this.rect;
        float ax, ay, aX, aY;
                ax = this.rect.left;
                ay = this.rect.top;
                aX = this.rect.right;
                aY = this.rect.bottom;
        return isBoxHit(ax, ay, aX, aY, bx, by, bX, bY);
    }
}
