package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.flickr.Flickr;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tumblr.Tumblr;
import cn.sharesdk.twitter.Twitter;

import java.util.HashMap;

/**
 * Stand-in for the sharing SDK's entry point (its sign-in and posting service cannot be had
 * here). It keeps one Platform object for each of the five platforms the app offers.
 */
public class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	static {
		for (String name : new String[] { Facebook.NAME, Twitter.NAME, Tumblr.NAME, Flickr.NAME, SinaWeibo.NAME }) {
			platforms.put(name, new Platform());
		}
	}

	public static void initSDK(Context context, String appKey) {
	}

	/**
	 * null for a platform the stand-in does not offer.
	 */
	public static Platform getPlatform(String name) {
		return platforms.get(name);
	}

	public static void stopSDK(Context context) {
	}
}
