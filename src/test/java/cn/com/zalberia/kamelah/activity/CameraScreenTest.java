package cn.com.zalberia.kamelah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;

import cn.com.zalberia.kamelah.Phone;
import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.db.SettingVO;
import cn.com.zalberia.kamelah.tools.ImageTools;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;

import com.zalberia.kamelah.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

	private PhotoMainActivity activity;

	@Before
	public void setUp() {
		Phone.addCameras(90);
		Phone.setFreeStorage(1024);
		Phone.PlayedCamera.picture = Phone.jpeg(1280, 960, Color.RED);
		activity = Robolectric.buildActivity(PhotoMainActivity.class).setup().get();
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.cameraPreview);
		Phone.createSurface(preview, preview.getWidth(), preview.getHeight());
	}

	@Test
	public void firstStartStoresSettingsAndOpensIntro() {
		SettingVO vo = new SettingTableService(activity).getSettingVO();
		assertEquals("[7, 0, 3, , 0]", "[" + vo.getConitnueCount() + ", " + vo.getSquenceDir() + ", "
				+ vo.getSquenceCount() + ", " + vo.getSharePlatform() + ", " + vo.getIsfirst() + "]");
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
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
		assertEquals(screenHeight - CommonUtils.dip2px(activity, 55) - CommonUtils.dip2px(activity, 185), saved.getHeight());
		assertEquals(0, ImageTools.readPictureDegree(photo.getPath()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPreview).getVisibility());
		assertTrue(activity.findViewById(R.id.processButton).isEnabled());
	}
}
