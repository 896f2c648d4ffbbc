/*
 * Turns raw orientation-sensor degrees into one of four right-angle screen orientations and, on
 * each change, records the new angle in the shared SettingBean and asks PhotoMainActivity to
 * rotate its icons. fromDegree accumulates the animation angle so that each animation starts where
 * the previous one ended.
 */
package cn.com.zalberia.kamelah.activity;

import android.view.OrientationEventListener;

import cn.com.zalberia.kamelah.tools.common.SettingBean;

public class MyOrientationDetector extends OrientationEventListener{

	private SettingBean settingBean;
	private PhotoMainActivity parent;
	private int lastOrientation = 0;
	private int fromDegree = 0;
	
	public MyOrientationDetector(PhotoMainActivity context, SettingBean bean) {
		super(context);
		settingBean = bean;
		parent = context;		
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// ORIENTATION_UNKNOWN is reported when the device lies flat.
		if (orientation == ORIENTATION_UNKNOWN){
            return;
        }
        int nowOrientation = 0;
        // Only readings within 10 degrees of a right angle count; anything in between returns
        // early, so the last orientation stays until the device is clearly turned.
        if ((orientation > 350)||(orientation < 10)){   //if 0 
        	nowOrientation = 0;
        }else if ((orientation > 80)&&(orientation < 100)){     //if 90 
        	nowOrientation = 90;
        }     
		else if ((orientation > 170)&&(orientation < 190)){   //if 180 
			nowOrientation = 180;
		}
		else if ((orientation > 260)&&(orientation < 280)){   //if 270
			nowOrientation = 270;
		}
		else
		{
			return;
		}
        
		if ((lastOrientation != nowOrientation) && (nowOrientation != lastOrientation)){
			// The clockwise step from the old bucket to the new one: last 0, now 90 gives 90, so
			// the icons turn -90; last 0, now 270 gives 270, so they turn 90.
			int rotateNum = (nowOrientation + 360 - lastOrientation)%360;
			int degreeNum = 0;
         	if (Math.abs(lastOrientation - nowOrientation) == 180)
         	{
         		degreeNum = 180;
         	}
         	else if (rotateNum == 90)
         	{
         		degreeNum = -90;
         	}
         	else 
         	{
         		degreeNum = 90;
         	}
         	settingBean.setScreenDegree(nowOrientation);
         	parent.playIconRotateAnimation(fromDegree, fromDegree+degreeNum);
         	// Java's % keeps the sign, so fromDegree stays between -360 and 360 and can be
         	// negative, e.g. 0 + -90 gives -90.
         	fromDegree = (fromDegree + degreeNum)%360;
         	lastOrientation = nowOrientation;         	
        }
	}
	
}
