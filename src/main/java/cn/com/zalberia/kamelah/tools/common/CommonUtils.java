package cn.com.zalberia.kamelah.tools.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import cn.com.zalberia.kamelah.tools.plugins.synthesis.ImageSynthesisImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: language, stored preferences, the photo folder and sizes.
 */
public class CommonUtils {
	private static final String PREFERENCES_NAME = "kamelah";
	private static final String[] COPYRIGHT = { "版权所有", "版權所有", "All rights reserved.",
			"無断転載を禁じます。", "Alle Rechte vorbehalten." };

	private static long lastNameTime = 0;

	/**
	 * 0 simplified Chinese, 1 traditional Chinese (Taiwan, Hong Kong), 2 English and any other
	 * language, 3 Japanese, 4 German.
	 */
	public static int getSystemLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if ("zh".equals(language)) {
			String country = locale.getCountry();
			return ("TW".equals(country) || "HK".equals(country)) ? 1 : 0;
		} else if ("ja".equals(language)) {
			return 3;
		} else if ("de".equals(language)) {
			return 4;
		}
		return 2;
	}

	public static int getInt(Context context, String key, int defValue) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
	}

	public static void saveInt(Context context, String key, int value) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	/**
	 * Names of the pictures in Photo/KameLah, newest first; files written in the same instant come
	 * in reverse name order.
	 */
	public static LinkedList<String> getPhotoDirFile() {
		File imagesFolder = new File(Environment.getExternalStorageDirectory(), "Photo/KameLah");
		List<File> pictures = new ArrayList<File>();
		File[] files = imagesFolder.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName().toLowerCase(Locale.US);
				if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
					pictures.add(f);
				}
			}
		}
		Collections.sort(pictures, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.lastModified() != b.lastModified()) {
					return a.lastModified() > b.lastModified() ? -1 : 1;
				}
				return b.getName().compareTo(a.getName());
			}
		});
		LinkedList<String> names = new LinkedList<String>();
		for (File f : pictures) {
			names.add(f.getName());
		}
		return names;
	}

	/**
	 * The newest picture's name, or "" when the folder holds none.
	 */
	public static String getLastPhotoFile() {
		LinkedList<String> names = getPhotoDirFile();
		return names.isEmpty() ? "" : names.getFirst();
	}

	public static String getPictureName() {
		return newName() + ".jpg";
	}

	public static String getVideoName() {
		return newName() + ".mp4";
	}

	/**
	 * A time stamp to the millisecond that is later than every one given before, so names made in
	 * the same millisecond, as continuous shooting does, still differ and keep their order.
	 */
	private static synchronized String newName() {
		long now = Math.max(System.currentTimeMillis(), lastNameTime + 1);
		lastNameTime = now;
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
	}

	/**
	 * Whether at least the given number of megabytes is free where dir lies.
	 */
	public static boolean isSDCardSpaceEnough(File dir, long megabytes) {
		StatFs stat = new StatFs(dir.getPath());
		return stat.getAvailableBytes() >= megabytes * 1024 * 1024;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static String getExceptionString(Exception e) {
		return ImageSynthesisImpl.getExceptionString(e);
	}

	public static String getCopyrightString(Context context, int language) {
		String body = (language >= 0 && language < COPYRIGHT.length) ? COPYRIGHT[language] : COPYRIGHT[2];
		return "KameLah\nCopyright © Zalberia. " + body;
	}
}
