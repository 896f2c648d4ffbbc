package cn.sharesdk.flickr;

/**
 * Stand-in for the sharing SDK's Flickr platform (the real service cannot be reached here): it only
 * names the platform for ShareSDK.getPlatform.
 */
public class Flickr {
	public static final String NAME = Flickr.class.getSimpleName();
}
