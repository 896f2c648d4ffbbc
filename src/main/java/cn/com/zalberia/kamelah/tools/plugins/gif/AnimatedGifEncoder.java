package cn.com.zalberia.kamelah.tools.plugins.gif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF file frame by frame through the gifencoder library. The first frame fixes
 * the GIF's size; a frame of another size is scaled to it.
 */
public class AnimatedGifEncoder {
	private OutputStream out = null;
	private GifEncoder encoder = null;
	private int repeat = 0;
	private int delay = 0;
	private int width = 0;
	private int height = 0;

	/**
	 * Times the animation plays; 0 repeats it for ever.
	 */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	/**
	 * Delay in milliseconds before the next frame, for the frames added from now on.
	 */
	public void setDelay(int ms) {
		delay = ms;
	}

	public boolean start(String file) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean addFrame(Bitmap im) {
		if (im == null || out == null) {
			return false;
		}
		try {
			if (encoder == null) {
				width = im.getWidth();
				height = im.getHeight();
				encoder = new GifEncoder(out, width, height, repeat);
			} else if (im.getWidth() != width || im.getHeight() != height) {
				im = Bitmap.createScaledBitmap(im, width, height, true);
			}
			int[] pixels = new int[width * height];
			im.getPixels(pixels, 0, width, 0, 0, width, height);
			encoder.addImage(pixels, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Ends the GIF and closes the file.
	 */
	public boolean finish() {
		if (out == null) {
			return false;
		}
		try {
			if (encoder != null) {
				encoder.finishEncoding();
			}
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
