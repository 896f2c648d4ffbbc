package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.Phone;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoWallTest {

	private static final String[] NAMES = { "a.jpg", "b.jpg", "c.jpg" };
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	private ActivityController<PhotoWallActivity> controller;
	private PhotoWallActivity activity;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		// a oldest, c newest.
		long now = System.currentTimeMillis() - 60000;
		for (int i = 0; i < NAMES.length; i++) {
			Phone.photo(NAMES[i], 640, 480, COLORS[i]).setLastModified(now + i * 1000);
		}
		// As PhotoMainActivity starts it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoWallActivity.class);
		intent.putExtra("language", 3);
		controller = Robolectric.buildActivity(PhotoWallActivity.class, intent).setup();
		activity = controller.get();
		grid = (GridView) activity.findViewById(R.id.photo_wall);
	}

	private ImageView cell(int i) {
		return (ImageView) grid.getChildAt(i).findViewById(R.id.photo);
	}

	/** The cell's thumbnail; its ImageView holds an empty BitmapDrawable until the load ends. */
	private Bitmap thumb(int i) {
		return ((BitmapDrawable) cell(i).getDrawable()).getBitmap();
	}

	/**
	 * Also keeps a late load from touching a file the test deletes: under Robolectric,
	 * BitmapFactory.decodeFile of a missing path leaves an empty file there.
	 */
	private void waitForThumbnails() {
		assertTrue(Phone.waitFor(() -> thumb(0) != null && thumb(1) != null && thumb(2) != null, 10000));
	}

	@Test
	public void showsPhotosNewestFirstAndOpensPreviewOfTappedOne() {
		assertEquals(3, grid.getChildCount());
		waitForThumbnails();
		for (int i = 0; i < 3; i++) {
			// Cell i shows photo NAMES[2 - i] in its colour.
			assertEquals(NAMES[2 - i], cell(i).getTag());
			int pixel = thumb(i).getPixel(thumb(i).getWidth() / 2, thumb(i).getHeight() / 2);
			assertEquals(COLORS[2 - i], nearest(pixel));
		}

		Phone.click(grid.getChildAt(1));
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("b.jpg", preview.getStringExtra("startFilename"));
		assertEquals(3, preview.getIntExtra("language", -1));
	}

	/** The pure colour nearest to a JPEG pixel. */
	private static int nearest(int pixel) {
		return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0,
				Color.blue(pixel) > 127 ? 255 : 0);
	}

	@Test
	public void returnFromPreviewReloadsTheWallOrClosesIt() {
		// A photo deleted in the preview, which hands back its position: the wall shows the rest.
		waitForThumbnails();
		Phone.click(grid.getChildAt(0));
		Intent preview = shadowOf(activity).getNextStartedActivity();
		controller.pause().stop();
		assertTrue(new File(Phone.photoDir(), "c.jpg").delete());
		shadowOf(activity).receiveResult(preview, 0, null);
		controller.restart().start().resume();
		Phone.idle();
		assertFalse(activity.isFinishing());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("b.jpg", grid.getAdapter().getItem(0));

		// RESULT_OK (the preview's last photo deleted) closes the wall.
		shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}
}
