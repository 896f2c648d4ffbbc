package cn.sharesdk.facebook;

/**
 * Stand-in for the sharing SDK's Facebook platform (the real service cannot be reached here): it only
 * names the platform for ShareSDK.getPlatform.
 */
public class Facebook {
	public static final String NAME = Facebook.class.getSimpleName();
}
