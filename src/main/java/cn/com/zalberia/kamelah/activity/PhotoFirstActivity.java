/*
 * Shows a full-screen, portrait-only pager of intro pages and, on first launch, calibrates the
 * ComAir audio recorder. onCreate reads language, record id and status from the intent extras and
 * builds the pager adapter. If no recorder resource type has been saved yet, it raises the music
 * volume to maximum, shows a progress dialog and starts a thread that polls until the wrapper's
 * test status turns false. That thread then dismisses the dialog, stores the resource type and
 * restores the saved volume. goStart leaves the screen, and onResume passes a changed system
 * language to the adapter.
 */
package cn.com.zalberia.kamelah.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.preview.PhotoFirstViewAdapter;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;

import com.zalberia.kamelah.R;

import generalplus.com.GPLib.ComAirWrapper;

public class PhotoFirstActivity extends Activity{

	private PhotoFirstViewAdapter mPagerAdapter;
	private int language;
	private int recordid;
	private int status;
	private ImageView line;
	
	private AudioManager audioManager;
	private int i32VolumeValue;
	private ComAirWrapper comairWrapper = new ComAirWrapper();
	private ProgressDialog progressDialog = null;
	private boolean bSavePCMLog = false;
	int commandValue;
	int StatusValue;	
	String rstString;
	
	/**
	 * The wrapper calls this back with each decoded command; calibration outcomes become a
	 * descriptive message and any other status is formatted as "[count] value".
	 */
	ComAirWrapper.DisplayCommandValueHelper displayHelper = new ComAirWrapper.DisplayCommandValueHelper(){
		@Override
		public void getCommand(int iCommandCnt, int iCommandValue, int iCommandStatus) {
			commandValue = iCommandValue;
			StatusValue = iCommandStatus;
			
			if(ComAirWrapper.eComAirStatus.eComAirStatus_CalibrationProcessSuccess.getVal() == iCommandStatus){
				rstString = "\nComAir Test Process is successful. Type: " + comairWrapper.GetComAirRecorderResourceType();
			}
			else if(ComAirWrapper.eComAirStatus.eComAirStatus_CalibrationProcessFailed.getVal() == iCommandStatus){
				rstString = "\nComAir Test Process is failed. (All types is failed)";
			}
			else if(ComAirWrapper.eComAirStatus.eComAirStatus_RecorderInitializationFailed.getVal() == iCommandStatus){
				rstString = "\nThe recorder is not initialized on type " + comairWrapper.GetComAirRecorderResourceType();
			}
			else if(ComAirWrapper.eComAirStatus.eComAirStatus_CalibrationTypeFailed.getVal() == iCommandStatus){
				rstString = "\nType " + comairWrapper.GetComAirRecorderResourceType() + " is failed.";
			}
			else{
				rstString = "[" + iCommandCnt + "] " + commandValue + '\n';
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		                          WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	   
		try{
			setContentView(R.layout.first_layout);
			comairWrapper.SetDisplayCommandValueHelper(displayHelper);
			// getExtras() must hold these keys; a missing bundle throws, and the catch at the end
			// of onCreate logs it and skips the rest of the setup, including calibration.
			language = this.getIntent().getExtras().getInt("language");
			recordid = this.getIntent().getExtras().getInt("recordid");
			status = this.getIntent().getExtras().getInt("status");

			DisplayMetrics dm = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			
			line = (ImageView)findViewById(R.id.imageViewLine);

			ViewPager mPager = (ViewPager)findViewById(R.id.firstPager);
	        mPagerAdapter = new PhotoFirstViewAdapter(this, mPager, 0, language, screenWidth, screenHeight, line);
	        mPager.setAdapter(mPagerAdapter);
	        mPager.setPageMargin(10);
	        mPager.setCurrentItem(0);
	        
	        mPagerAdapter.loadBitmap(0, 3);
	        
	        // first run: calibrate the ComAir recorder and remember the resulting resource type
	        if(CommonUtils.getInt(getApplicationContext(), "recorderResourceType", -1) == -1)
	        {
				audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
				
				// The user's volume is saved here so that the finally block can put it back after
				// calibration has run at full volume.
				i32VolumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
				
				createProcessBar();	
		
				// Decoding is stopped before the test is started, so the test has the recorder to
				// itself.
				comairWrapper.StopComAirDecodeProcess();
				comairWrapper.TestComAirStatus(false);
				
				// Polls off the UI thread every 100 ms; the loop ends only when
				// getTestComAirStatus() reports false.
				Thread myThread = new Thread()
				{
					boolean isRun = true;

					public void run()
					{
						try
						{
							while (isRun)
							{			
								if(comairWrapper.getTestComAirStatus() == false)
								{
									isRun = false;
								}
								sleep(100);
							}
						}
						catch (Exception e)
						{
							// An interrupted sleep lands here; the finally block still stores the
							// type and restores the volume.
							Log.e("", "Error", e);
						}
						finally
						{
							closeProcessBar();
							// The type is saved even if calibration failed, so the check in
							// onCreate will not run calibration again.
							CommonUtils.saveInt(getApplicationContext(), "recorderResourceType", comairWrapper.GetComAirRecorderResourceType());
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i32VolumeValue, AudioManager.FLAG_PLAY_SOUND);
						}
					}
				};
				myThread.start();
	        }
			
	        
		}catch(Exception e){
			Log.e("", "Error", e);
		}
	}
	
	/**
	 * Status 0 marks the record as no longer first and ends the whole process with System.exit;
	 * any other status cancels the adapter's pending tasks and just closes this activity.
	 */
	public void goStart(){
		if(status == 0){
			SettingTableService stService = new SettingTableService(PhotoFirstActivity.this);
			stService.updateIsfirst(recordid);
			System.exit(0);
		}else{
			if(mPagerAdapter != null){
				mPagerAdapter.cancelAllTasks();
			}
			finish();
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	
	@Override
	protected void onResume() {
		
		// The language may have changed while the activity was in the background, so it is
		// compared again here and the pages are refreshed only when it differs.
		int newlang = CommonUtils.getSystemLanguage(getApplicationContext());
		if(newlang != language){
			language = newlang;
			if(mPagerAdapter != null){
				mPagerAdapter.updateLanguage(language);
			}
		}
		super.onResume();
	}
	
	protected void createProcessBar()
	{
		progressDialog = new ProgressDialog(this);
		String content = "";
		// Language codes 0 to 4 pick the localized "system init" text; any other value leaves the
		// message empty.
		switch(language){
		case 0:
			content = getResources().getString(R.string.word_systeminit_cn);
			break;
		case 1:
			content = getResources().getString(R.string.word_systeminit_tw);
			break;
		case 2:
			content = getResources().getString(R.string.word_systeminit_en);
			break;
		case 3:
			content = getResources().getString(R.string.word_systeminit_jp);
			break;
		case 4:
			content = getResources().getString(R.string.word_systeminit_de);
			break;
		}
		progressDialog.setMessage(content);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	protected void closeProcessBar()
	{
		// Clearing the reference makes a second call do nothing, so calling it more than once is
		// harmless.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}


}
