package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/**
 * Stand-in for the sharing SDK's one-key share (there is no posting service here). show() posts
 * to the platform set on it: the callback hears onComplete when that platform is bound and
 * onError when it is not, later on the main thread, as a network answer would come.
 */
public class OnekeyShare {
	private static final int ACTION_SHARE = 9;

	private String platform;
	private PlatformActionListener callback;

	public void setText(String text) {
	}

	public void setSilent(boolean silent) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		final Platform target = platform == null ? null : ShareSDK.getPlatform(platform);
		final PlatformActionListener listener = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (target != null && target.isValid()) {
					listener.onComplete(target, ACTION_SHARE, new HashMap<String, Object>());
				} else {
					listener.onError(target, ACTION_SHARE, new IllegalStateException(platform + " is not bound"));
				}
			}
		});
	}
}
