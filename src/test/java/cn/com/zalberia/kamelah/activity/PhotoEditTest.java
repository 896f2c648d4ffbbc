package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.tools.plugins.charlet.BackgroundView;
import cn.com.zalberia.kamelah.tools.plugins.charlet.SpriteView;
import cn.com.zalberia.kamelah.view.EditSurfaceView;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {

	private PhotoEditActivity activity;
	private EditSurfaceView stage;
	private ViewPager pager;
	/** The stage: the screen between the 55dp and 185dp bars. */
	private int stageW;
	private int stageH;

	@Before
	public void setUp() throws Exception {
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		stageW = dm.widthPixels;
		stageH = dm.heightPixels - CommonUtils.dip2px(RuntimeEnvironment.getApplication(), 55)
				- CommonUtils.dip2px(RuntimeEnvironment.getApplication(), 185);
		// Twice the stage: the photo fits it at scale 2.
		Phone.photo("e.jpg", 2 * stageW, 2 * stageH, Color.BLUE);
		// As PhotoPreviewActivity starts it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity.class);
		intent.putExtra("photoname", "e.jpg");
		intent.putExtra("language", 2);
		ActivityController<PhotoEditActivity> controller = Robolectric.buildActivity(PhotoEditActivity.class, intent)
				.create();
		// The expression images load before the screen's first layout, as small drawables can on a
		// phone; AsyncTask runs its tasks one after another, so a marker behind them runs last.
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		Phone.idle();
		activity = controller.start().postCreate(null).resume().visible().get();
		stage = activity.getEditSurfaceView();
		pager = (ViewPager) activity.findViewById(R.id.view_pager);
	}

	/** A touch at stage coordinates, as the activity receives it. */
	private void touch(int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x + stage.getPosx(), y + stage.getPosy(), 0);
		activity.onTouchEvent(e);
		e.recycle();
	}

	/** Taps the pager image of the resource once it has loaded; returns the sprite at the stage centre. */
	private SpriteView addSprite(String tag) {
		ImageView image = (ImageView) pager.findViewWithTag(tag);
		assertTrue(Phone.waitFor(image::hasOnClickListeners, 10000));
		Phone.click(image);
		return spriteAt(stageW / 2, stageH / 2);
	}

	private SpriteView spriteAt(int x, int y) {
		return stage.onTouchSpriteView(x + stage.getPosx(), y + stage.getPosy());
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title(AlertDialog dialog) {
		CharSequence title = shadowOf(dialog).getTitle();
		return title == null ? "" : title.toString();
	}

	@Test
	public void spriteOnRotatedPhotoIsSavedThenReturnGivesResult101() throws Exception {
		SpriteView sprite = addSprite("1_" + R.drawable.exp001);
		assertNotNull(sprite);
		touch(MotionEvent.ACTION_DOWN, stageW / 2, stageH / 2);
		touch(MotionEvent.ACTION_MOVE, stageW / 2 - 40, stageH / 2 - 20);
		touch(MotionEvent.ACTION_UP, stageW / 2 - 40, stageH / 2 - 20);
		assertEquals(stageW / 2 - 40, sprite.getCenter_x());
		assertEquals(stageH / 2 - 20, sprite.getCenter_y());

		BackgroundView background = stage.getBackgroundView();
		assertEquals(stageW + "x" + stageH, background.getWidth() + "x" + background.getHeight());
		Phone.click(activity.findViewById(R.id.rotateButton));
		assertEquals(stageH + "x" + stageW, background.getWidth() + "x" + background.getHeight());

		save();
		String share = activity.getString(R.string.word_is_share_en);
		assertTrue(Phone.waitFor(() -> share.equals(title(latestDialog())), 10000));

		String[] names = Phone.photoDir().list((dir, name) -> !name.equals("e.jpg"));
		assertEquals(1, names.length);
		Bitmap saved = BitmapFactory.decodeFile(new File(Phone.photoDir(), names[0]).getPath());
		// Background size times the photo's scale 2.
		assertEquals(2 * stageH + "x" + 2 * stageW, saved.getWidth() + "x" + saved.getHeight());
		assertEquals(Color.BLUE, pure(saved.getPixel(2, 2)));
		// The sprite's centre, relative to the background's corner, times 2, shows its centre colour.
		Bitmap face = BitmapFactory.decodeResource(activity.getResources(), R.drawable.exp001);
		int expected = face.getPixel(face.getWidth() / 2, face.getHeight() / 2);
		int actual = saved.getPixel((sprite.getCenter_x() - background.getX()) * 2,
				(sprite.getCenter_y() - background.getY()) * 2);
		assertTrue(Integer.toHexString(actual), close(expected, actual));

		Phone.click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(activity.isFinishing());
		assertEquals(101, shadowOf(activity).getResultCode());
	}

	private static int pure(int p) {
		return Color.rgb(Color.red(p) > 127 ? 255 : 0, Color.green(p) > 127 ? 255 : 0, Color.blue(p) > 127 ? 255 : 0);
	}

	private static boolean close(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 24;
	}

	/** Confirms the save dialog; the save runs on its own thread. */
	private void save() {
		Phone.click(activity.findViewById(R.id.preShareButton));
		assertEquals(activity.getString(R.string.word_confirm_save_en), title(latestDialog()));
		Phone.click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Photo/KameLah gone after the photo was read, with a plain file in its place if asked. */
	private static File dropPhotoFolder(boolean fileInItsPlace) throws Exception {
		File dir = Phone.photoDir();
		assertTrue(new File(dir, "e.jpg").delete() && dir.delete());
		assertTrue(!fileInItsPlace || dir.createNewFile());
		return dir;
	}

	@Test
	public void saveMakesAMissingFolderThenShareClosesOnlyTheEditor() throws Exception {
		File dir = dropPhotoFolder(false);
		save();
		String share = activity.getString(R.string.word_is_share_en);
		assertTrue(Phone.waitFor(() -> share.equals(title(latestDialog())), 10000));
		String[] names = dir.list();
		assertEquals(1, names.length);
		assertTrue(new File(dir, names[0]).length() > 0);

		Phone.trapExit();
		Phone.click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(names[0], next.getStringExtra("photoname"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveThatWritesNothingOffersNoShareAndReturns100() throws Exception {
		dropPhotoFolder(true);
		save();
		String share = activity.getString(R.string.word_is_share_en);
		assertFalse(Phone.waitFor(() -> share.equals(title(latestDialog())), 3000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(100, shadowOf(activity).getResultCode());
	}

	@Test
	public void pagesWhoseLoadsADragCancelledStillAddSprites() throws Exception {
		// The sticker pager starts its loads; they end on their thread before the main thread
		// delivers them, and a drag starts first, then the pager settles.
		activity.findViewById(R.id.charlet_Button).performClick();
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		ViewPager.OnPageChangeListener adapter = (ViewPager.OnPageChangeListener) pager.getAdapter();
		adapter.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		adapter.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		Phone.idle();
		assertNotNull(addSprite("0_" + R.drawable.chartlet001));
	}

	@Test
	public void handlesScaleRotateAndDeleteTheSelectedSprite() {
		SpriteView sprite = addSprite("1_" + R.drawable.exp001);
		// Shown at half its 96 px, since the photo is drawn at half size.
		assertEquals(48, sprite.getWidth());
		touch(MotionEvent.ACTION_DOWN, stageW / 2, stageH / 2);
		touch(MotionEvent.ACTION_UP, stageW / 2, stageH / 2);

		// Scale: the bottom-left handle dragged 10 px further out grows each side by 10.
		int x = sprite.getX() - 10;
		int y = sprite.getY() + sprite.getHeight() + 10;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x - 10, y + 10);
		touch(MotionEvent.ACTION_UP, x - 10, y + 10);
		assertEquals(68 + "x" + 68, sprite.getWidth() + "x" + sprite.getHeight());

		// Rotate: while the top-right handle is held, each drawn frame turns the sprite 10 degrees.
		// The fake surface holder gives the draw thread no canvas, so the test draws the frames.
		Canvas frame = new Canvas(Bitmap.createBitmap(stageW, stageH, Bitmap.Config.ARGB_8888));
		x = sprite.getX() + sprite.getWidth() + 10;
		y = sprite.getY() - 10;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y);
		sprite.onDraw(frame);
		sprite.onDraw(frame);
		touch(MotionEvent.ACTION_UP, x, y);
		sprite.onDraw(frame);
		assertEquals(20f, sprite.getDegree(), 0f);

		// Delete: the top-left handle, confirmed.
		x = sprite.getX() - 10;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.word_confirm_delete_charlet_en), title(dialog));
		Phone.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertNull(spriteAt(stageW / 2, stageH / 2));
	}

	@Test
	public void stickerAndExpressionButtonsSwitchThePager() {
		CheckBox stickers = (CheckBox) activity.findViewById(R.id.charlet_Button);
		CheckBox expressions = (CheckBox) activity.findViewById(R.id.exp_button);
		assertTrue(expressions.isChecked());
		assertEquals(PhotoEditActivity._TOTAL_EXP_COUNT, pager.getAdapter().getCount());

		Phone.click(stickers);
		assertFalse(expressions.isChecked());
		assertEquals(PhotoEditActivity._TOTAL_COUNT, pager.getAdapter().getCount());
		assertNotNull(addSprite("0_" + R.drawable.chartlet001));

		Phone.click(expressions);
		assertFalse(stickers.isChecked());
		assertEquals(PhotoEditActivity._TOTAL_EXP_COUNT, pager.getAdapter().getCount());
	}
}
