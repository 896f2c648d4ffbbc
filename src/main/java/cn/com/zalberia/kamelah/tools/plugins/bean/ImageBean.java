/*
 * Loads a photo from the Photo/KameLah folder of external storage at a quarter of its size, cuts
 * it into strips of a given width that each span the full height, and stores every strip as an
 * ImageCell, with its fingerprint, in a map. Call parseImage first; the getters then give the
 * decoded size and the cells, and release recycles each cell bitmap and drops the map.
 */
package cn.com.zalberia.kamelah.tools.plugins.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.com.zalberia.kamelah.tools.plugins.synthesis.ImageSynthesisImpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageBean {
	String filename="";
	private  HashMap<Integer, ImageCell>	cellHm;
	
	private int width;
	private int height;
	
	public ImageBean(String filename)
	{
		this.filename = filename;
		cellHm = new HashMap<Integer, ImageCell>();
		width = 0;
		height = 0;
	}

	public int getWidth() {
		return width;
	}


	public int getHeight() {
		return height;
	}

	

	public HashMap<Integer, ImageCell> getCellHm() {
		return cellHm;
	}



	/**
	 * A missing file leaves the size at zero and the map empty; any exception, such as a null
	 * result from decodeStream or a zero cutW, is logged and not rethrown.
	 */
	public void parseImage(int cutW,int cutH)
	{
		File imagesFolder = new File( Environment.getExternalStorageDirectory(), "Photo/KameLah");
		File f = new File(imagesFolder,filename);
		try {
			if (f.exists()) {
                BitmapFactory.Options opts=new BitmapFactory.Options(); 
                // Decodes one pixel in four per side, so a 4000x3000 file becomes 1000x750, and
                // those decoded sizes are what width and height keep.
                opts.inSampleSize=4; 
				FileInputStream fis = new FileInputStream(f);
				Bitmap tmpBitmap = BitmapFactory.decodeStream(fis,null,opts);
				fis.close();
					width = tmpBitmap.getWidth();
					height = tmpBitmap.getHeight();
					cutImage(tmpBitmap,cutW,cutH);
					tmpBitmap.recycle();
			}
		} catch (Exception e) {
			Log.e("<ImageBean--parseImage>", "parseImage ERROR: " + ImageSynthesisImpl.getExceptionString(e));
		}
	}
	
	protected void cutImage(Bitmap tmpBitmap,int cutW,int cutH)
	{
        Bitmap scaledBitmap= tmpBitmap; 
        // cells always span the full image height
        cutH = this.height;
        // With width 1000 and cutW 300, iW is 3 and the cells start at x 0, 300 and 600; the last
        // 100 columns are left out. iH is always 1.
        int iW = this.width / cutW;
        int iH = this.height / cutH;
        Log.e("<ImageBean-cutImage>","iW: "+iW);
        Log.e("<ImageBean-cutImage>","iH: "+iH);
        String finger;
        for (int i = 0; i < iW; i++) {
            for (int j = 0; j < iH; j++) {
                Bitmap cell = Bitmap.createBitmap(scaledBitmap,
                		i * cutW, j * cutH, cutW, cutH);
                finger = ImageSynthesisImpl.getImageFingerprint(cell);
                ImageCell imageCell = new ImageCell(cell,i,j,finger);
                // j is always 0 here, so each key is the cell's x offset: 0, 300, 600.
                int idx = i * cutW + j;
                cellHm.put(idx, imageCell);
            }
        }
	}
	protected String getExceptionString(Exception e){
		StackTraceElement[] messages=e.getStackTrace();
		int length=messages.length;
		StringBuffer sb=new StringBuffer();
		for (int i = 0; i < length; i++) {
			System.out.println("ClassName:" + messages[i].getClassName());
			sb.append(messages[i].getClassName()+" ");
			System.out.println("getFileName:" + messages[i].getFileName());
			sb.append(messages[i].getFileName()+" ");
			System.out.println("getLineNumber:" + messages[i].getLineNumber());
			sb.append(messages[i].getLineNumber()+" ");
			System.out.println("getMethodName:" + messages[i].getMethodName());
			sb.append(messages[i].getMethodName()+" ");
			System.out.println("toString:" + messages[i].toString());
			sb.append(messages[i].toString()+"\n");
			
		} 
		return sb.toString();
	}
	
	/**
	 * After this getCellHm returns null; a second call does nothing.
	 */
	public void release()
	{
		if ( cellHm != null)
		{
			for ( Map.Entry<Integer, ImageCell> entry : cellHm.entrySet()) {  
				ImageCell cell = entry.getValue();
				cell.release();
			}
			cellHm.clear();
			cellHm = null;
		}
	}
}
