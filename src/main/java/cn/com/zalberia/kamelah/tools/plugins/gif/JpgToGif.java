/*
 * Builds one GIF at newPic from the image files named in pic, in array order, decoding each at a
 * reduced size and adding it as a frame with a delay of 500; any exception is logged and the
 * method returns normally.
 */
package cn.com.zalberia.kamelah.tools.plugins.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * 传入一个字符串数组，把几张图片连成一个gif文件。静止的图片也可以做为GIF
 * 
 * @param pic
 *            保存原图的字符串
 * @param newPic
 *            保存新图的字符串
 */
public class JpgToGif {
	public JpgToGif() {
		super();
	}

	public static void jpgToGif(String[] pic, String newPic) {

		try {
			AnimatedGifEncoder e = new AnimatedGifEncoder();
			e.setRepeat(0);
			e.start(newPic);

			for (int i = 0; i < pic.length; i++) {
				e.setDelay(500);
				Log.e("....... ", "name:" + pic[i]);

			 BitmapFactory.Options opts = new BitmapFactory.Options();
			 opts.inJustDecodeBounds = true;
			 BitmapFactory.decodeFile(pic[i], opts);
			 // Sample size 4 decodes each picture at a quarter of each side, e.g. 2000×1600
			 // becomes 500×400.
			 opts.inSampleSize = 4;
			 opts.inJustDecodeBounds = false;
			 Bitmap src = BitmapFactory.decodeFile(pic[i], opts);

				e.addFrame(src);
			}
			e.finish();
		} catch (Exception ex) {
			Log.e("JpgToGif", ex.getMessage());
			ex.printStackTrace();
		}
	}
}
