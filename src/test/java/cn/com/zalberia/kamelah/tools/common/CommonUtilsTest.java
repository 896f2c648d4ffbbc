/*
 * Checks CommonUtils against Robolectric's photo folder and StatFs shadow: listing photos and
 * picking the newest one, naming new pictures, and the free-space threshold.
 */
package cn.com.zalberia.kamelah.tools.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;

import cn.com.zalberia.kamelah.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	@Test
	public void photoFolderIsListedNewestFirstAndEmptyGivesNoLastPhoto() throws Exception {
		// An empty folder gives an empty list and an empty string, not null.
		assertTrue(CommonUtils.getPhotoDirFile().isEmpty());
		assertEquals("", CommonUtils.getLastPhotoFile());

		// Modification times run against both name order and creation order, so only a sort by
		// time gives the expected list.
		Phone.photo("old.jpg", 8, 8, Color.RED).setLastModified(1000000000000L);
		Phone.photo("new.jpg", 8, 8, Color.RED).setLastModified(1000000002000L);
		Phone.photo("mid.png", 8, 8, Color.RED).setLastModified(1000000001000L);
		// The text file is left out of the listing, which holds only the .jpg and .png photos.
		new File(Phone.photoDir(), "notes.txt").createNewFile();

		assertEquals(Arrays.asList("new.jpg", "mid.png", "old.jpg"), CommonUtils.getPhotoDirFile());
		assertEquals("new.jpg", CommonUtils.getLastPhotoFile());
	}

	@Test
	public void pictureNamesMadeTogetherDifferAndSortInOrder() {
		String first = CommonUtils.getPictureName();
		String second = CommonUtils.getPictureName();
		assertTrue(first.endsWith(".jpg"));
		assertTrue(first + " < " + second, first.compareTo(second) < 0);
	}

	@Test
	public void freeSpaceMustReachTheThreshold() {
		File storage = Environment.getExternalStorageDirectory();
		// With ShadowStatFs's 4096-byte blocks, 20 × 256 = 5120 free blocks are exactly 20 × 1024
		// × 1024 bytes: a count equal to the threshold passes, and one block less fails.
		ShadowStatFs.registerStats(storage, 100000, 20 * 256, 20 * 256);
		assertTrue(CommonUtils.isSDCardSpaceEnough(storage, 20L));
		ShadowStatFs.registerStats(storage, 100000, 20 * 256 - 1, 20 * 256 - 1);
		assertFalse(CommonUtils.isSDCardSpaceEnough(storage, 20L));
	}
}
