/*
 * Checks under Robolectric that the camera screen and CommonUtils.getSystemLanguage follow the
 * device locale, setting new qualifiers for each case; every assertion carries the qualifier as
 * its message, so a failure names the locale.
 */
package cn.com.zalberia.kamelah;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import cn.com.zalberia.kamelah.activity.PhotoMainActivity;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;

import com.zalberia.kamelah.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@Test
	public void cameraScreenWordsFollowSystemLanguage() {
		// Sets up the played cameras and 1024 MB of free storage before any activity is built.
		Phone.addCameras(90);
		Phone.setFreeStorage(1024);
		String[] qualifiers = { "zh-rCN", "zh-rTW", "en", "ja", "de" };
		int[] option1 = { R.string.option1_cn, R.string.option1_tw, R.string.option1_en, R.string.option1_jp,
				R.string.option1_de };
		for (int i = 0; i < qualifiers.length; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			PhotoMainActivity activity = Robolectric.buildActivity(PhotoMainActivity.class).setup().get();
			// Clicking modeButton opens an AlertDialog; its optText01 must show the option1 string
			// of the matching language.
			Phone.click(activity.findViewById(R.id.modeButton));
			View modes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.optText01);
			assertEquals(qualifiers[i], activity.getString(option1[i]), ((TextView) modes).getText().toString());
		}
	}

	@Test
	public void systemLanguageMapsLocaleToCode() {
		String[] qualifiers = { "zh-rCN", "zh-rTW", "zh-rHK", "en", "fr", "ja", "de" };
		// zh-rHK maps to 1 like zh-rTW, and fr falls back to 2 along with en.
		int[] codes = { 0, 1, 1, 2, 2, 3, 4 };
		for (int i = 0; i < qualifiers.length; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			assertEquals(qualifiers[i], codes[i], CommonUtils.getSystemLanguage(RuntimeEnvironment.getApplication()));
		}
	}
}
