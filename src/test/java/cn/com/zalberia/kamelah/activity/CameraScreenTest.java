/*
 * Robolectric tests of the camera screen's shooting flows: the settings stored on first start,
 * single shots, the self-timer, continuous shooting and the split shot, plus the mode and type
 * dialogs that select them. setUp starts the screen with cameras at orientation 90, 1024 of free
 * storage and a red JPEG as the camera's picture. Tests switch modes through choose(), which
 * clicks a screen button and an option in the dialog it opens. Results are read from the settings
 * table, from started intents, from view backgrounds named by resource entry, and from saved
 * JPEGs, whose size is compared with band().
 */
package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.db.SettingVO;
import cn.com.zalberia.kamelah.tools.ImageTools;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.view.SquenceSurfaceView;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

	private PhotoMainActivity activity;

	@Before
	public void setUp() {
		Phone.addCameras(90);
		Phone.setFreeStorage(1024);
		Phone.PlayedCamera.picture = Phone.jpeg(1280, 960, Color.RED);
		activity = Phone.startCameraScreen();
	}

	@Test
	public void firstStartStoresSettingsAndOpensIntro() {
		SettingVO vo = new SettingTableService(activity).getSettingVO();
		// A first start writes the default row: continuous count 7, split direction 0, split count
		// 3, an empty share platform and isfirst 0; the fields are joined into one string so that
		// a mismatch shows all five.
		assertEquals("[7, 0, 3, , 0]", "[" + vo.getConitnueCount() + ", " + vo.getSquenceDir() + ", "
				+ vo.getSquenceCount() + ", " + vo.getSharePlatform() + ", " + vo.getIsfirst() + "]");
		// The intro is started with status 0 and the new row's id; IntroTest's first-run quit test
		// starts it the same way.
		Intent intro = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoFirstActivity.class.getName(), intro.getComponent().getClassName());
		assertEquals(0, intro.getIntExtra("status", -1));
		assertEquals((int) vo.getId(), intro.getIntExtra("recordid", -1));
	}

	@Test
	public void singleShotSavesCroppedJpegAndShowsThumbnail() throws Exception {
		Phone.click(activity.findViewById(R.id.processButton));
		String name = CommonUtils.getLastPhotoFile();
		File photo = new File(Phone.photoDir(), name);
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		// The saved photo must be the screen width wide and as high as the screen minus 55dp and
		// 185dp; with no orientation change it reads back at 0 degrees.
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
		assertEquals(screenHeight - CommonUtils.dip2px(activity, 55) - CommonUtils.dip2px(activity, 185), saved.getHeight());
		assertEquals(0, ImageTools.readPictureDegree(photo.getPath()));
		// After the save, the thumbnail button is shown and the shutter is enabled again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPreview).getVisibility());
		assertTrue(activity.findViewById(R.id.processButton).isEnabled());
	}

	@Test
	public void selfTimerCyclesAndCountsDownBeforeShooting() {
		View delay = activity.findViewById(R.id.delayButton);
		List<String> icons = new ArrayList<>();
		// Five clicks go 3 s, 5 s, 10 s, real time and back to 3 s, so the shot below runs on the
		// 3-second timer.
		for (int i = 0; i < 5; i++) {
			Phone.click(delay);
			icons.add(name(background(delay)));
		}
		assertEquals(Arrays.asList("button_3_secondtimer", "button_5_secondtimer", "button_10_second_timer",
				"button_realtime", "button_3_secondtimer"), icons);
		ImageView number = (ImageView) activity.findViewById(R.id.previewImageView);
		Phone.click(activity.findViewById(R.id.processButton));
		assertEquals(View.VISIBLE, number.getVisibility());
		// The countdown shows num3 at once; once it changes it must show num2 or num1, and the
		// empty last-file name shows that no photo exists yet.
		assertEquals("num3", name(image(number)));
		assertTrue(Phone.waitFor(() -> image(number) != R.drawable.num3, 5000));
		assertTrue(name(image(number)).matches("num[12]"));
		assertEquals("", CommonUtils.getLastPhotoFile());
		assertTrue(Phone.waitFor(() -> !CommonUtils.getLastPhotoFile().isEmpty(), 5000));
		// When the file is written, the countdown image is hidden again.
		assertEquals(View.INVISIBLE, number.getVisibility());
	}

	@Test
	public void continuousShootingSavesFramesAndOpensSelect() {
		// Continuous shots are read from preview frames, so an NV21 frame is supplied; ctnButton1
		// sets four shots, which the count of paths in the intent must match.
		Phone.PlayedCamera.frame = Phone.nv21(640, 480, 200);
		choose(R.id.modeButton, R.id.optionTwo);
		choose(R.id.typeButton, R.id.ctnButton1);
		// Takes the first-run intro off the queue so that the next started activity is the select
		// screen.
		shadowOf(activity).getNextStartedActivity(); // the intro of the first run
		Phone.click(activity.findViewById(R.id.processButton));
		assertTrue(Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
		Intent select = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoSelectActivity.class.getName(), select.getComponent().getClassName());
		// The select intent carries the saved frames as one comma-joined string of paths.
		String[] paths = select.getStringExtra("filenameStr").split(",");
		assertEquals(4, paths.length);
		for (String path : paths) {
			Bitmap frame = BitmapFactory.decodeFile(path);
			// Each frame is cropped to the same band as a single shot.
			assertEquals(band(), frame.getWidth() + "x" + frame.getHeight());
		}
	}

	@Test
	public void shotCountIsStoredAndShownOnTypeButton() {
		choose(R.id.modeButton, R.id.optionTwo);
		choose(R.id.typeButton, R.id.ctnButton3);
		// ctnButton3 stores a count of 6 and puts the count_6 icon on the type button.
		assertEquals(6, (int) new SettingTableService(activity).getSettingVO().getConitnueCount());
		assertEquals(R.drawable.count_6, background(activity.findViewById(R.id.typeButton)));
	}

	@Test
	public void everyShotCountButtonShowsItsCountIcon() {
		choose(R.id.modeButton, R.id.optionTwo);
		int[] buttons = { R.id.ctnButton1, R.id.ctnButton2, R.id.ctnButton3, R.id.ctnButton4, R.id.ctnButton5,
				R.id.ctnButton6 };
		List<String> shown = new ArrayList<>();
		// The six buttons store counts 4 to 9 in order, each with its matching count_N icon; one
		// entry per button keeps the whole mapping visible when the test fails.
		for (int button : buttons) {
			choose(R.id.typeButton, button);
			shown.add(new SettingTableService(activity).getSettingVO().getConitnueCount() + " "
					+ name(background(activity.findViewById(R.id.typeButton))));
		}
		assertEquals(Arrays.asList("4 count_4", "5 count_5", "6 count_6", "7 count_7", "8 count_8", "9 count_9"),
				shown);
	}

	@Test
	public void splitShotFillsDraggedStripsAndSavesComposite() {
		choose(R.id.modeButton, R.id.optionThree);
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.squenceLayout);
		SquenceSurfaceView split = (SquenceSurfaceView) layout.getChildAt(0);
		// The default split is one view with direction 0 and three strips, and the pixel checks
		// below read it as strips across the width.
		assertEquals("1 0 3", layout.getChildCount() + " " + split.getDirection() + " " + split.getMaxSplitCount());
		int strip = layout.getWidth() / 3;
		// strip is the default strip width; y is mid-height and is used both for the drag and for
		// the pixel reads.
		int y = layout.getHeight() / 2;
		// The first divider is dragged 20 px to the left.
		split.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, strip, y, 0));
		split.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, strip - 20, y, 0));
		split.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, strip - 20, y, 0));
		// Each shot fills the next strip with its picture colour: red, then green, then blue.
		for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE }) {
			Phone.PlayedCamera.picture = Phone.jpeg(1280, 960, color);
			Phone.click(activity.findViewById(R.id.processButton));
		}
		View thumbnail = activity.findViewById(R.id.btnPreview);
		assertTrue(Phone.waitFor(() -> thumbnail.getVisibility() == View.VISIBLE, 10000));
		assertTrue(Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		Bitmap composite = BitmapFactory.decodeFile(new File(Phone.photoDir(), CommonUtils.getLastPhotoFile()).getPath());
		assertEquals(band(), composite.getWidth() + "x" + composite.getHeight());
		// Pixels 6 px on either side of each divider: the first divider now sits at strip - 20, so
		// strip - 26 is red and strip - 14 green; the second divider stays at 2 * strip, giving
		// green and then blue.
		int[] xs = { strip - 26, strip - 14, 2 * strip - 6, 2 * strip + 6 };
		List<String> colors = new ArrayList<>();
		for (int x : xs) {
			colors.add(hue(composite.getPixel(x, y)));
		}
		assertEquals(Arrays.asList("red", "green", "green", "blue"), colors);
		// The thumbnail keeps the strip order, red at its left edge and blue at its right.
		Bitmap shown = ((BitmapDrawable) thumbnail.getBackground()).getBitmap();
		assertEquals("red blue", hue(shown.getPixel(2, 2)) + " " + hue(shown.getPixel(shown.getWidth() - 3, 2)));
	}

	@Test
	public void leavingWhileTheSplitShotSavesKeepsTheAppAlive() {
		choose(R.id.modeButton, R.id.optionThree);
		List<Throwable> crashes = new ArrayList<>();
		// Exceptions thrown on other threads are collected instead of ending the run, and the
		// earlier handler is restored in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			for (int i = 0; i < 3; i++) {
				Phone.click(activity.findViewById(R.id.processButton));
			}
			// Home during the save's one-second wait: the preview surface goes, the screen pauses.
			SurfaceView preview = (SurfaceView) activity.findViewById(R.id.cameraPreview);
			// Tells every registered surface callback that the surface is gone, as the system does
			// when the app goes to the background.
			for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceDestroyed(preview.getHolder());
			}
			activity.onPause();
			assertTrue(Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
			// After the save ends, resuming and creating a new surface bring the preview back; no
			// thread may have thrown, and the split view must still have three strips.
			activity.onResume();
			Phone.createSurface(preview, preview.getWidth(), preview.getHeight());
			Phone.idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", crashes.toString());
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.squenceLayout);
		assertEquals(3, ((SquenceSurfaceView) layout.getChildAt(0)).getMaxSplitCount());
	}

	@Test
	public void splitTypeIsStoredAndRebuildsView() {
		choose(R.id.modeButton, R.id.optionThree);
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.squenceLayout);
		View before = layout.getChildAt(0);
		// splitButton5 stores direction 1 and count 4, and the split view is replaced by a new one
		// built from those values.
		choose(R.id.typeButton, R.id.splitButton5);
		SettingVO vo = new SettingTableService(activity).getSettingVO();
		SquenceSurfaceView split = (SquenceSurfaceView) layout.getChildAt(0);
		assertNotSame(before, split);
		assertEquals("1 4, 1 1 4, button_split_4", vo.getSquenceDir() + " " + vo.getSquenceCount() + ", "
				+ layout.getChildCount() + " " + split.getDirection() + " " + split.getMaxSplitCount() + ", "
				+ name(background(activity.findViewById(R.id.typeButton))));
	}

	@Test
	public void modeDialogSetsProcessIconAndTypeButton() {
		View process = activity.findViewById(R.id.processButton);
		View type = activity.findViewById(R.id.typeButton);
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.squenceLayout);
		List<String> shown = new ArrayList<>();
		for (int option : new int[] { R.id.optionTwo, R.id.optionThree, R.id.optionOne }) {
			// optionTwo gives the continuous icon and a visible type button with no split view,
			// optionThree the double-exposure icon with one split view, and optionOne the
			// single-shot icon with the type button hidden and the layout emptied.
			choose(R.id.modeButton, option);
			shown.add(name(background(process)) + " " + (type.getVisibility() == View.VISIBLE) + " "
					+ layout.getChildCount());
		}
		assertEquals(Arrays.asList("button_continuous_shooting_mode_xml true 0", "button_double_exposure_mode_xml true 1",
				"button_single_shooting false 0"), shown);
	}

	/** Clicks a screen button, then an option of the dialog it opens, which closes the dialog. */
	private void choose(int buttonId, int optionId) {
		Phone.click(activity.findViewById(buttonId));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(optionId).performClick();
		// Lets the dismissal run before the latest dialog is checked to be closed.
		Phone.idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** The band between the 55dp and 185dp bars, as "widthxheight". */
	private String band() {
		// The same arithmetic as the single-shot size check, so crops from the shutter, continuous
		// and split paths are all compared the same way.
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		return activity.getResources().getDisplayMetrics().widthPixels + "x"
				+ (height - CommonUtils.dip2px(activity, 55) - CommonUtils.dip2px(activity, 185));
	}

	private String name(int resId) {
		// Turns a drawable id into its entry name, so assertions compare and fail with names such
		// as count_6.
		return activity.getResources().getResourceEntryName(resId);
	}

	private static int background(View v) {
		// The resource id the view's background drawable was built from, as Robolectric's shadow
		// records it.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static int image(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The clear primary colour of a pixel, loosely (JPEG is lossy). */
	private static String hue(int c) {
		// A channel above 160 with both others below 96 names that colour; any other pixel comes
		// back as hex RGB, so a failed list shows the real value.
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		return r > 160 && g < 96 && b < 96 ? "red" : g > 160 && r < 96 && b < 96 ? "green"
				: b > 160 && r < 96 && g < 96 ? "blue" : String.format("#%06x", c & 0xffffff);
	}
}
