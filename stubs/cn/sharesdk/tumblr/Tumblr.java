package cn.sharesdk.tumblr;

/**
 * Stand-in for the sharing SDK's Tumblr platform (the real service cannot be reached here): it only
 * names the platform for ShareSDK.getPlatform.
 */
public class Tumblr {
	public static final String NAME = Tumblr.class.getSimpleName();
}
