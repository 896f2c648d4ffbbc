package cn.sharesdk.twitter;

/**
 * Stand-in for the sharing SDK's Twitter platform (the real service cannot be reached here): it only
 * names the platform for ShareSDK.getPlatform.
 */
public class Twitter {
	public static final String NAME = Twitter.class.getSimpleName();
}
