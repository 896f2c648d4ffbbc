package cn.sharesdk.sina.weibo;

/**
 * Stand-in for the sharing SDK's SinaWeibo platform (the real service cannot be reached here): it only
 * names the platform for ShareSDK.getPlatform.
 */
public class SinaWeibo {
	public static final String NAME = SinaWeibo.class.getSimpleName();
}
