/*
 * Robolectric tests of the intro pager: its pictures follow the system language, its page dots
 * follow swipes, and its quit button closes the screen or, on a first run, ends the app and
 * records that. Its first start also runs a recorder calibration behind a progress dialog, and
 * this happens only once. start() builds the intent with the language, the settings row id and the
 * status, and settle() lets a page change finish before the dots are read.
 */
package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.db.SettingVO;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;

import com.zalberia.kamelah.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	/** Starts the intro as PhotoMainActivity does: its language, the settings row id, the status. */
	private PhotoFirstActivity start(int recordid, int status) {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(ctx, PhotoFirstActivity.class);
		intent.putExtra("language", CommonUtils.getSystemLanguage(ctx));
		intent.putExtra("recordid", recordid);
		intent.putExtra("status", status);
		return Robolectric.buildActivity(PhotoFirstActivity.class, intent).setup().get();
	}

	private static Bitmap shown(ViewPager pager, int page) {
		// Pages are found by their intro_N tag; a page that has no drawable yet gives null.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) pager.findViewWithTag("intro_" + page)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	private static boolean showsResource(ViewPager pager, int page, int resId) {
		Bitmap b = shown(pager, page);
		// A recycled bitmap counts as not shown; otherwise the bitmap is compared pixel for pixel
		// with the decoded resource.
		return b != null && !b.isRecycled()
				&& b.sameAs(BitmapFactory.decodeStream(pager.getResources().openRawResource(resId)));
	}

	private static int dots(PhotoFirstActivity a) {
		// The dots are a single background image, and the resource it was built from names the
		// current page, page1 to page6.
		return shadowOf(a.findViewById(R.id.imageViewLine).getBackground()).getCreatedFromResId();
	}

	/**
	 * Lets a page swipe settle: the main clock runs on past the scroll animation and the display
	 * draws frames (the pager finishes its scroll, and turns idle, while it is drawn).
	 */
	private static void settle(PhotoFirstActivity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		screen.draw(canvas);
		screen.draw(canvas);
		Phone.idle();
	}

	/** The quit button, the second child of the last page. */
	private static View quitButton(ViewPager pager) {
		return ((ViewGroup) pager.findViewWithTag("intro_5").getParent()).getChildAt(1);
	}

	@Test
	public void pagesInSystemLanguageFollowSwipeAndQuitClosesScreen() {
		// The ja qualifier selects the intro_jp pictures; the first page is polled because it need
		// not be loaded when setup returns.
		RuntimeEnvironment.setQualifiers("ja");
		PhotoFirstActivity a = start(1, 1);
		ViewPager pager = (ViewPager) a.findViewById(R.id.firstPager);
		assertTrue(Phone.waitFor(() -> showsResource(pager, 0, R.drawable.intro_jp_001), 5000));
		int[] dots = { R.drawable.page1, R.drawable.page2, R.drawable.page3, R.drawable.page4, R.drawable.page5,
				R.drawable.page6 };
		assertEquals(dots[0], dots(a));
		// Each setCurrentItem must, once settled, move the dots to that page.
		for (int page = 1; page < 6; page++) {
			pager.setCurrentItem(page);
			settle(a);
			assertEquals(dots[page], dots(a));
		}
		assertTrue(Phone.waitFor(() -> showsResource(pager, 5, R.drawable.intro_jp_006), 5000));
		Phone.click(quitButton(pager));
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstRunQuitMarksSettingsAndEndsApp() {
		SettingTableService service = new SettingTableService(RuntimeEnvironment.getApplication());
		// Saves a row like the one the camera screen writes on first start, then opens the intro
		// with that row's id and status 0.
		service.save(new SettingVO(7, 0, 3, "", 0));
		int id = service.getSettingVO().getId();
		PhotoFirstActivity a = start(id, 0);
		ViewPager pager = (ViewPager) a.findViewById(R.id.firstPager);
		pager.setCurrentItem(5);
		settle(a);
		// trapExit makes the app's exit surface as Phone.ExitTrapped, so reaching fail means the
		// quit did not end the app.
		Phone.trapExit();
		try {
			Phone.click(quitButton(pager));
			fail("the app did not end");
		} catch (Phone.ExitTrapped expected) {
		}
		// Quitting the first-run intro sets isfirst to 1 in that row.
		assertEquals(1, service.getSettingVO().getIsfirst());
	}

	@Test
	public void firstRunCalibratesRecorderOnce() {
		Context ctx = RuntimeEnvironment.getApplication();
		start(1, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(ctx.getString(R.string.word_systeminit_en), "" + shadowOf((ProgressDialog) progress).getMessage());
		// Calibration counts as done when the recorderResourceType value reads 0; the -1 default
		// marks a value not yet stored.
		assertTrue(Phone.waitFor(() -> CommonUtils.getInt(ctx, "recorderResourceType", -1) == 0, 5000));
		Phone.idle();
		assertFalse(progress.isShowing());
		// A second start opens no new dialog, so the latest dialog is still the first one.
		start(1, 1);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}
}
