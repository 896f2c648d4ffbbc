package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for one platform of the sharing SDK. There is no sign-in service here, so authorize()
 * binds the platform for this run of the app at once and removeAccount() unbinds it.
 */
public class Platform {
	private static final int ACTION_AUTHORIZING = 1;

	private boolean valid = false;
	private PlatformActionListener listener;

	public boolean isValid() {
		return valid;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		valid = true;
		if (listener != null) {
			listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		}
	}

	public void removeAccount() {
		valid = false;
	}
}
