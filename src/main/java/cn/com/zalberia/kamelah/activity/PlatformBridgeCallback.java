/*
 * Forwards share SDK callbacks for one platform to PhotoMainActivity.updateSharePlatformUI,
 * passing the platform name and layout given at construction. The status codes are 200 on
 * completion, 400 on cancel and 500 on error. The action code is only logged.
 */
package cn.com.zalberia.kamelah.activity;

import android.util.Log;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class PlatformBridgeCallback implements PlatformActionListener {

	private PhotoMainActivity parent;
	private String platformName;
	private LinearLayout relayout;

	public PlatformBridgeCallback(PhotoMainActivity parent, String platformName,
			LinearLayout relayout) {
		this.parent = parent;
		this.platformName = platformName;
		this.relayout = relayout;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Log.e("..................", ">>>>>>>>>>> plathform is onCancel: " + action);
		parent.updateSharePlatformUI(platformName, relayout, 400);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
		Log.e("..................", ">>>>>>>>>>> plathform is onComplete: "
				+ action);
		parent.updateSharePlatformUI(platformName, relayout, 200);
	}

	@Override
	public void onError(Platform platform, int action, Throwable error) {
		Log.e("..................", ">>>>>>>>>>> plathform is onerror: " + action
				+ ", err: " + error.toString());
		parent.updateSharePlatformUI(platformName, relayout, 500);
	}

}
