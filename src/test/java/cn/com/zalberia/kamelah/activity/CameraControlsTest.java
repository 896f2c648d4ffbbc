/*
 * Robolectric tests that open the camera screen through the Phone helper and drive its controls by
 * clicks, touch events, direct orientation callbacks and ComAir command calls. Results are checked
 * on the shadow camera, on view backgrounds and rotations, in the photo directory and in the
 * latest alert dialog. setUp sets the fixture before any screen exists: cameras at orientation 90,
 * 1024 of free storage and a red 1280x960 JPEG as the picture the camera returns. Each test starts
 * the screen itself, because some tests change the cameras or the storage first. camera() reads
 * the activity's current camera by reflection, so it follows camera switches.
 */
package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.tools.ImageTools;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.view.VerticalSeekBar;

import com.zalberia.kamelah.R;

import generalplus.com.GPLib.ComAirWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The camera screen's controls: flash, camera switch, grid, zoom, focus, orientation, ComAir, low storage. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

	/**
	 * The decoded-command status; the tests pass it so a command is acted on, and
	 * comAirStatusOtherThanDecodedDoesNothing checks that another status is not acted on.
	 */
	private static final int DECODED = ComAirWrapper.eComAirStatus.eComAirStatus_DecodeCommand.getVal();

	private PhotoMainActivity activity;

	@Before
	public void setUp() {
		Phone.addCameras(90);
		Phone.setFreeStorage(1024);
		Phone.PlayedCamera.picture = Phone.jpeg(1280, 960, Color.RED);
		// PlayedCamera's fields are reached through the class, so a preview frame set by another
		// test would carry over; clearing it leaves only the still picture.
		Phone.PlayedCamera.frame = null;
	}

	private Camera camera() {
		// Reads the private field on every call instead of keeping a reference, because a camera
		// switch opens a different camera object.
		return ReflectionHelpers.getField(activity, "mCamera");
	}

	private void assertIcon(int drawable, View v) {
		// Compares pixels with sameAs rather than drawable objects; both the resource and the view
		// background must be BitmapDrawables, or the casts fail.
		Bitmap expected = ((BitmapDrawable) activity.getDrawable(drawable)).getBitmap();
		assertTrue(((BitmapDrawable) v.getBackground()).getBitmap().sameAs(expected));
	}

	private static String[] photos() {
		// The tests count these names to tell whether a shot was saved.
		return Phone.photoDir().list();
	}

	/**
	 * Three clicks walk the mode from auto to on, off and back to auto, and each step is checked
	 * both on the camera parameters and on the button icon.
	 */
	@Test
	public void flashCyclesAutoOnOffOnTheCamera() {
		activity = Phone.startCameraScreen();
		View flash = activity.findViewById(R.id.flashButton);
		assertTrue(flash.isEnabled());
		assertEquals("auto", camera().getParameters().getFlashMode());
		assertIcon(R.drawable.button_flash_auto, flash);
		Phone.click(flash);
		assertEquals("on", camera().getParameters().getFlashMode());
		assertIcon(R.drawable.button_flash_in_use, flash);
		Phone.click(flash);
		assertEquals("off", camera().getParameters().getFlashMode());
		assertIcon(R.drawable.button_no_flash, flash);
		Phone.click(flash);
		assertEquals("auto", camera().getParameters().getFlashMode());
		assertIcon(R.drawable.button_flash_auto, flash);
	}

	@Test
	public void cameraWithoutAutoAndOnFlashLeavesFlashButtonDisabled() {
		// The camera is opened only to limit its shadow parameters to flash off, and it is
		// released before the screen starts.
		Camera back = Camera.open(0);
		Camera.Parameters p = back.getParameters();
		shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
		back.release();
		activity = Phone.startCameraScreen();
		View flash = activity.findViewById(R.id.flashButton);
		assertFalse(flash.isEnabled());
		assertIcon(R.drawable.button_no_flash, flash);
	}

	@Test
	public void switchButtonTogglesBackAndFront() {
		activity = Phone.startCameraScreen();
		View switchButton = activity.findViewById(R.id.cameraSwitchButton);
		// The screen opens camera 0 first; each click opens the other id, and the preview must be
		// running again on the newly opened camera.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Phone.click(switchButton);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		Phone.click(switchButton);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void switchWithOnlyABackCameraKeepsCameraZero() {
		// Replaces setUp's cameras with one back camera, so a switch has nowhere to go and must
		// keep the same camera object open and unreleased.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		activity = Phone.startCameraScreen();
		Camera before = camera();
		Phone.click(activity.findViewById(R.id.cameraSwitchButton));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertSame(before, camera());
		assertFalse(shadowOf(before).isReleased());
	}

	@Test
	public void gridCheckBoxDrawsAndClearsThirds() {
		activity = Phone.startCameraScreen();
		CheckBox grid = (CheckBox) activity.findViewById(R.id.cbGridSwitch);
		View gridView = activity.findViewById(R.id.gridView);
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		Phone.click(grid);
		Drawable overlay = gridView.getBackground();
		// The overlay is drawn into a full-screen bitmap, so its line positions are measured
		// against the display size.
		Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		overlay.setBounds(0, 0, w, h);
		overlay.draw(new Canvas(drawn));
		// Lines lie on the thirds: x = w/3 near the top and x = 2*(w/3) near the bottom are gray,
		// while x = w/6, in the middle of a strip, stays transparent.
		assertEquals(Color.GRAY, drawn.getPixel(w / 3, 10));
		assertEquals(Color.GRAY, drawn.getPixel(2 * (w / 3), h - 10));
		assertEquals(Color.TRANSPARENT, drawn.getPixel(w / 6, 10));
		Phone.click(grid);
		assertNull(gridView.getBackground());
	}

	@Test
	public void zoomBarDragSetsCameraZoom() {
		activity = Phone.startCameraScreen();
		VerticalSeekBar bar = (VerticalSeekBar) activity.findViewById(R.id.zoomVSeekBar);
		assertTrue(bar.getHeight() > 0);
		// A touch a quarter of the way down from the top must give progress 75, so the bar counts
		// up from the bottom; zoom is then expected at 75 * 30 / 100 = 22 after integer division.
		float y = bar.getHeight() / 4f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0));
		// Lets queued work run before the progress and the zoom are read.
		Phone.idle();
		assertEquals(75, bar.getProgress());
		assertEquals(75 * 30 / 100, camera().getParameters().getZoom());
	}

	@Test
	public void tapOnPreviewAsksForAutoFocus() {
		activity = Phone.startCameraScreen();
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
		Phone.click(activity.findViewById(R.id.cameraPreview));
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void turningThePhoneTurnsIconsAndPhotoOrientation() {
		activity = Phone.startCameraScreen();
		View process = activity.findViewById(R.id.processButton);
		// The detector is called directly instead of faking sensor input; at 90 the icons turn to
		// -90, and the next photo must read back as 90 degrees, as the comment below works out.
		activity.mDetector.onOrientationChanged(90);
		assertEquals(-90f, process.getRotation(), 0f);
		assertEquals(-90f, activity.findViewById(R.id.flashButton).getRotation(), 0f);
		Phone.click(process);
		// (screen 90 + camera 90 + (360 - camera 90)) % 360 = 90
		String photo = new File(Phone.photoDir(), CommonUtils.getLastPhotoFile()).getPath();
		assertEquals(90, ImageTools.readPictureDegree(photo));
	}

	@Test
	public void orientationDetectorSnapsToWindowsAndIgnoresTheRest() {
		activity = Phone.startCameraScreen();
		View process = activity.findViewById(R.id.processButton);
		MyOrientationDetector detector = activity.mDetector;
		// None of 45, -1 or 10 turns the icons, and later 280 and 260 leave them at 90.
		detector.onOrientationChanged(45);
		detector.onOrientationChanged(-1);
		detector.onOrientationChanged(10);
		assertEquals(0f, process.getRotation(), 0f);
		detector.onOrientationChanged(275);	// 0 -> 270: a quarter turn back
		assertEquals(90f, process.getRotation(), 0f);
		detector.onOrientationChanged(280);
		detector.onOrientationChanged(260);
		assertEquals(90f, process.getRotation(), 0f);
		detector.onOrientationChanged(95);	// 270 -> 90: a half turn
		assertEquals(270f, process.getRotation(), 0f);
		detector.onOrientationChanged(355);	// 90 -> 0: upright again
		// The rotation keeps adding turns instead of wrapping (0, 90, 270, then another quarter
		// turn), so it may end at 360, hence the modulo.
		assertEquals(0f, process.getRotation() % 360, 0f);
	}

	@Test
	public void comAirCommandZeroShootsAndOneSwitchesCamera() {
		activity = Phone.startCameraScreen();
		// Command 0 with the decoded status takes a picture, so one file exists after queued work
		// runs; command 1 then opens camera 1.
		activity.displayHelper.getCommand(1, 0, DECODED);
		Phone.idle();
		assertEquals(1, photos().length);
		activity.displayHelper.getCommand(1, 1, DECODED);
		Phone.idle();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void comAirStatusOtherThanDecodedDoesNothing() {
		activity = Phone.startCameraScreen();
		int calibrated = ComAirWrapper.eComAirStatus.eComAirStatus_CalibrationProcessSuccess.getVal();
		// The same two commands under the calibration status must neither save a photo nor open
		// camera 1.
		activity.displayHelper.getCommand(1, 0, calibrated);
		activity.displayHelper.getCommand(1, 1, calibrated);
		Phone.idle();
		assertEquals(0, photos().length);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void lowStorageWarnsInsteadOfShootingOrEditing() throws Exception {
		// Free storage is set below setUp's 1024 before the screen starts, so the warning already
		// appears when the screen opens.
		Phone.setFreeStorage(10);
		activity = Phone.startCameraScreen();
		String warning = activity.getString(R.string.word_sdcard_space_err_en);
		AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(warning, shadowOf(atStart).getMessage().toString());
		// The negative button closes the startup warning; a shutter press must then raise a new
		// dialog with the same message and save nothing.
		Phone.click(atStart.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(atStart.isShowing());
		Phone.click(activity.findViewById(R.id.processButton));
		AlertDialog onPress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(atStart, onPress);
		assertTrue(onPress.isShowing());
		assertEquals(warning, shadowOf(onPress).getMessage().toString());
		assertEquals(0, photos().length);

		File photo = Phone.photo("20240101_120000_000.jpg", 640, 480, Color.BLUE);
		// Opens the preview screen on a photo placed in the photo directory, passing a language
		// extra and the name of the file to start from.
		Intent intent = new Intent(activity, PhotoPreviewActivity.class)
				.putExtra("language", 2).putExtra("startFilename", photo.getName());
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
		// Drains every activity the preview has started so far, so that the final null check sees
		// only what the edit click starts.
		while (shadowOf(preview).getNextStartedActivity() != null) {
			// the camera screen's intro
		}
		// Under low storage, editing shows a fresh warning dialog and starts no activity.
		Phone.click(preview.findViewById(R.id.editButton));
		AlertDialog onEdit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(onPress, onEdit);
		assertEquals(warning, shadowOf(onEdit).getMessage().toString());
		assertNull(shadowOf(preview).getNextStartedActivity());
	}
}
