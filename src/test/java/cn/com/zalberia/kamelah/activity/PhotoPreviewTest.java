/*
 * Runs the photo preview screen in Robolectric over three photos of known colour and age, and
 * checks which file name and colour the pager shows after paging, deleting, editing, sharing and
 * coming back from the editor. setUp writes the files with modification times one second apart, so
 * the newest-first order c, b, a is fixed, and opens the screen at b.jpg. colorInView finds the
 * page whose left edge equals the pager's scroll and rounds that page's centre pixel to a pure
 * colour. Every test calls finishLoads before deleting anything, so no late decode can reach a
 * deleted path.
 */
package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.zalberia.kamelah.Phone;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {

	/**
	 * One minute before the class loads, so every age below is still in the past; a photo of age n
	 * gets OLD + n*1000 ms, e.g. d.jpg at age 3 is OLD + 3000 and comes out newest.
	 */
	private static final long OLD = System.currentTimeMillis() - 60000;

	private ActivityController<PhotoPreviewActivity> controller;
	private PhotoPreviewActivity activity;
	private ViewPager pager;
	private TextView label;

	@Before
	public void setUp() throws Exception {
		// Newest first: c (blue), b (green), a (red).
		photo("a.jpg", Color.RED, 0);
		photo("b.jpg", Color.GREEN, 1);
		photo("c.jpg", Color.BLUE, 2);
		// As PhotoWallActivity starts it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class);
		intent.putExtra("language", 2);
		// In the newest-first list c, b, a, b.jpg sits at index 1, so the pager opens on its
		// middle page.
		intent.putExtra("startFilename", "b.jpg");
		controller = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup();
		activity = controller.get();
		pager = (ViewPager) activity.findViewById(R.id.pager);
		label = (TextView) activity.findViewById(R.id.filenameTextView);
	}

	/**
	 * Writes a 640x480 photo through Phone.photo and sets its modification time to age whole
	 * seconds after OLD; the ages alone set the display order.
	 */
	private static File photo(String name, int color, int age) throws Exception {
		File f = Phone.photo(name, 640, 480, color);
		f.setLastModified(OLD + age * 1000);
		return f;
	}

	/** Colour of the page in view, once its photo has loaded. */
	private int colorInView() {
		// The page in view is the child whose left edge equals the pager's current scroll offset.
		int scroll = pager.getScrollX();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == scroll) {
				// The photo decodes away from the main thread, so the bitmap is polled for up to
				// 10 s before its pixel is read.
				assertTrue(Phone.waitFor(() -> bitmap(page) != null, 10000));
				Bitmap b = bitmap(page);
				int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
				// Each channel is thresholded at 127, which maps JPEG noise back to a pure colour;
				// e.g. a pixel of (250, 4, 7) becomes Color.RED.
				return Color.rgb(Color.red(p) > 127 ? 255 : 0, Color.green(p) > 127 ? 255 : 0,
						Color.blue(p) > 127 ? 255 : 0);
			}
		}
		// Reached when no child lines up with the scroll offset, for instance while the pager is
		// still between pages.
		throw new AssertionError("no page in view");
	}

	private static Bitmap bitmap(View page) {
		// The cast expects the page to be an ImageView holding a BitmapDrawable; a null bitmap
		// means the load has not ended yet.
		return ((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap();
	}

	/**
	 * Lets the photo loads end before a file is deleted: under Robolectric, BitmapFactory.decodeFile
	 * of a missing path leaves an empty file there. AsyncTask runs its tasks one after another, so
	 * a marker behind them runs last.
	 */
	private static void finishLoads() throws InterruptedException {
		CountDownLatch marker = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(marker::countDown);
		assertTrue(marker.await(10, TimeUnit.SECONDS));
		Phone.idle();
	}

	/**
	 * Taps delete, checks that the dialog title is the delete question, then presses the given
	 * button on that dialog.
	 */
	private AlertDialog confirmDelete(int button) {
		Phone.click(activity.findViewById(R.id.deleteButton));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.word_confirm_delete_en), shadowOf(dialog).getTitle().toString());
		Phone.click(dialog.getButton(button));
		return dialog;
	}

	@Test
	public void swipesDeletesEditsAndShares() throws Exception {
		assertEquals("b.jpg", label.getText().toString());
		assertEquals(Color.GREEN, colorInView());
		// Jumps to index 2, the oldest photo a.jpg, without animation; Phone.idle then lets the
		// label and the page update.
		pager.setCurrentItem(2, false);
		Phone.idle();
		assertEquals("a.jpg", label.getText().toString());
		assertEquals(Color.RED, colorInView());

		finishLoads();
		// Deleting a.jpg, the last page, leaves two pages and moves the view back to b.jpg.
		confirmDelete(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(Phone.photoDir(), "a.jpg").exists());
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("b.jpg", label.getText().toString());
		assertEquals(Color.GREEN, colorInView());

		Phone.setFreeStorage(1024);
		Phone.click(activity.findViewById(R.id.editButton));
		// getNextStartedActivity removes the intent from the queue, so a later call sees only
		// activities started after this point.
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("b.jpg", edit.getStringExtra("photoname"));
		assertEquals(2, edit.getIntExtra("language", -1));

		// With trapExit set, an exit of the whole app would not pass silently, so a click that
		// returns normally shows that only the preview finished.
		Phone.trapExit();
		Phone.click(activity.findViewById(R.id.preShareButton));
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.word_is_share_en), shadowOf(share).getTitle().toString());
		// Only the preview closes; the app, and with it the share screen, stays.
		Phone.click(share.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent shareScreen = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShareActivity.class.getName(), shareScreen.getComponent().getClassName());
		assertEquals("b.jpg", shareScreen.getStringExtra("photoname"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteNeedsYesAndTheLastDeletionLeaves() throws Exception {
		finishLoads();
		confirmDelete(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(Phone.photoDir(), "b.jpg").exists());
		assertEquals(3, pager.getAdapter().getCount());

		// Each round removes the photo in view: the count goes 2, 1, 0, and the screen is
		// finishing only once left reaches 0.
		for (int left = 2; left >= 0; left--) {
			confirmDelete(DialogInterface.BUTTON_POSITIVE);
			assertEquals(left, pager.getAdapter().getCount());
			assertEquals(left > 0, !activity.isFinishing());
		}
		assertEquals(0, Phone.photoDir().list().length);
		// The index -1 travels back as the result code, which the wall reads as RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void returnFromEditorWithNewPhotoKeepsEditedPhotoInView() throws Exception {
		Phone.setFreeStorage(1024);
		Phone.click(activity.findViewById(R.id.editButton));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		// Pauses and stops the preview the way leaving for the editor would, so that restart and
		// resume afterwards take the return path.
		controller.pause().stop();
		// The editor saves its result as a new, newest photo and returns 101.
		photo("d.jpg", Color.WHITE, 3);
		shadowOf(activity).receiveResult(edit, 101, null);
		controller.restart().start().resume();
		Phone.idle();

		assertEquals(4, pager.getAdapter().getCount());
		// The current item follows b.jpg to its new index 2 instead of staying at index 1, where
		// c.jpg now sits.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("b.jpg", label.getText().toString());
		assertEquals(Color.GREEN, colorInView());
	}
}
