/*
 * Runs both image plugins on solid-color photos made in the shared photo folder. ImageManager
 * combines one ImageBean per file name into a single JPEG, and JpgToGif joins file paths into an
 * animated GIF whose bytes are then parsed by hand.
 */
package cn.com.zalberia.kamelah.tools.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.tools.plugins.bean.ImageBean;
import cn.com.zalberia.kamelah.tools.plugins.gif.JpgToGif;
import cn.com.zalberia.kamelah.tools.plugins.synthesis.ImageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePluginsTest {

	@Test
	public void synthesisVotesPhotosIntoOneSuccessJpeg() throws Exception {
		Phone.photo("a.jpg", 64, 48, Color.RED);
		Phone.photo("b.jpg", 64, 48, Color.GREEN);
		Phone.photo("c.jpg", 64, 48, Color.BLUE);
		ImageManager manager = new ImageManager();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			manager.addBean(new ImageBean(name));
		}

		File result = new File(manager.parseData().getPath());

		// The name carries 14 digits, so only its pattern can be checked.
		assertTrue(result.getName(), result.getName().matches("SUCCESS___\\d{14}\\.jpg"));
		assertEquals(Phone.photoDir(), result.getParentFile());
		Bitmap bitmap = BitmapFactory.decodeFile(result.getPath());
		// Each photo is read at a quarter of its size.
		assertEquals(16, bitmap.getWidth());
		assertEquals(12, bitmap.getHeight());
		// Plain cells all have the same fingerprint, and a three-way tie goes to the third photo.
		int pixel = bitmap.getPixel(8, 6);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50);
	}

	@Test
	public void jpgToGifJoinsImagesIntoAnAnimatedGif() throws Exception {
		File red = Phone.photo("red.jpg", 64, 48, Color.RED);
		File blue = Phone.photo("blue.jpg", 128, 80, Color.BLUE);
		File green = Phone.photo("green.jpg", 32, 64, Color.GREEN);
		File gif = new File(Phone.photoDir(), "out.gif");

		JpgToGif.jpgToGif(new String[] { red.getPath(), blue.getPath(), green.getPath() }, gif.getPath());

		byte[] data = Files.readAllBytes(gif.toPath());
		// The header is GIF89a, followed by the screen width and height as little-endian 16-bit
		// values at bytes 6–9.
		assertEquals("GIF89a", new String(data, 0, 6, "US-ASCII"));
		// Logical screen: the first image at a quarter of its width and height; every frame fills it.
		assertEquals(16, (data[6] & 0xff) | (data[7] & 0xff) << 8);
		assertEquals(12, (data[8] & 0xff) | (data[9] & 0xff) << 8);
		assertEquals(Arrays.asList("16x12", "16x12", "16x12"), frameSizes(data));
		// BitmapFactory decodes the first frame, which is made from the red image.
		int pixel = BitmapFactory.decodeFile(gif.getPath()).getPixel(8, 6);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 50);
	}

	/** Walks the GIF's blocks and lists each image descriptor's width x height. */
	private static List<String> frameSizes(byte[] d) {
		// Skips the 6-byte header and the 7-byte screen descriptor.
		int i = 13;
		if ((d[10] & 0x80) != 0) {
			// Bit 0x80 flags a global color table of 3 << (n+1) bytes, n being the low three bits;
			// n = 7 gives 768.
			i += 3 << ((d[10] & 7) + 1);
		}
		List<String> frames = new ArrayList<String>();
		while (d[i] != 0x3b) {
			if (d[i] == 0x2c) {
				// After the 0x2c separator and two position fields, width and height sit at
				// offsets 5–8, low byte first.
				frames.add(((d[i + 5] & 0xff) | (d[i + 6] & 0xff) << 8) + "x" + ((d[i + 7] & 0xff) | (d[i + 8] & 0xff) << 8));
				int flags = d[i + 9];
				// The descriptor is 10 bytes long; a flagged local color table follows it, sized
				// by the same rule.
				i += 10;
				if ((flags & 0x80) != 0) {
					i += 3 << ((flags & 7) + 1);
				}
				// Skips the LZW minimum code size byte.
				i++;
			} else {
				// Any other block is taken as an extension: its 0x21 introducer plus its label
				// byte.
				i += 2;
			}
			// Sub-blocks are a length byte plus that many bytes, ended by a zero-length byte that
			// the next line steps past.
			while (d[i] != 0) {
				i += (d[i] & 0xff) + 1;
			}
			i++;
		}
		return frames;
	}
}
