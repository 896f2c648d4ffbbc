/*
 * Runs the burst-selection screen over three coloured photos passed in as one string of absolute
 * paths. A tick box follows the page in view, and OK is enabled only while a photo is ticked.
 * Confirming OK keeps the ticked files and deletes the others. Confirming the cancel button
 * deletes every file.
 */
package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import cn.com.zalberia.kamelah.Phone;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectTest {

	/**
	 * The files are kept so that each test can check, after confirming, which of them still exist.
	 */
	private final File[] photos = new File[3];
	private PhotoSelectActivity activity;
	private ViewPager pager;
	private CheckBox tick;

	@Before
	public void setUp() throws Exception {
		// As PhotoMainActivity starts it after a continuous run: full paths, each followed by a comma.
		String filenameStr = "";
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < photos.length; i++) {
			photos[i] = Phone.photo("burst" + i + ".jpg", 640, 480, colors[i]);
			// Every path, the last one included, ends with a comma, e.g.
			// ".../burst0.jpg,.../burst1.jpg,.../burst2.jpg,".
			filenameStr += photos[i].getAbsolutePath() + ",";
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoSelectActivity.class);
		intent.putExtra("filenameStr", filenameStr);
		intent.putExtra("language", 2);
		activity = Robolectric.buildActivity(PhotoSelectActivity.class, intent).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.previewVPager);
		tick = (CheckBox) activity.findViewById(R.id.platformImage);
	}

	/**
	 * Jumps without animation, then idles so that the tick box shows the state of the new page.
	 */
	private void page(int i) {
		pager.setCurrentItem(i, false);
		Phone.idle();
	}

	/**
	 * Taps the button, checks the dialog title against the given string, then confirms with the
	 * positive button.
	 */
	private void confirm(int button, int title) {
		Phone.click(activity.findViewById(button));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
		Phone.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void okKeepsTickedPhotosAndDeletesTheRest() {
		assertEquals(3, pager.getAdapter().getCount());
		assertFalse(activity.findViewById(R.id.ps_okButton).isEnabled());
		Phone.click(tick);
		assertTrue(activity.findViewById(R.id.ps_okButton).isEnabled());
		page(2);
		assertFalse(tick.isChecked());
		Phone.click(tick);

		confirm(R.id.ps_okButton, R.string.word_confirm_save_en);
		// Finishing is polled for up to 10 s instead of being checked at once.
		assertTrue(Phone.waitFor(activity::isFinishing, 10000));
		assertTrue(photos[0].exists());
		// burst1 was never ticked, so OK deleted it while burst0 and burst2 stay.
		assertFalse(photos[1].exists());
		assertTrue(photos[2].exists());
	}

	@Test
	public void ticksFollowThePagesAndBackDeletesAll() {
		Phone.click(tick);
		page(1);
		assertFalse(tick.isChecked());
		page(0);
		assertTrue(tick.isChecked());
		// Unticking the only ticked photo disables OK again.
		Phone.click(tick);
		assertFalse(activity.findViewById(R.id.ps_okButton).isEnabled());

		confirm(R.id.cacelButton, R.string.word_confirm_back_en);
		assertTrue(Phone.waitFor(activity::isFinishing, 10000));
		for (File f : photos) {
			assertFalse(f.exists());
		}
	}
}
