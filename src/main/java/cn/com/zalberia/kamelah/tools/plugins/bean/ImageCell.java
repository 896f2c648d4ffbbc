/*
 * Holds one cut piece of an image with its grid column, row and fingerprint string; release
 * recycles the bitmap once and nulls it, so later calls do nothing and getBitmap then returns
 * null.
 */
package cn.com.zalberia.kamelah.tools.plugins.bean;

import android.graphics.Bitmap;

public class ImageCell
{
	private Bitmap bitmap;
	int posX;
	int posY;
	String fingerprintStr="";
	
	public ImageCell(Bitmap b,int x,int y,String finger)
	{
		bitmap = b;
		posX = x;
		posY = y;
		fingerprintStr = finger;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public String getFingerprintStr() {
		return fingerprintStr;
	}
	
	public void release()
	{
		if ( bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		
	}
	
	
}
