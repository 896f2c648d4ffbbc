/*
 * Passes ShareSDK results back to PhotoShareActivity as a status code plus the tag given at
 * construction: 0 on completion, 400 on error and 200 on cancel.
 */
package cn.com.zalberia.kamelah.activity;

import cn.com.zalberia.kamelah.tools.common.DebugOutput;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OneKeyShareCallback implements PlatformActionListener{

	private PhotoShareActivity parent;
	private String tag;
	
	/**
	 * The tag is passed back unchanged with every result, so the activity can tell which share the
	 * result belongs to.
	 */
	public OneKeyShareCallback(PhotoShareActivity parent, String tag){
		
		this.parent = parent;
		this.tag = tag;
	}
	
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		parent.updateShareDialog(0, tag);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		parent.updateShareDialog(400, tag);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		DebugOutput.getInstance().output("..................", ">>>>>>>>>>> " + tag + " plathform is onCancel: " + action);
		parent.updateShareDialog(200, tag);
	}

}
