package cn.com.zalberia.kamelah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;

import com.zalberia.kamelah.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, under Robolectric: the launcher activity of the manifest, with
 * a back and a front camera, free storage and the preview surface created. Saves its first screen
 * to target/start-screen.png and prints what opened. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone.addCameras(90);
		Phone.setFreeStorage(1024);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View screen = activity.getWindow().getDecorView();
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.cameraPreview);
		Phone.createSurface(preview, preview.getWidth(), preview.getHeight());
		Phone.idle();

		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Opened " + launcher.getName() + "; its screen is in " + png.getAbsolutePath());
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Then opened " + (next == null ? "nothing" : next.getComponent().getClassName()));
	}
}
