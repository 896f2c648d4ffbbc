/*
 * Calls the surface view's render about every 10 ms until setStop clears the volatile flag, which
 * another thread can set; an interrupt is printed and the loop goes on, so only setStop ends it.
 */
package cn.com.zalberia.kamelah.tools.plugins.charlet;

import android.view.MotionEvent;

import cn.com.zalberia.kamelah.view.EditSurfaceView;

public class CharletThread extends Thread {
	private EditSurfaceView parent;
	private volatile boolean isRun=true;
	
	public CharletThread(EditSurfaceView parent)
	{
		this.parent = parent;
	}
	
	@Override
    public void run() 
    {
		while ( isRun )
		{
    		parent.render();
            try 
            {
                sleep(10);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
		}
    }
    public boolean onTouchEvent(MotionEvent event) 
    {
        return false;
	}
    
	public void setStop()
	{
		this.isRun = false;
	}
}
