/*
 * A placed image on the edit surface that can be selected, moved, scaled, turned by 90 degrees or
 * left spinning, with four SpriteOperator buttons drawn at the corners of a frame 10 pixels
 * outside it while selected. The image rect, its centre and its width and height are kept in step
 * by setCenterPosition, setScale and rotate90, and each of these calls initControl so the frame
 * and buttons follow. collidesWith tells whether a touch hits the image, and onTouchWithOperator
 * which button it hits.
 */
package cn.com.zalberia.kamelah.tools.plugins.charlet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.com.zalberia.kamelah.view.EditSurfaceView;

import com.zalberia.kamelah.R;

public class SpriteView {
	private EditSurfaceView parent;
	private Drawable drawable;
	private int width;
	private int height;
	private Context context;
	private Rect rect;
	
	/*
	 * 额外加上的构件操作（删除、缩放、移动 、旋转）
	 */
	private boolean isSelect;	// 是否被选中，操作父亲判断是否分发控制消息
	private boolean isRotate;	// 是否被旋转
	/**
	 * Frame rect: the image rect grown by 10 on every side, set by initControl; its corners are
	 * the button centres.
	 */
	private Rect colRect;
	private SpriteOperator scaleSprite, deleteSprite, rotateSprite, moveSprite;
	
	private int old_x=0,old_y=0;	// touch down point
	private float degree=0;
	/*
	 * 额外加上的构件操作（删除、缩放、移动 、旋转）
	 */
	
	private float scale;
	private float scale_x, scale_y;
	private float density;
	
	private int center_x;
	private int center_y;
	public String tag;	// View unique 
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public SpriteView(String tag, Context c, EditSurfaceView p, Drawable d,int cx,int cy,float scale,float density) {
		this.tag = tag;
		this.parent = p;
		this.drawable = d;
		this.density= density;
		this.scale = scale;
		scale_x = 0;
		scale_y = 0;
		// Intrinsic size is divided by density, truncated, then divided by scale: intrinsic width
		// 300 at density 2 and scale 1.5 gives 150 and then 100.
		this.width = (int) ( (int) (this.drawable.getIntrinsicWidth()/density) / scale);
		this.height =(int) ( (int) (this.drawable.getIntrinsicHeight()/density) / scale);
		
		center_x = cx;
		center_y = cy;
		
		rect = new Rect((center_x - width/2 - (int)scale_x),(center_y- height/2 - (int) scale_y),(width/2) +center_x + (int)scale_x ,(height/2)+center_y + (int)scale_y);
		
		isSelect = false;
		isRotate = false;
		
		colRect = new Rect();
		// The buttons start with empty rects at the origin and get their places only from
		// initControl.
		scaleSprite = new SpriteOperator(parent,c,this, c.getResources().getDrawable(R.drawable.button_scale_sv),"SCALE");
		moveSprite = new SpriteOperator(parent,c,this, c.getResources().getDrawable(R.drawable.button_move),"MOVE");
		rotateSprite = new SpriteOperator(parent,c, this,c.getResources().getDrawable(R.drawable.button_reverse_sv),"ROTATE");
		deleteSprite = new SpriteOperator(parent,c,this, c.getResources().getDrawable(R.drawable.button_cancel_sv),"DELETE");
		
	}
	public Bitmap getActualSizeBitmap()
	{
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
		 Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, config);
	     Canvas canvas = new Canvas(bitmap);
	     drawable.setBounds(0, 0,this.width, this.height);
	     drawable.draw(canvas);
		return bitmap;
		
	}
	/**
	 * Turns the image a quarter turn clockwise by rebuilding its drawable from a rasterised copy,
	 * unlike degree, which only rotates the canvas while drawing.
	 */
	public void rotate90()
	{
		Bitmap source = getBitmap();
		
		Matrix m = new Matrix(); 
		m.postRotate(90);
		Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, this.width, this.height, m , true);
		this.drawable = new BitmapDrawable(this.parent.getResources(), rotatedBitmap);
		source.recycle();
		// The rotated bitmap is the shown size turned, so its size is read back as it is, and
		// the rect is re-centred on the same centre point with the corner buttons.
		this.width = this.drawable.getIntrinsicWidth();
		this.height = this.drawable.getIntrinsicHeight();
		
		rect.left = center_x - (width/2);
		rect.top = center_y - (height/2);
		rect.right = center_x + (width/2);
		rect.bottom = center_y + (height/2);
		initControl();
		
	}
	public void release() {
		this.drawable = null;
		this.parent = null;
		rect = null;
		scaleSprite = null;
		moveSprite= null;
		rotateSprite = null;
		deleteSprite = null;
	}	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	/*
	 * 设置图片中点
	 */
	public void setCenterPosition(int x, int y)
	{
		center_x = x;
		center_y = y;
		rect.left = x - (width/2);
		rect.top = y - (height/2);
		rect.right = (width/2)+x;
		rect.bottom = (height/2)+y;
		initControl();
	}

	/**
	 * Must run after every change to rect, or the frame and buttons stay at the old place.
	 * Corners: scale bottom-left, move bottom-right, rotate top-right, delete top-left.
	 */
	protected void initControl()
	{
		int offset = 10;
		colRect.left = rect.left - offset ;
		colRect.top = rect.top - offset;
		colRect.right = rect.right + offset;
		colRect.bottom = rect.bottom + offset;
		
		scaleSprite.setCenterPosition(colRect.left, colRect.bottom);
		moveSprite.setCenterPosition(colRect.right, colRect.bottom);
		rotateSprite.setCenterPosition(colRect.right, colRect.top);
		deleteSprite.setCenterPosition(colRect.left, colRect.top);
	}
	
	protected void drawControl(Canvas c)
	{
		Paint p = new Paint();
		p.setColor(Color.rgb(237, 213, 205));
	    p.setStrokeWidth(4);
	    p.setStyle(Paint.Style.STROKE);

	    c.drawRect(colRect, p);
	    // 绘制四个控制按钮
	    scaleSprite.onDraw(c);
	    moveSprite.onDraw(c);
	    deleteSprite.onDraw(c);
	    rotateSprite.onDraw(c);
	}
	public void onDraw(Canvas c)
	{
		if ( this.isSelect)
		{
			// Controls are drawn before the canvas is rotated, so they stay upright while the
			// image turns.
			drawControl(c);
			if ( this.isRotate) // 判断图片是否旋转，是则旋转
			{
				// Adds 10 degrees per drawn frame only while selected and set to rotate; 350
				// becomes 0.
				this.degree = (this.degree + 10 ) % 360;
			}
		}
		
	    
		// Save and restoreToCount limit the rotation about the centre to this image, leaving later
		// drawing on the canvas unturned.
		int saveCount = c.save();
		c.rotate(this.degree, center_x, center_y);
		    
		drawable.setBounds(rect);
	    drawable.draw(c);
	    
	    c.restoreToCount(saveCount);
	}
	public int getX()
	{
		return rect.left;
	}
	public int getY()
	{
		return rect.top;
	}
	
	private boolean isBoxHit(float ax, float ay, float aX, float aY, 
		    float bx, float by, float bX, float bY)
	{ 
	    if (ax > bX) return false;
	    if (aX < bx) return false;
	    if (ay > bY) return false;
	    if (aY < by) return false;
	    return true;
	}
	// 是否有点击到当前的 image 按钮
    public boolean collidesWith(float x, float y) {	
        // The touch becomes a 10x10 box shifted by the surface view's getPosx and getPosy; the
        // test uses the unrotated rect, so a turned image is hit-tested at its upright place.
        float bx = x - 5 - this.parent.getPosx() ;
        float by = y - 5 -this.parent.getPosy();
        float bX = x + 5 - this.parent.getPosx();
        float bY = y + 5 - this.parent.getPosy();
        Rect rect = this.rect;
        float ax, ay, aX, aY;
                ax = this.rect.left;
                ay = this.rect.top;
                aX = this.rect.right;
                aY = this.rect.bottom;
        
		return isBoxHit(ax, ay, aX, aY, bx, by, bX, bY);
    }
    /**
     * 设置图片放大或者缩小的比例
     */
    public void setScale(int x,int y)
    {
        // x and y are the touch point while the scale button, at the bottom-left corner, is
        // dragged. Dragging left or down gives a positive dx or dy, and each is applied on both
        // sides, so the centre stays put and width changes by twice scale_x. Unclamped, the
        // button's new centre lands on the touch point, so a repeated event at the same point
        // gives 0.
        final int OFFSET = 40;
        
    	int lx = scaleSprite.getCenter_x();
        int ly = scaleSprite.getCenter_y();
        
        int cx = x;
        int cy = y;
        int dx = (lx - cx);
        int dy = (cy - ly);
       
        scale_x = dx;
        scale_y = dy;
        
        // 超出最小值的限制
        if ((((float)rect.right - rect.left) + scale_x * 2) < (OFFSET)) 
        {
                scale_x = (OFFSET - (rect.right - rect.left)) / 2;
        }
        if ((((float)rect.bottom - rect.top) + scale_y * 2) < (OFFSET)) 
        {
                scale_y = (OFFSET - (rect.bottom - rect.top)) / 2;
        }
        //超出屏幕边界的限制
        if (rect.left - scale_x < 20) 
        {
                scale_x = rect.left-20;
        }
        if (rect.top - scale_y < 20) 
        {
                scale_y = rect.top-20;
        }
        if (rect.right + scale_x > parent.getBackgroundView().getWidth()-20)
        {
                scale_x = parent.getBackgroundView().getWidth()-20 - rect.right;
        }
        if (rect.bottom + scale_y > parent.getBackgroundView().getHeight()-20) 
        {
                scale_y = parent.getBackgroundView().getHeight()-20 - rect.bottom;
        }
        
        rect.left = (int) (rect.left - scale_x);
        rect.top = (int) (rect.top - scale_y);
        rect.right = (int) (rect.right + scale_x);
        rect.bottom = (int) (rect.bottom + scale_y);
        
        // Width and height follow the new rect, so later moves clamp with the new size.
        this.width = rect.right-rect.left;
        this.height = rect.bottom - rect.top;
        
        initControl();
    }
    
    /**
     * 设置图片移动的位置
     * @param dx 移动的x轴位移
     * @param dy 移动的y轴位移
     */
    public void setMoveTo(int dx, int dy,int offset)
    {
    	// Moves the centre by dx, dy and clamps it so the image stays offset pixels inside the
    	// background: width 100, offset 20, centre 50 and dx -10 give lx 40, which is pushed to
    	// 70. If the image is too wide to fit, the left-edge clamp wins because of else-if.
    	int sx=getCenter_x();
    	int sy=getCenter_y();
    	int lx = sx+dx;
        int ly = sy+dy;
        
        if ( (lx-(width/2) )<offset)
        {
        	lx=(offset + width/2);
        }else if ( (lx+	width/2 +offset) > this.parent.getBackgroundView().getWidth())
        {
        	lx = (this.parent.getBackgroundView().getWidth() - offset -width/2);
        }
        
        if ( (ly-(height/2))<offset)
        {
        	ly=(height/2+offset);
        }else if ( (ly+(height/2 )+offset) > this.parent.getBackgroundView().getHeight())
        {
        	ly = (this.parent.getBackgroundView().getHeight() -(height/2)-offset);
        }
        
        setCenterPosition(lx,ly);
    }
    /**
     * 设置图片移动的位置
     * @param dx 目标x坐标
     * @param dy 目标y坐标
     */
    public void setMove(int dx, int dy,int offset)
    {
    	// The target is where the move button should sit: the centre is put half the size plus
    	// half the offset up and left of it, so with offset 20 the right edge is 10 pixels left of
    	// the target and the frame's bottom-right corner, the move button's centre, lands on it.
    	int lx = dx-(width/2+offset/2);
        int ly = dy-(height/2+offset/2);

        if ( (lx-(width/2))<offset)
        {
        	lx=(offset + width/2);
        }else if ( (lx+	width/2 +offset) > this.parent.getBackgroundView().getWidth())
        {
        	lx = (this.parent.getBackgroundView().getWidth() - offset -width/2);
        }
        
        if ( (ly-(height/2))<offset)
        {
        	ly=(height/2+offset);
        }else if ( (ly+(height/2 )+offset) > this.parent.getBackgroundView().getHeight())
        {
        	ly = (this.parent.getBackgroundView().getHeight() -(height/2)-offset);
        }
        setCenterPosition(lx,ly);
    }
    public void showOperater() {
		isSelect = true;	// 是否被选中
		initControl();	// 在按钮指定区域绘制操作button 
	}
	public void hiddenOperater()
	{
		isSelect = false;
	}
	public SpriteOperator onTouchWithOperator(float x,float y)
	{
		// Tests the buttons in a fixed order (scale, rotate, move, delete), so when buttons
		// overlap on a small image the first wins; null means no button was hit.
		SpriteOperator av = null;
		old_x = 0;
		old_y = 0;
		if ( scaleSprite.collidesWith(x,y)) // 是否点到了缩放button,执行缩放操作
		{	
			av = scaleSprite;
		}else if ( rotateSprite.collidesWith(x,y)) // 是否点到旋转button, ROTATE
		{
			av = rotateSprite;
		}else if ( moveSprite.collidesWith(x,y))	// 是否点到了移动button，执行移动操作
		{	
			av = moveSprite;
		}else if (deleteSprite.collidesWith(x,y)) // 是否点到了删除button,执行删除操作
		{
			av = deleteSprite;	
		}
		return av;
		
	}
	/**
	 * While true and selected, onDraw advances degree each frame; clearing it leaves the image at
	 * its current angle.
	 */
	public void setRotate(boolean b) {
		this.isRotate = b;
	}
	public float getDegree() {
		return degree;
	}
	public void setDegree(float degree) {
		this.degree = degree;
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
	

	
	
}
