package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.flickr.Flickr;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tumblr.Tumblr;
import cn.sharesdk.twitter.Twitter;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

	private PhotoMainActivity activity;

	@Before
	public void setUp() {
		// removeAccount on each platform means no bound state carries over from an earlier test.
		for (String name : new String[] { Facebook.NAME, SinaWeibo.NAME, Twitter.NAME, Tumblr.NAME, Flickr.NAME }) {
			ShareSDK.getPlatform(name).removeAccount();
		}
		Phone.addCameras(90);
		Phone.setFreeStorage(1024);
		// The picture the camera hands back is set before the screen starts.
		Phone.PlayedCamera.picture = Phone.jpeg(1280, 960, Color.RED);
		activity = Phone.startCameraScreen();
		// Takes the first-run intro intent off the queue, so later getNextStartedActivity calls
		// return only intents started by the test.
		shadowOf(activity).getNextStartedActivity(); // the first run's intro
	}

	private AlertDialog openSettings() {
		Phone.click(activity.findViewById(R.id.ps_okButton));
		// Returns whichever alert dialog is newest, which is the settings dialog just opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void showsTextsVersionCopyrightAndOpensIntro() {
		AlertDialog settings = openSettings();
		assertEquals(activity.getString(R.string.word_setting_title_en), text(settings.findViewById(R.id.settingTitle)));
		assertEquals(activity.getString(R.string.word_sharesetting_en), text(settings.findViewById(R.id.shareTv)));
		assertEquals("v1.0", text(settings.findViewById(R.id.txVersion)));

		Phone.click(settings.findViewById(R.id.sAboutButton));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.word_copyright_en), shadowOf(about).getTitle().toString());
		// The message must equal CommonUtils.getCopyrightString called with 2, the same value the
		// intro intents carry as language.
		assertEquals(CommonUtils.getCopyrightString(activity, 2), shadowOf(about).getMessage().toString());

		// The intro must receive the id of the stored settings row as recordid.
		int recordid = new SettingTableService(activity).getSettingVO().getId();
		// Both intro buttons are expected to start the same PhotoFirstActivity intent, with status
		// 1, the row id and language 2.
		for (int button : new int[] { R.id.sIntroButton, R.id.button_intro }) {
			Phone.click(settings.findViewById(button));
			Intent intro = shadowOf(activity).getNextStartedActivity();
			assertEquals(PhotoFirstActivity.class.getName(), intro.getComponent().getClassName());
			assertEquals(1, intro.getIntExtra("status", -1));
			assertEquals(recordid, intro.getIntExtra("recordid", -1));
			assertEquals(2, intro.getIntExtra("language", -1));
		}
	}

	@Test
	public void platformSwitchBindsAndUnbinds() {
		Platform flickr = ShareSDK.getPlatform(Flickr.NAME);
		AlertDialog settings = openSettings();
		assertEquals(activity.getString(R.string.word_platform_status_unbind_en),
				text(settings.findViewById(R.id.shareplatformLayout).findViewWithTag("PlatformStatus_" + Flickr.NAME)));
		// Rows are found by tag, the prefix followed by the platform name; tapping the switch
		// should tick the box and make the platform valid.
		Phone.click(settings.findViewById(R.id.shareplatformLayout).findViewWithTag("Switch_" + Flickr.NAME));
		assertTrue(((CheckBox) settings.findViewById(R.id.shareplatformLayout).findViewWithTag("CheckBox_" + Flickr.NAME)).isChecked());
		assertTrue(flickr.isValid());
		// Once binding ends, the wait dialog must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog

		// A freshly opened dialog shows the bound status, so the status is rebuilt each time the
		// dialog opens.
		View rows = openSettings().findViewById(R.id.shareplatformLayout);
		assertEquals(activity.getString(R.string.word_platform_status_bind_en), text(rows.findViewWithTag("PlatformStatus_" + Flickr.NAME)));
		CheckBox bound = (CheckBox) rows.findViewWithTag("CheckBox_" + Flickr.NAME);
		assertTrue(bound.isChecked());
		// A second tap on the same switch unbinds: the box clears and the platform is no longer
		// valid.
		Phone.click(rows.findViewWithTag("Switch_" + Flickr.NAME));
		assertFalse(bound.isChecked());
		assertFalse(flickr.isValid());

		rows = openSettings().findViewById(R.id.shareplatformLayout);
		assertEquals(activity.getString(R.string.word_platform_status_unbind_en), text(rows.findViewWithTag("PlatformStatus_" + Flickr.NAME)));
		assertFalse(((CheckBox) rows.findViewWithTag("CheckBox_" + Flickr.NAME)).isChecked());
	}
}
