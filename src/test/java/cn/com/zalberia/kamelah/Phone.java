package cn.com.zalberia.kamelah;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.com.zalberia.kamelah.activity.PhotoMainActivity;

import com.zalberia.kamelah.R;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.util.function.BooleanSupplier;

/**
 * The host's part in a run or a test: Robolectric plays the phone, and this plays its cameras,
 * storage, preview surface and main thread, and keeps System.exit from ending the JVM.
 */
public final class Phone {

	/** Thrown in place of System.exit. */
	public static class ExitTrapped extends SecurityException {
		public ExitTrapped() {
			super("System.exit trapped");
		}
	}

	private Phone() {
	}

	/**
	 * The camera as the tests play it: a shot hands the JPEG in picture to the app, and a one-shot
	 * preview request is answered at once with the NV21 frame in frame. Set in
	 * robolectric.properties.
	 */
	@Implements(Camera.class)
	public static class PlayedCamera extends ShadowCamera {
		public static byte[] picture;
		public static byte[] frame;

		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (jpeg != null && picture != null) {
				jpeg.onPictureTaken(picture, camera);
			}
		}

		@Implementation
		protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
			if (callback != null && frame != null) {
				callback.onPreviewFrame(frame, camera);
			}
		}
	}

	/**
	 * The platform's NV21 JPEG encoder is native; this plays it with the frame's luma as grey.
	 */
	@Implements(YuvImage.class)
	public static class PlayedYuvImage {
		@RealObject
		private YuvImage yuv;

		@Implementation
		protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
			int w = yuv.getWidth();
			int h = yuv.getHeight();
			int[] pixels = new int[w * h];
			byte[] data = yuv.getYuvData();
			for (int i = 0; i < pixels.length; i++) {
				int y = data[i] & 0xff;
				pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
			}
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG,
					quality, stream);
		}
	}

	/** An NV21 frame of one luma value with neutral chroma. */
	public static byte[] nv21(int width, int height, int luma) {
		byte[] data = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(data, 0, width * height, (byte) luma);
		java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
		return data;
	}

	/**
	 * A back camera (id 0) and a front camera (id 1), each mounted at the given orientation, with
	 * auto focus, auto/on/off flash and zoom up to 30.
	 */
	public static void addCameras(int orientation) {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = orientation;
			ShadowCamera.addCameraInfo(id, info);
			Camera camera = Camera.open(id);
			Camera.Parameters p = camera.getParameters();
			p.set("zoom-supported", "true");
			p.set("max-zoom", "30");
			shadowOf(p).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
			shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
					Camera.Parameters.FLASH_MODE_OFF);
			camera.release();
		}
	}

	/** Free space on external storage, in megabytes (4096-byte blocks). */
	public static void setFreeStorage(int megabytes) {
		int blocks = megabytes * 256;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024 * 256, blocks, blocks);
	}

	public static File photoDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Photo/KameLah");
		dir.mkdirs();
		return dir;
	}

	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Writes a JPEG photo into Photo/KameLah and returns it. */
	public static File photo(String name, int width, int height, int color) throws IOException {
		File f = new File(photoDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(jpeg(width, height, color));
		}
		return f;
	}

	/** Creates the surface of a SurfaceView, as the display does once the view is shown. */
	public static void createSurface(SurfaceView view, int width, int height) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** Starts the camera screen as the launcher does and creates its preview surface. */
	public static PhotoMainActivity startCameraScreen() {
		PhotoMainActivity activity = Robolectric.buildActivity(PhotoMainActivity.class).setup().get();
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.cameraPreview);
		createSurface(preview, preview.getWidth(), preview.getHeight());
		return activity;
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, for at most the given time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void click(View v) {
		v.performClick();
		idle();
	}

	/**
	 * Makes System.exit called from the app's code throw ExitTrapped instead of ending the JVM;
	 * the test runner's own exit and everything else are allowed.
	 */
	@SuppressWarnings("removal")
	public static synchronized void trapExit() {
		if (!(System.getSecurityManager() instanceof ExitGuard)) {
			System.setSecurityManager(new ExitGuard());
		}
	}

	@SuppressWarnings("removal")
	private static class ExitGuard extends SecurityManager {
		@Override
		public void checkExit(int status) {
			for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
				if (e.getClassName().startsWith("cn.com.zalberia.kamelah.activity.")) {
					throw new ExitTrapped();
				}
			}
		}

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}
	}
}
