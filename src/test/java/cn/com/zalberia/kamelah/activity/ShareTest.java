/*
 * Runs the share screen for one blue photo. The platform boxes are loaded from and written back to
 * the stored settings row, and sharing with no platform ticked gives an error dialog. A confirmed
 * share changes each platform row's status text until the cancel button shows the finish word.
 * setUp clears the accounts of five platforms, writes IMG_1.jpg and saves a settings row, so each
 * test starts from the same stored state. runShare advances the main thread one message at a time
 * while a worker shares, and records every distinct text each row shows.
 */
package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.db.SettingVO;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.flickr.Flickr;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tumblr.Tumblr;
import cn.sharesdk.twitter.Twitter;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private SettingTableService settings;

	@Before
	public void setUp() throws Exception {
		for (String name : new String[] { Facebook.NAME, SinaWeibo.NAME, Twitter.NAME, Tumblr.NAME, Flickr.NAME }) {
			ShareSDK.getPlatform(name).removeAccount();
		}
		Phone.photo("IMG_1.jpg", 640, 480, Color.BLUE);
		settings = new SettingTableService(RuntimeEnvironment.getApplication());
		// Every test starts from this stored row; the platform test then overwrites its share
		// list.
		settings.save(new SettingVO(7, 0, 3, "", 0));
	}

	/** Starts the share screen as the preview and the editor do. */
	private PhotoShareActivity start() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(ctx, PhotoShareActivity.class);
		intent.putExtra("photoname", "IMG_1.jpg");
		intent.putExtra("language", 2);
		return Robolectric.buildActivity(PhotoShareActivity.class, intent).setup().get();
	}

	private static boolean checked(PhotoShareActivity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	@Test
	public void platformBoxesStartFromAndAreStoredInSettings() {
		SettingVO vo = settings.getSettingVO();
		// The share list is stored as a bracketed, comma-separated list of platform names.
		vo.setSharePlatform("[" + Twitter.NAME + ", " + Flickr.NAME + "]");
		settings.updatePlatform(vo);
		PhotoShareActivity a = start();
		// The boxes are read in the order facebook, twitter, tumblr, platformImage, weibo; only
		// the second and fourth start ticked.
		assertEquals("[false, true, false, true, false]", Arrays.toString(new boolean[] { checked(a, R.id.facebookBtn),
				checked(a, R.id.twitterBtn), checked(a, R.id.tumblrBtn), checked(a, R.id.platformImage), checked(a, R.id.weiboBtn) }));
		// Ticking weibo appends SinaWeibo and unticking twitter removes it, so the stored list
		// becomes Flickr followed by SinaWeibo.
		Phone.click(a.findViewById(R.id.weiboBtn));
		Phone.click(a.findViewById(R.id.twitterBtn));
		assertEquals("[" + Flickr.NAME + ", " + SinaWeibo.NAME + "]", settings.getSettingVO().getSharePlatform());
	}

	@Test
	public void shareWithNoPlatformShowsError() {
		PhotoShareActivity a = start();
		Phone.click(a.findViewById(R.id.preShareButton));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.err_platform_en), shadowOf(error).getTitle().toString());
		assertEquals(a.getString(R.string.btn_back_en), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void confirmedShareRunsEachPlatformThenFinishLeaves() {
		// Only Tumblr is authorized, so its row ends in success while Facebook's row ends in
		// error.
		ShareSDK.getPlatform(Tumblr.NAME).authorize();
		PhotoShareActivity a = start();
		Phone.click(a.findViewById(R.id.tumblrBtn));
		Phone.click(a.findViewById(R.id.facebookBtn));
		Phone.click(a.findViewById(R.id.preShareButton));
		// performClick is used here because the button acts through the main thread, and runShare
		// is what runs that thread one step at a time.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Map<String, List<String>> rows = runShare(a, Tumblr.NAME, Facebook.NAME);
		String waiting = a.getString(R.string.word_waiting_en);
		String running = a.getString(R.string.word_running_en);
		assertEquals(Arrays.asList(waiting, running, a.getString(R.string.word_success_en)), rows.get(Tumblr.NAME));
		assertEquals(Arrays.asList(waiting, running, a.getString(R.string.word_error_en)), rows.get(Facebook.NAME));

		// Once the share has finished, the cancel button is expected to end the app; under
		// trapExit that shows up as Phone.ExitTrapped, and reaching fail means the app did not
		// end.
		Phone.trapExit();
		try {
			Phone.click(a.findViewById(R.id.shareCancelButton));
			fail("the app did not end");
		} catch (Phone.ExitTrapped expected) {
		}
		// After the share, 101 is the result code the screen sets.
		assertEquals(101, shadowOf(a).getResultCode());
	}

	/**
	 * Confirms the share (the dialog's buttons act through the main thread), then runs the main
	 * thread one message at a time while the share worker goes through the platforms, until the cancel button reads finish; returns the texts each row showed in turn.
	 */
	private static Map<String, List<String>> runShare(PhotoShareActivity a, String... platforms) {
		TextView cancel = (TextView) a.findViewById(R.id.shareCancelButton);
		View rows = a.findViewById(R.id.shareLayout_mid);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		Map<String, List<String>> seen = new LinkedHashMap<String, List<String>>();
		// The loop gives up after 20 s of wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		// Runs until the cancel button reads btn_word_en, the finish word.
		while (!a.getString(R.string.btn_word_en).equals(cancel.getText().toString())) {
			assertTrue("share did not finish", System.currentTimeMillis() < end);
			for (String p : platforms) {
				TextView row = (TextView) rows.findViewWithTag("TextView_" + p);
				// A row that has not been added yet is skipped for this pass.
				if (row == null) {
					continue;
				}
				String text = row.getText().toString();
				List<String> texts = seen.computeIfAbsent(p, k -> new ArrayList<String>());
				// Only changes are recorded, so a row that reads waiting, waiting, running,
				// success gives three entries.
				if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) {
					texts.add(text);
				}
			}
			// When the main queue is empty, sleep 10 ms so the worker can post its next update;
			// otherwise run just one task, so each row text can be sampled before the next task
			// replaces it.
			if (main.isIdle()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					fail();
				}
			} else {
				main.runOneTask();
			}
		}
		return seen;
	}
}
