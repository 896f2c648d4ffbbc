/*
 * Runs the main camera screen. It opens a camera through the legacy android.hardware.Camera API
 * and shows its preview on a fixed 3:4 surface below a 55dp top bar. It takes pictures in three
 * modes held in settingBean: single shot (mode 0), a timed burst of preview frames (mode 1), and a
 * split multi-exposure composed by SquenceSurfaceView (mode 2). It records video instead when the
 * status is not 0. The capture button, the self-timer thread and audio commands decoded by the
 * ComAir wrapper all feed the same capture path; the timer and burst threads post numbered
 * messages to the handler, which runs their UI steps on the main thread. Files go under
 * Photo/KameLah on external storage, get an EXIF orientation tag and are handed to the media
 * scanner.
 */
package cn.com.zalberia.kamelah.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.db.SettingVO;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.tools.common.DebugOutput;
import cn.com.zalberia.kamelah.tools.common.SettingBean;
import cn.com.zalberia.kamelah.tools.plugins.squence.SquenceSprite;
import cn.com.zalberia.kamelah.view.SquenceSurfaceView;
import cn.com.zalberia.kamelah.view.VerticalSeekBar;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.flickr.Flickr;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tumblr.Tumblr;
import cn.sharesdk.twitter.Twitter;

import com.zalberia.kamelah.R;

import generalplus.com.GPLib.ComAirWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The activity implements the surface, preview-frame, picture, media-scanner and auto-focus
 * callbacks itself, so the camera and the scanner call back straight into its methods.
 */
public class PhotoMainActivity extends Activity implements SurfaceHolder.Callback,Camera.PreviewCallback,
			Camera.PictureCallback,MediaScannerConnection.MediaScannerConnectionClient, Camera.AutoFocusCallback{
	
	//System conditon
	private boolean isSystemOn = false;
	/**
	 * Holds whichever mode, split-type, burst-count, setting or SDK dialog is showing. closeDialog
	 * dismisses it and nulls it, and every show method overwrites it, so only the newest dialog
	 * stays reachable through this field.
	 */
	private AlertDialog dialog = null;
	private AlertDialog textDialog = null;
	/**
	 * Session state kept only in memory: mode (0 single, 1 burst, 2 split), status (0 photo,
	 * otherwise video), flash mode, countdown, chosen camera, language index and the camera
	 * capabilities found when the camera is loaded.
	 */
	private SettingBean settingBean = null;			//Setting bean
	/**
	 * Row read from SettingTableService. Its split direction, split count and burst count are
	 * written back with stService.update whenever one of the type dialogs changes them.
	 */
	private SettingVO settingVO;					//Stored settings
	private Button modeButton = null;				//Mode setting button 
	private Button cameraSwitchButton = null;		//Camera switch button
	private Button processButton = null;			//Process button
	private Button flashButton = null;				//Flash model button
	private Button freezeButton = null;				//Freeze model button
	private CheckBox gridButton = null;			//Grid model button
	private ImageView countDownNumberImage = null;  //Image view
	private ImageButton previewImage = null; 		//Preview image button
	private Button previewButton = null;			//Preview button
	private VerticalSeekBar zoomSeekBar = null;			//Zoom vertical seek bar
	private Button ps_okButton = null;
	private Button typeButton = null;
	
	//Camera
	private Camera mCamera = null;									//Camera
	/**
	 * Reused buffer filled by Camera.getCameraInfo. After initialize it holds the last camera
	 * enumerated; loadCameraHardware refills it for the stored facing before reading the sensor
	 * orientation.
	 */
	private Camera.CameraInfo mCameraInfo = null;					//Camera Info
	private SurfaceView cameraSurfaceView = null;					//camera surfaceview
	private SurfaceHolder sfh = null;								//SurfaceHolder of camera surface
	/**
	 * Set by onPause once past the first entry and not reset anywhere in this class, so every
	 * later onResume restarts the preview when a camera is open.
	 */
	private boolean isPause = false;								//onPause listener
	/**
	 * Shared counter with two uses: seconds elapsed in the self-timer (MyThread), and in burst
	 * mode the number of preview frames already saved (PreviewDataProcessTask.onPostExecute).
	 * processTakePicture and the capture paths reset it to 0 before each use.
	 */
	private int count = 0;										//shooting count
	private SettingTableService stService = null;
	/**
	 * Orientation listener built with settingBean; it is enabled in onResume and disabled in
	 * onPause.
	 */
	MyOrientationDetector mDetector;
	
	//Video
	private MediaRecorder mMediaRecorder = null;
	private File mRecVideoPath;
	private File mRecVideoCachePath;
	/**
	 * Temporary file that startREC records into; stopREC renames it to a named video in
	 * mRecVideoPath and then sets this field back to null.
	 */
	private File mRecVideoCacheFile = null;
	private File imagesFolder;
	private boolean isRecord = false;//photo capture or video record
	
	//Squence
	private LinearLayout squenceLayout = null;
	/**
	 * Loop flag of the collection thread in processKeepingShootingPicture. onPause clears it, so
	 * that loop ends at its next check without opening the selection screen.
	 */
	private boolean procThread = true;
	/**
	 * Carries file names out of the save paths: the last single or split picture name, used by
	 * handler code 10 for the thumbnail, or in burst mode a comma-joined list of paths handed to
	 * PhotoSelectActivity.
	 */
	private String filenameStr = "";
	/**
	 * Size of the preview surface set in onCreate (screen width, and width * 4 / 3 for height).
	 * shootOnePicture and savePreviewPicture scale every frame to these values with width and
	 * height swapped before a 90 degree turn.
	 */
	private int cameraSurfaceViewWidth = 0;
	private int cameraSurfaceViewHeight = 0;
	/**
	 * Number of split cells already filled with a shot; reaching the split view's maximum count
	 * ends the split capture and triggers the save.
	 */
	private int curSquCount = 0;
	/**
	 * Size of the composite split picture, taken from the first cropped shot; 0 means no shot has
	 * been taken since initSquence or resetSquence.
	 */
	private int squPhotoWidth = 0;
	private int squPhotoHeight = 0;
	private SquenceSurfaceView squenceSurfaceView = null;
	private SoundPool playSoundPool = null;
	/**
	 * Passed as both channel volumes to SoundPool.play; initSoundPool sets it from the music
	 * stream's level at the time the pool is created.
	 */
	private int soundVolume = 100;
	private int shutterSoundId = 0;
	/**
	 * Last rotation handed to playIconRotateAnimation; updateCountDownNumberImage turns each new
	 * countdown digit to this angle.
	 */
	private int aniDegree = 0;
	/**
	 * Package versionName read by getVersion, shown with a leading "v" in the setting dialog;
	 * stays empty if the lookup fails.
	 */
	private String systemVersion = "";
	/**
	 * Preview-frame save tasks that have not yet finished; each removes itself in onPostExecute
	 * and cancelAllTasks cancels whatever is still listed.
	 */
	private Set<PreviewDataProcessTask> taskCollection = null;
	
	//Gridding-related
	private LinearLayout myGridLayout = null;
	/**
	 * Countdown digit images: index n - 1 holds the digit n, filled in initialize for digits 1 to
	 * 10.
	 */
	private int[] numberDrawable = null;
	
	//ShareSDK 
	private String[] sharePlatformName = {Facebook.NAME,SinaWeibo.NAME,Twitter.NAME,Tumblr.NAME,Flickr.NAME};
	/**
	 * Maps each platform name to whether it currently holds an authorized account. Filled by
	 * initSharePlatform and updated by the switch handlers and updateSharePlatformUI;
	 * createSharePlatformUI reads it for the initial switch state.
	 */
	private HashMap<String,Boolean> sharePlatformHm = null;
	/**
	 * Single slot shared by the wait bar of the split and burst saves and by the authorization
	 * bar; showing a new one replaces the reference.
	 */
	private ProgressDialog progressDialog = null;
	
	//Keep Shooting
	private List<String> keepShootingPicList = null;
	
	//First enter flag
	private boolean isFirstEnter = true;
	
	//Camera index for front and back
	private HashMap<Integer,Integer> cameraIndexHm = null;
	
	/**
	 * Result of the last free-space check on imagesFolder; when it is false the capture button
	 * shows the low-storage dialog instead of taking a photo.
	 */
	private boolean canSaveFile = true;
	
	//Screen width
	private int screenWidth = 0;
			
	//Screen height
	private int screenHeight = 0;
	
	//Camera preview width height
	private int previewWidth = 0;
	/**
	 * Preview frame size chosen by setCameraParameters (previewWidth above and previewHeight
	 * here). savePreviewPicture wraps the raw NV21 bytes with these values, so they must match the
	 * size the camera is really delivering.
	 */
	private int previewHeight = 0;
	
	//Current phone volume
	private int currentMeidaVolume = 0;
	
	//Media scanner
	MediaScannerConnection conn;
	public Uri iUri;
	
	//com.air
	private ComAirWrapper comairWrapper = new ComAirWrapper();
	/**
	 * Last command and status from the ComAir callback, copied into fields so the Runnable posted
	 * to the UI thread can read them.
	 */
	int commandValue;
	int StatusValue;
	
	/**
	 * Receives decoded audio commands from the ComAir wrapper. Only a status equal to
	 * eComAirStatus_DecodeCommand is acted on, and the command runs through runOnUiThread because
	 * it changes views and drives the camera.
	 */
	ComAirWrapper.DisplayCommandValueHelper displayHelper = new ComAirWrapper.DisplayCommandValueHelper() {
		@Override
		public void getCommand(int cmdCnt,int cmdValue, int statusValue) {
			commandValue = cmdValue;
			StatusValue = statusValue;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				if(ComAirWrapper.eComAirStatus.eComAirStatus_DecodeCommand.getVal() == StatusValue)
				{
					executeComAirCommand(commandValue);

				}

				}
			});
		}
	};
	
	/**
	 * Clears the black flash set by setTakePictureAnimation(true) at the moment the camera reports
	 * the shutter.
	 */
	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			setTakePictureAnimation(false);
		}
	};
	
	//MyHandler
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Message codes: 1 shows the next countdown digit, 2 ends the countdown and captures,
			// 3 and 4 are burst steps, 5 and 6 are split steps, 10 refreshes the thumbnail, 100
			// and 101 set share controls, and 400 shows msg.obj as a toast.
			switch(msg.what){
				case 1:
					// MyThread has already incremented count, so a 5 second timer shows the digits
					// 5, 4, 3, 2, 1, one per second, before code 2 captures.
					updateCountDownNumberImage(settingBean.getCountDownTime() - count);
					break;
				case 2:
					countDownNumberImage.setVisibility(View.INVISIBLE);
					processTakePicture();
				break;
				case 3:
					//keep shooting
					if(mCamera != null){
						// Each burst tick plays the shutter sound, blacks out the preview and asks
						// for exactly one preview frame; onPreviewFrame turns the background
						// transparent again.
						playShutterSound();
						setTakePictureAnimation(true);
						keepShooting();
					}
					break;
				case 4:
					//keep shooting 
					if(mCamera != null){
						// Sent after the last burst tick: the preview stops so no further frames
						// arrive, then the collection thread waits for the saves to finish.
						mCamera.stopPreview();
					}
					processKeepingShootingPicture();
					break;
				case 5:
					//squence photo
					if(mCamera != null){
						// Split shots use a full takePicture; onPictureTaken sends mode 2 data to
						// squenceShootOnePicture.
						mCamera.takePicture(mShutterCallback, null, PhotoMainActivity.this);
					}
					break;
				case 6:
					//squence photo
					if(mCamera != null){
						// Sent once every split cell holds a shot; the preview stays stopped until
						// the composite has been saved.
						mCamera.stopPreview();
					} 
					processSquenceShootingPicture();
					break;
				case 10:
					// filenameStr holds the composite name written by saveSquencePhoto on its
					// worker thread.
					setPreViewButtonByFilename(filenameStr);
					break;
				case 100:
					((CheckBox)msg.obj).setChecked(true);
					break;
				case 101:
					((Switch)msg.obj).setChecked(false);
					break;
				case 400:
					Toast.makeText(PhotoMainActivity.this.getApplicationContext(),(String)msg.obj,2000).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Path the next media-scanner connection will scan. startScan disconnects any earlier
	 * connection and overwrites this path, so only the latest request is scanned.
	 */
	String fullpath = "";
	
	/**
	 * Maps decoded audio command values to button actions: 0 starts a capture the same way as the
	 * capture button's photo branch, with or without the self-timer, and 1 switches cameras; other
	 * values do nothing.
	 */
	protected void executeComAirCommand(int commandValue){
		switch(commandValue){
			case 0:
				lockAllButtons();
				if(settingBean.isCountdownON()){
					autoFocusFunc();
					
					// In split mode every cell is shown before the countdown starts, just as
					// squenceProcess does for an immediate shot.
					if(settingBean.get_Mode() == 2 && squenceSurfaceView != null){
						squenceSurfaceView.showAll();
					}
					
					// The countdown starts at the full time; MyThread then ticks once a second and
					// the handler shows each digit and finally captures.
					count = 0;		
					updateCountDownNumberImage(settingBean.getCountDownTime() - count);
					countDownNumberImage.setVisibility(View.VISIBLE);
					new Thread(new MyThread()).start();
				}else{
					processTakePicture();
				}
				break;
			case 1:
				cameraSwitch();
				break;
		}
	}
	
	/**
	 * Reads versionName through the PackageManager; on any failure systemVersion keeps its
	 * previous value and the error goes to DebugOutput.
	 */
	protected void getVersion(){
		try{
			PackageManager pm = getPackageManager();
			PackageInfo pkg = pm.getPackageInfo(getApplication().getPackageName(), 0);
			
			systemVersion = pkg.versionName;
		}catch(Exception e){
			DebugOutput.getInstance().output(CommonUtils.getExceptionString(e));
		}
	}
	
	/**
	 * Judge Android system SDK version
	 * 
	 */
	protected boolean judgeAndroidSDKVersion(){
		// Returns true on API level 14 (Ice Cream Sandwich) or above. Below that it shows a dialog
		// that is not closed by touching outside, whose only button kills the process, and returns
		// false so onCreate skips all camera setup.
		boolean isMatch = false;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){

			AlertDialog.Builder settingDialog = new AlertDialog.Builder(PhotoMainActivity.this);
			
			String sOk = "";
			String sMsg = "";
			
			// The language index from getSystemLanguage picks the string set (_cn, _tw, _en, _jp,
			// _de for 0 to 4); for any other index the strings stay empty. The dialogs below use
			// the same scheme.
			switch(settingBean.getLanguage()){
				case 0:
					sOk = getResources().getString(R.string.word_close_cn);
					sMsg = getResources().getString(R.string.word_sdk_lower_cn);
					break;
				case 1:
					sOk = getResources().getString(R.string.word_close_tw);
					sMsg = getResources().getString(R.string.word_sdk_lower_tw);
					break;
				case 2:
					sOk = getResources().getString(R.string.word_close_en);
					sMsg = getResources().getString(R.string.word_sdk_lower_en);
					break;
				case 3:
					sOk = getResources().getString(R.string.word_close_jp);
					sMsg = getResources().getString(R.string.word_sdk_lower_jp);
					break;
				case 4:
					sOk = getResources().getString(R.string.word_close_de);
					sMsg = getResources().getString(R.string.word_sdk_lower_de);
					break;
			}
			settingDialog.setMessage(sMsg);
            settingDialog.setNegativeButton(sOk,
                            new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
										// Kills this process at once, so the app ends without
										// returning from the dialog.
										android.os.Process.killProcess(android.os.Process.myPid());	
										System.exit(0);
                                    }
                            });
            dialog = settingDialog.create();
            dialog.setCanceledOnTouchOutside(false);//not close when tap outside
            dialog.show();
		}else{
			isMatch = true;
		}
		return isMatch;
	}
	
	/**
	 * Sets up a portrait full-screen window, then, only when the SDK check passes, loads or
	 * creates the stored settings, starts ComAir decoding, prepares the image folder, sizes the
	 * preview surface and wires every control. The camera is opened here but configured and
	 * previewed in surfaceChanged. When the stored row's isfirst value is 0, PhotoFirstActivity is
	 * started on top with status 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Remove title 
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏

		//Keep screen on and full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Screen rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//Set content view
		setContentView(R.layout.photo_main);
		
		// isFirstEnter lets the first onResume skip the resume work that onCreate has just done
		// itself.
		isFirstEnter = true;
		canSaveFile = true;
		
		//Initialize setting bean
		settingBean = new SettingBean();
		
		//Get system language
		getSystemLanguage();
		
		//System is on
		isSystemOn = judgeAndroidSDKVersion();
		
		if(isSystemOn){
			stService = new SettingTableService(this);
			//Initialize setting flag
			settingVO = stService.getSettingVO();
			
			// With no stored row a default one is saved and read back, so settingVO is the stored
			// copy whose getId is later handed to PhotoFirstActivity.
			if(settingVO == null){
				settingVO = new SettingVO(7,0,3,"",0);
				stService.save(settingVO);
				settingVO = stService.getSettingVO();
			}else{
				Log.e("",">>> vo: " + settingVO.toString());
			}
			
			mDetector = new 
					MyOrientationDetector(this,settingBean); 
			
			getVersion();
			
			//Get screen resolution
			DisplayMetrics dm = new DisplayMetrics();
			// The full display size; the preview surface width, the grid overlay and the crop of
			// every saved picture are all derived from it.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			
			/*Ini the share SDK*/
			ShareSDK.initSDK(this,"YOUR_SHARESDK_APP_KEY");
			
			//com.air
			comairWrapper.SetDisplayCommandValueHelper(displayHelper);
			// The command callback and decode mode are set before StartComAirDecodeProcess; the
			// recorder resource type is the stored int "recorderResourceType", 0 when absent.
			setComAirMode();
			comairWrapper.setRecorderResourceType(CommonUtils.getInt(getApplicationContext(), "recorderResourceType", 0));
			comairWrapper.StartComAirDecodeProcess();
			
			//initialization
			initialize();
			
			//Judge images directory whether existed
			imagesFolder = new File(Environment.getExternalStorageDirectory(), "Photo/KameLah");
			// Pictures, burst frames, split composites and videos are all written into this one
			// folder.
			if (!imagesFolder.exists()){
				imagesFolder.mkdirs();
			}
			// Videos are recorded into the same folder, so stopREC's rename stays on one volume.
			mRecVideoPath = imagesFolder;
			mRecVideoCachePath = imagesFolder;
			
			//Check free space for saving pictures
			canSaveFile = CommonUtils.isSDCardSpaceEnough(imagesFolder,20L);
			if(!canSaveFile){
				createLowMemoryErrorDialog();
			}
			
			cameraSurfaceView = (SurfaceView) this.findViewById(R.id.cameraPreview);
			//设置Camera取景框区域位置和大小，此句实现锁定位置
			int sWidth = screenWidth;
			int sHeight = sWidth * 4/3;
			cameraSurfaceViewWidth = sWidth;
			cameraSurfaceViewHeight = sHeight;
			
			Log.e("...", "init cameraSurfaceViewWidth: " + cameraSurfaceViewWidth);
			Log.e("...", "init cameraSurfaceViewHeight: " + cameraSurfaceViewHeight);
			
			FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(sWidth,sHeight);

			cameraSurfaceView.setLayoutParams(rl);
			
			// The surface sits below the same 55dp top band that drawGrid and the crop in
			// shootOnePicture leave out.
			int top = CommonUtils.dip2px(getApplicationContext(), 55) ;
			cameraSurfaceView.setX(0);
			cameraSurfaceView.setY(top);
			
			cameraSurfaceView.setVisibility(View.VISIBLE);
			sfh = cameraSurfaceView.getHolder();
			// Registering this callback makes surfaceChanged run once the surface exists; that is
			// where the camera is configured and the preview started.
			sfh.addCallback(this);
			
			ps_okButton = (Button)this.findViewById(R.id.ps_okButton);
			ps_okButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					showSettingDialog();
				}
			});
			
			cameraSurfaceView.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					autoFocusFunc();
				}
			});
			
			//Initialization mode button
			modeButton = (Button) this.findViewById(R.id.modeButton);
			// The split view is paused while the mode dialog is open; the dialog's back button
			// resumes it, and each option releases it first.
			modeButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					showModeSettingDialog();
					setSquenceViewPaused(true);
				}
			});
			
			//Initialization camera switch button
			cameraSwitchButton = (Button) this.findViewById(R.id.cameraSwitchButton);
			cameraSwitchButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					cameraSwitch();
				}
			});
					
			//Initialization flash model button
			flashButton = (Button) this.findViewById(R.id.flashButton);
			// Stays disabled until isSupportFlashMode finds both AUTO and ON in the camera's flash
			// modes.
			flashButton.setEnabled(false);
			flashButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					//Switch status of flash button
					switch(settingBean.get_Flash_Mode()){
						case 0://If auto
							settingBean.set_Flash_Mode(1);
							flashButton.setBackgroundResource(R.drawable.button_flash_in_use);
							break;
						case 1:						
							settingBean.set_Flash_Mode(2);
							flashButton.setBackgroundResource(R.drawable.button_no_flash);
							break;
						case 2:
							settingBean.set_Flash_Mode(0);
							flashButton.setBackgroundResource(R.drawable.button_flash_auto);
							break;
						default:
							settingBean.set_Flash_Mode(2);
							flashButton.setBackgroundResource(R.drawable.button_no_flash);
							break;
					}
					
					Parameters p = mCamera.getParameters();
					//Judge whether support flash model , and set flash model
					setFlashMode(p);
					mCamera.setParameters(p);
				}
			});

			//Initialization delay button 
			freezeButton = (Button) this.findViewById(R.id.delayButton);
			freezeButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					setFreezeTime();
				}
			});
			
			//Initialization grid model button 
			gridButton = (CheckBox) this.findViewById(R.id.cbGridSwitch);
			gridButton.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						drawGrid();
					}else{
						clearGrid();
					}
				}
			});
			
			//Initialization preview button
			previewImage = (ImageButton) this.findViewById(R.id.btnPreview);
			previewButton = (Button) this.findViewById(R.id.btnPreviewClick);
			
			//Hide preview button and preview image View
			previewImage.setVisibility(View.INVISIBLE);//设置按钮不可视
			previewButton.setVisibility(View.INVISIBLE);
			previewButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Opens the gallery wall with request code 1; onActivityResult acts only on
					// code 2, so returning from it only calls super.
					Intent intent = new Intent(getApplicationContext(),PhotoWallActivity.class);
					intent.putExtra("language", settingBean.getLanguage());
					startActivityForResult(intent,1);

				}
			});
			
			//Initialization process button
			processButton = (Button) this.findViewById(R.id.processButton);
			processButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Status 0 means photo capture; any other status toggles video recording.
					if(settingBean.get_Status() == 0){
						// Free space is checked again at every press because earlier shots may
						// have used it up.
						canSaveFile = CommonUtils.isSDCardSpaceEnough(imagesFolder,20L);
						if(!canSaveFile){
							createLowMemoryErrorDialog();
						}else{
							// Controls stay locked until the capture path unlocks them:
							// onPictureTaken for single shots, onResume after a burst, and
							// processSquenceShootingPicture after a split capture.
							lockAllButtons();
							
							if(settingBean.isCountdownON()){
								//自动对焦
								autoFocusFunc();
								if(settingBean.get_Mode() == 2 && squenceSurfaceView != null){
									squenceSurfaceView.showAll();
								}

								count = 0;		
								updateCountDownNumberImage(settingBean.getCountDownTime() - count);
								countDownNumberImage.setVisibility(View.VISIBLE);
								
								new Thread(new MyThread()).start();
							}else{
								processTakePicture();
							}
						}
					}else{
						// isRecord picks start or stop. It is set before startREC and cleared by
						// stopREC and statusSwitchProc.
						if(!isRecord){
							isRecord = true;
							startREC();
						}else{
							stopREC();
						}
					}
				}
			});
			
			//Initialization zoom vertical seek bar 
			zoomSeekBar = (VerticalSeekBar) this.findViewById(R.id.zoomVSeekBar);
			zoomSeekBar.setMax(100);
			zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					// Maps progress 0..100 onto 0..maxZoom with integer division; with maxZoom 30,
					// progress 50 gives zoom 15 and progress 51 also gives 15.
					int zoom = (progress * settingBean.getMaxZoom())/seekBar.getMax();
					setCameraZoom(zoom);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
			});
			
			typeButton = (Button)this.findViewById(R.id.typeButton);
			// Hidden until mode 1 or 2 is picked; in mode 2 it opens the split layout dialog and
			// pauses the split view, in mode 1 the burst count dialog.
			typeButton.setVisibility(View.INVISIBLE);
			typeButton.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(settingBean.get_Mode() == 2){
						showSplitTypeSettingDialog();
						setSquenceViewPaused(true);
					}else{
						if(settingBean.get_Mode() == 1){
							
							showContinueShotTypeSettingDialog();
						}
					}
				}
			});
			
			//Loading camera hardware
			loadCameraHardware();
			//Get the last shooting picture
			getLastPictureFile();
		
			// A stored isfirst of 0 sends the user to PhotoFirstActivity with status 0, along with
			// the row id and language.
			if(settingVO.getIsfirst() == 0){
				Intent intent = new Intent(getApplicationContext(),PhotoFirstActivity.class);
				intent.putExtra("language", settingBean.getLanguage());
				intent.putExtra("recordid", settingVO.getId());
				intent.putExtra("status", 0);
				startActivity(intent);
			}
		}
		
	}
	
	/**
	 * Reads the stream one byte at a time until end of stream and returns everything read; closing
	 * the stream is left to the caller.
	 */
	private byte[] InputStreamToByte(InputStream is) throws IOException {  
	    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();  
	    int ch;  
	    while ((ch = is.read()) != -1) {  
	      bytestream.write(ch);  
	    }  
	    byte imgdata[] = bytestream.toByteArray();  
	    bytestream.close();  
	    return imgdata;  
	  }
	
	/**
	 * 设置拍照时的动画效果
	 * @param isOn - true - black background , false - transparent background
	 */
	protected void setTakePictureAnimation(boolean isOn){
        // A black background on the SurfaceView gives the capture flash; onShutter and
        // onPreviewFrame call this with false to make it transparent again.
        if(isOn){
        	cameraSurfaceView.setBackgroundColor(Color.BLACK);
        }else{
        	cameraSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }
        cameraSurfaceView.invalidate();
	}
	
	/**
	 * Set layout to default
	 */
	protected void setLayout(){
		
		// Acts only in photo status: shows the preview widgets, re-enables the mode and timer
		// buttons, refreshes flash support and icon, and sets the capture icon for the current
		// mode.
		if(settingBean.get_Status() == 0){
			previewButton.setVisibility(View.VISIBLE);;
			previewImage.setVisibility(View.VISIBLE);;
			modeButton.setEnabled(true);
			freezeButton.setEnabled(true);
			
			isSupportFlashMode();
			changeFlashModeButtonDrawable();
			settingBean.set_Status(0);
			
			switch(settingBean.get_Mode()){
				case 0:
					processButton.setBackgroundResource(R.drawable.button_single_shooting);
					break;
				case 1:
					processButton.setBackgroundResource(R.drawable.button_continuous_shooting_mode_xml);
					break;
				case 2:
					processButton.setBackgroundResource(R.drawable.button_double_exposure_mode_xml);
					break;
			}			
		}
		
	}
	
	/**
	 * Change flash model button's drawable
	 */
	protected void changeFlashModeButtonDrawable(){
		// Any flash value other than 0, 1 or 2 shows the auto icon.
		switch(settingBean.get_Flash_Mode()){
			case 0:
				flashButton.setBackgroundResource(R.drawable.button_flash_auto);
				break;
			case 1:
				flashButton.setBackgroundResource(R.drawable.button_flash_in_use);
				break;
			case 2:
				flashButton.setBackgroundResource(R.drawable.button_no_flash);
				break;
			default:
				flashButton.setBackgroundResource(R.drawable.button_flash_auto);
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Process picture taking when take a shoot
	 */
	protected void processTakePicture(){
		//Process method by mode
		switch(settingBean.get_Mode()){
		// Single shot: flash the preview black, then takePicture; onPictureTaken saves the JPEG
		// and unlocks the controls.
		case 0:
			//Showing animation
			setTakePictureAnimation(true);
			mCamera.takePicture(mShutterCallback, null, this);
			break;
		// Burst: ComAir decoding stops for the burst and is started again in onResume after
		// PhotoSelectActivity returns; ShootThread drives the frames.
		case 1:
			count = 0;
			comairWrapper.StopComAirDecodeProcess();
			new Thread(new ShootThread()).start();
			break;
		// Split: every cell is shown, then handler code 5 takes the picture.
		case 2:
			squenceProcess();
			break;
		}
	}
	
	/**
	 * Set camera zoom when the seek bar progress changing
	 */
	protected void setCameraZoom(int zoom){
		// Zoom is applied only when one of the zoom flags from isSupportZoom is true; the value
		// must lie in 0..maxZoom, which the seek bar mapping keeps.
		if(settingBean.isSupportSmoothZoom() || settingBean.isSupportZoom()){
			Parameters param = mCamera.getParameters();
			param.setZoom(zoom);
			mCamera.setParameters(param);
		}
	}

	/**
	 * Initialize camera information
	 */
	protected void initialize(){
		
		squenceLayout = (LinearLayout)this.findViewById(R.id.squenceLayout);
		
		taskCollection = new HashSet<PreviewDataProcessTask>();
		
		// cameraIndexHm maps a facing value (back or front) to a camera index; when two cameras
		// share a facing, the later index replaces the earlier one.
		cameraIndexHm = new HashMap<Integer,Integer>();
		mCameraInfo = new Camera.CameraInfo();
		//Judge support front camera or not
		int cameraCount = Camera.getNumberOfCameras();
		for(int camIdx = 0; camIdx < cameraCount; camIdx++){
			Camera.getCameraInfo(camIdx, mCameraInfo);
			cameraIndexHm.put(mCameraInfo.facing, camIdx);
			// Any front-facing camera enables switching in cameraSwitch.
			if(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				settingBean.set_hasFrontCamera(true);
			}else{
				int camPosition = mCameraInfo.facing;
			}
		}
		
		
		//Get mGridLayout by ID
		myGridLayout = (LinearLayout) this.findViewById(R.id.gridView);
		
		//get count down ImageView
		countDownNumberImage = (ImageView)this.findViewById(R.id.previewImageView);
		countDownNumberImage.setVisibility(View.INVISIBLE);
		
		//Load resources of drawable
		numberDrawable = new int[10];
		numberDrawable[0] = R.drawable.num1;
		numberDrawable[1] = R.drawable.num2;
		numberDrawable[2] = R.drawable.num3;
		numberDrawable[3] = R.drawable.num4;
		numberDrawable[4] = R.drawable.num5;
		numberDrawable[5] = R.drawable.num6;
		numberDrawable[6] = R.drawable.num7;
		numberDrawable[7] = R.drawable.num8;
		numberDrawable[8] = R.drawable.num9;
		numberDrawable[9] = R.drawable.num10;
		
		keepShootingPicList = new ArrayList<String>();
		
		initSoundPool();
		
		initSharePlatform();
	}
	
	/**
	 * Asks ShareSDK for each listed platform and records whether it already has a valid account. A
	 * platform ShareSDK does not return gets no entry, so its switch keeps the layout's default
	 * state.
	 */
	protected void initSharePlatform(){
		sharePlatformHm = new HashMap<String,Boolean>();
		Platform platform = null;
		
		for(String str : sharePlatformName){
			if(str.equals(Facebook.NAME)){
				platform = ShareSDK.getPlatform(str);
				if(platform != null){
					sharePlatformHm.put(str, platform.isValid());
				}
			}else if(str.equals(SinaWeibo.NAME)){
				platform = ShareSDK.getPlatform(str);
				if(platform != null){
					sharePlatformHm.put(str, platform.isValid());
				}
			}else if(str.equals(Tumblr.NAME)){
				platform = ShareSDK.getPlatform(str);
				if(platform != null){
					sharePlatformHm.put(str, platform.isValid());
				}
			}else if(str.equals(Twitter.NAME)){
				platform = ShareSDK.getPlatform(str);
				if(platform != null){
					sharePlatformHm.put(str, platform.isValid());
				}
			}else if(str.equals(Flickr.NAME)){
				platform = ShareSDK.getPlatform(str);
				if(platform != null){
					sharePlatformHm.put(str, platform.isValid());
				}
			}
		}
	}
	
	/**
	 * Plays the loaded shutter sample once at normal rate; any exception is swallowed so a sound
	 * problem does not stop the capture.
	 */
	protected void playShutterSound(){
		try{
			if(playSoundPool != null){
				playSoundPool.play(shutterSoundId, soundVolume, soundVolume, 1, 0, 1f);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Creates the pool only when it is absent, so onResume can call this again after onPause
	 * released it. It mixes up to 3 streams on the music stream; load returns an id at once while
	 * decoding the sample finishes later.
	 */
	protected void initSoundPool(){
		if(playSoundPool == null){
			playSoundPool = new SoundPool(3,AudioManager.STREAM_MUSIC,100);  
			
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
			soundVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);  

			shutterSoundId = playSoundPool.load(this.getApplicationContext(), R.raw.shutter, 1); 
		}
	}
	
	protected void releaseSoundPool(){
		if(playSoundPool != null){
			playSoundPool.release();
			playSoundPool = null;
		}
	}
	
	/**
	 * Turns the view straight to toDegree with setRotation.
	 */
	private void processRotateAnimation(View v,int fromDegree,int toDegree){
		v.setRotation(toDegree);
	}
	
	/**
	 * Turns every control icon to the same angle and keeps it in aniDegree, so the countdown digit
	 * is turned the same way the next time it changes.
	 */
	public void playIconRotateAnimation(int fromDegree,int toDegree){
		processRotateAnimation(cameraSwitchButton,fromDegree,toDegree);
		processRotateAnimation(freezeButton,fromDegree,toDegree);
		processRotateAnimation(flashButton,fromDegree,toDegree);
		processRotateAnimation(processButton,fromDegree,toDegree);
		processRotateAnimation(modeButton,fromDegree,toDegree);
		processRotateAnimation(gridButton,fromDegree,toDegree);
		processRotateAnimation(previewImage,fromDegree,toDegree);
		processRotateAnimation(ps_okButton,fromDegree,toDegree);
		
		aniDegree = toDegree;
	}
	
	/**
	 * Releases the camera, ComAir decoding and sound pool and restores the media volume, then
	 * kills the process; super.onDestroy is reached only when setup never ran.
	 */
	@Override
	protected void onDestroy() {
		if(isSystemOn){
			releaseCameraHardware();
			comairWrapper.StopComAirDecodeProcess();
			releaseSoundPool();
			resumeVolume();
			android.os.Process.killProcess(android.os.Process.myPid());	
			System.exit(0);
		}
		super.onDestroy();
	}
	
	/**
	 * Past the first entry, stops the preview, the orientation detector, the split view, the sound
	 * pool and any burst work; the camera object itself is released in surfaceDestroyed. In both
	 * branches the media volume raised in onResume is put back.
	 */
	@Override
	protected void onPause() {
		if(isSystemOn){
			// isFirstEnter is cleared by the first onResume, so every pause after it stops what
			// onResume starts again. A pause before it only stops ComAir decoding while a command
			// is playing.
			if(!isFirstEnter){
				isPause = true;
				if (mCamera != null){
					mCamera.stopPreview();
				}
				
				if(mDetector != null){
					mDetector.disable();
				}
				
				releaseSquence();
				releaseSoundPool();
				
				procThread = false;
				cancelAllTasks();
			}else{
				if(comairWrapper != null  && comairWrapper.IsComAirCmdPlaying()){
					comairWrapper.StopComAirDecodeProcess();
				}
			}
			resumeVolume();
		}
		super.onPause();
	}
	
	/**
	 * The first call after onCreate only clears isFirstEnter, since onCreate already started
	 * decoding and loaded the thumbnail. Later calls undo onPause: unlock controls, restart the
	 * preview, refresh the thumbnail in photo status, restart decoding, rebuild the split view in
	 * mode 2, reload the sound pool and re-read the language.
	 */
	@Override
	protected void onResume() {
		if(isSystemOn){
			if(!isFirstEnter){
				unlockAllButtons();
				if (mCamera != null && isPause){
					mCamera.startPreview();
				}
				if(settingBean.get_Status() == 0){
					getLastPictureFile();
				}
				comairWrapper.SetDisplayCommandValueHelper(displayHelper);
				comairWrapper.StartComAirDecodeProcess();
				
				if(settingBean.get_Mode() == 2){
					releaseSquence();
					initSquence();
				}
				
				initSoundPool();
				
				//Get system language
				getSystemLanguage();
				DebugOutput.getInstance().output("PhotoMainActivity",">>>> onResume");
			}else{
				isFirstEnter = false;
			}
		
			// Both branches enable the orientation detector and raise the music stream to its
			// maximum, saving the old level for resumeVolume.
			if(mDetector != null){
				mDetector.enable();
			}
			
			setVolumeToMax();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * CommonUtils.getLastPhotoFile gives a file name, or an empty string when there is none; empty
	 * hides both preview widgets, otherwise that file in imagesFolder becomes the thumbnail. A
	 * null name throws here and is only logged.
	 */
	protected void getLastPictureFile(){
		String fileName = CommonUtils.getLastPhotoFile();//获取当前照片文件夹下照片名称
		DebugOutput.getInstance().output("<getPhotoDirFile> First filename: " + fileName);
		try {
			if(imagesFolder.exists() && imagesFolder.isDirectory()) {
				if (fileName.equals("")){
					previewButton.setVisibility(View.INVISIBLE);
					previewImage.setVisibility(View.INVISIBLE);
					DebugOutput.getInstance().output("<getPhotoDirFile> previewButton and previewImage View.INVISIBLE");//照片墙不显示，预览图片不显示
				}else{
					DebugOutput.getInstance().output("setPreViewButtonDrawable");//设置预览按钮的预览图片
					setPreViewButtonDrawable(new File(imagesFolder,fileName),fileName);
				}
			}
		}catch (Exception e){
			DebugOutput.getInstance().output("<<<PhotoMainActivity---getLastPictureFile>>>",
					CommonUtils.getExceptionString(e));
		}
	}
	
	
	/**
	 * Update count down number image  
	 * @param number - the value of count down
	 */
	protected void updateCountDownNumberImage(int number){
		// A number of 3 shows numberDrawable[2]; 0, a negative number or anything above 10 throws
		// and is only logged, leaving the previous digit on screen.
		try {
			countDownNumberImage.setImageResource(numberDrawable[number - 1]);
			processRotateAnimation(countDownNumberImage,0,aniDegree);
		}catch (Exception e){
			DebugOutput.getInstance().output("<<<PhotoMainActivity---updateCountDownNumberImage>>>",
					CommonUtils.getExceptionString(e));
		}
	}
	
	/**
	 * Settimg the time of delay
	 * 0s - > 3s - > 5s - > 10s - > 0s
	 */
	protected void setFreezeTime(){
		// Any stored time outside the cycle resets to off; countdownON is true only for 3, 5 or 10
		// seconds.
		switch(settingBean.getCountDownTime()){
			case 0:
				settingBean.setCountdownON(true);
				settingBean.setCountDownTime(3);
				freezeButton.setBackgroundResource(R.drawable.button_3_secondtimer);
				break;
			case 3:
				settingBean.setCountdownON(true);
				settingBean.setCountDownTime(5);
				freezeButton.setBackgroundResource(R.drawable.button_5_secondtimer);
				break;
			case 5:
				settingBean.setCountdownON(true);
				settingBean.setCountDownTime(10);
				freezeButton.setBackgroundResource(R.drawable.button_10_second_timer);
				break;
			case 10:
				settingBean.setCountdownON(false);
				settingBean.setCountDownTime(0);
				freezeButton.setBackgroundResource(R.drawable.button_realtime);
				break;
			default:
				settingBean.setCountdownON(false);
				settingBean.setCountDownTime(0);
				freezeButton.setBackgroundResource(R.drawable.button_realtime);
				break;
		}
	}
	
	/**
	 * Load camera hardware
	 */
	protected void loadCameraHardware(){
		// Opens a camera only when none is open: a stored camera index other than -1 wins,
		// otherwise the index mapped to the stored facing. If neither applies, mCamera stays null
		// and no message is shown. Any exception, such as a camera already in use, posts code 400
		// for a toast.
		try {
			if(this.mCamera == null) {
				int camId;
				if(settingBean.get_Camera_index() != -1){
					this.mCamera = Camera.open(settingBean.get_Camera_index());
				}else if(cameraIndexHm.containsKey(settingBean.get_Camera_Position())){
					camId = cameraIndexHm.get(settingBean.get_Camera_Position());
					this.mCamera = Camera.open(camId);
				}
				
				if(this.mCamera != null){
					// The sensor orientation is read for the camera mapped to the stored facing
					// and kept as the camera degree used when tagging saved pictures.
					Camera.getCameraInfo(cameraIndexHm.get(settingBean.get_Camera_Position()), mCameraInfo);
					settingBean.setCameraDegree(mCameraInfo.orientation);
					
					isSupportAutoFocus();
					isSupportFlashMode();
					
					isSupportZoom();
					
					// The seek bar goes back to 0 for the newly opened camera; setProgress fires
					// onProgressChanged when the value changes, which applies zoom 0.
					zoomSeekBar.setMax(100);
					zoomSeekBar.setProgress(0);
					
				}
				
			}
		} catch (Exception e) {
			Log.e("", "<loadCameraHardware>: ", e);
			Message message = new Message();
			message.what = 400;
			message.obj = "Fail to connect to camera service.";
			handler.sendMessage(message);
		}
		
	}
	
	/**
	 * Release camera hardware
	 */
	protected void releaseCameraHardware(){
		// Stops the preview and clears the preview callback before release; setting mCamera to
		// null lets loadCameraHardware open a camera again.
		try {
			if(mCamera != null) {
				mCamera.stopPreview(); // stop and release camera
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
			DebugOutput.getInstance().output("<<<PhotoMainActivity---releaseCameraHardware>>>",
					CommonUtils.getExceptionString(e));
		}
	}
	
	protected void statusSwitch(){}
	/**
	 * Acts only when a front camera exists: releases the open camera, flips the stored facing
	 * between back and front, then reopens, reconfigures and restarts the preview on the existing
	 * surface. Any exception, including one from a failed open that leaves mCamera null, is only
	 * logged.
	 */
	protected void cameraSwitch(){
		try{
			if(settingBean.is_hasFrontCamera()){
				releaseCameraHardware();
				if(settingBean.get_Camera_Position() == Camera.CameraInfo.CAMERA_FACING_BACK){
					settingBean.set_Camera_Position(Camera.CameraInfo.CAMERA_FACING_FRONT);
				}else{
					settingBean.set_Camera_Position(Camera.CameraInfo.CAMERA_FACING_BACK);
				}
				loadCameraHardware();
				setCameraParameters();
				mCamera.setPreviewDisplay(cameraSurfaceView.getHolder());
			
				mCamera.startPreview();
			}
		}catch(Exception e){
			DebugOutput.getInstance().output("<PhotoMainActivity-cameraSwitch> - ERROR: " + CommonUtils.getExceptionString(e));
		}
		
	}
	
	/**
	 * Judge camera hardware whether supported smooth zoom or zoom
	 */
	protected void isSupportZoom(){		
		// Stores both zoom flags and the maximum zoom step; the seek bar maps its 0..100 range
		// onto that maximum.
		Camera.Parameters param = mCamera.getParameters();
		settingBean.setSupportSmoothZoom(param.isSmoothZoomSupported());
		settingBean.setSupportZoom(param.isZoomSupported());
		settingBean.setMaxZoom(param.getMaxZoom());
	}


	
	/**
	 * Judge camera hardware whether supports auto focus
	 */
	protected void isSupportAutoFocus(){
		// Auto-focus counts as supported only when FOCUS_MODE_AUTO is listed; autoFocusFunc and
		// setSupportAutoFocus read this flag.
		Camera.Parameters param = mCamera.getParameters();
		if(param != null){
			List<String> focusModes = param.getSupportedFocusModes();
			if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				settingBean.setSupportAutoFocus(true);
			}else{
				settingBean.setSupportAutoFocus(false);
			}
		}
	}
	
	
	
	/**
	 * 设置摄像头自动对焦模式
	 * @param param
	 */
	protected void setSupportAutoFocus(Camera.Parameters param){
		// Sets FOCUS_MODE_AUTO only when isSupportAutoFocus found it; otherwise the camera keeps
		// its current focus mode.
		if(param != null){
			if(settingBean.isSupportAutoFocus()){
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
	}

	/**
	 * Cross-multiplies instead of dividing: 1600x1200 gives 4800 = 4800 and matches, 1920x1080
	 * gives 4320 against 5760 and does not.
	 */
	private boolean is4X3(int width,int height) {
		return height * 4 == width * 3;
	}
	  
	/**
	 * Index of the largest 4:3 size; falls back to the largest size when none is 4:3
	 */
	private int getPictureSizeAt4X3(List<Camera.Size> pSize) {
		// The size list may be sorted either way, so comparing the first and last widths decides
		// the scan direction and the scan always starts at the larger end. Example: [640x480,
		// 1280x720, 2592x1944] is ascending, so the scan starts at index 2, 2592x1944 is 4:3, and
		// 2 is returned.
		int length = pSize.size();
		int id = 0;
		if (pSize.get(0).width > pSize.get(length - 1).width) {
			for (int i = 0; i < length; i++) {
				if (is4X3(pSize.get(i).width, pSize.get(i).height)) {
					id = i;
					break;
				}
			}
		} else {
			id = length - 1;
			for (int i = length - 1; i >= 0; i--) {
				if (is4X3(pSize.get(i).width, pSize.get(i).height)) {
					id = i;
					break;
				}
			}
		}
		return id;
	}

	/**
	 * Keep auto focus model ,ect
	 */
	@SuppressWarnings("deprecation")
	protected void setCameraParameters(){
		// Picks the largest 4:3 picture and preview sizes, JPEG quality 100, auto-focus when
		// supported, the stored flash mode only in photo status, and the portrait preview
		// orientation, then applies them in one setParameters call.
		Parameters parameters = mCamera.getParameters();
		
		List<Size> previewSize = parameters.getSupportedPreviewSizes();
		List<Size> pictureSize = parameters.getSupportedPictureSizes();
		
		int id = getPictureSizeAt4X3(pictureSize);
		parameters.setPictureSize(pictureSize.get(id).width, pictureSize.get(id).height);
		
		id = getPictureSizeAt4X3(previewSize);
		
		parameters.setPreviewSize(previewSize.get(id).width, previewSize.get(id).height);
		// Kept for savePreviewPicture, which must read raw frames at exactly this preview size.
		previewWidth = previewSize.get(id).width;
		previewHeight = previewSize.get(id).height;
		
		parameters.setJpegQuality(100);
		
		setSupportAutoFocus(parameters);
		
		if(settingBean.get_Status() == 0){
			setFlashMode(parameters);
		}
		
		setCameraPreviewOrientation(parameters);
		// Takes the camera back from MediaRecorder in case startREC left it unlocked, before the
		// parameters are applied.
		mCamera.lock();
		mCamera.setParameters(parameters);
		
	}
	
	
	/**
	 * Judge is supported flash mode
	 */
	protected void isSupportFlashMode(){
		// Flash counts as supported only when both AUTO and ON are listed. With support the button
		// is enabled only in photo status; without it the button is disabled and shows the
		// no-flash icon.
		Camera.Parameters param = mCamera.getParameters();
		if(param != null){
			List<String> flashModes = param.getSupportedFlashModes();
			if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)){
				settingBean.setSupportFlashMode(true);
				if(settingBean.get_Status() == 0){
					flashButton.setEnabled(true);
				}
			}else{
				settingBean.setSupportFlashMode(false);
				flashButton.setEnabled(false);
				flashButton.setBackgroundResource(R.drawable.button_no_flash);
			}
		}
	}

	/**
	 * Keep flash model
	 */
	protected void setFlashMode(Camera.Parameters param){
		// Writes the mode into param and updates the icon; the caller applies param with
		// setParameters. Without flash support neither the parameters nor the icon change, and an
		// unknown mode falls back to auto.
		if(param != null){
			if(settingBean.isSupportFlashMode()){
				switch(settingBean.get_Flash_Mode()){
					case 0:
						param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						flashButton.setBackgroundResource(R.drawable.button_flash_auto);
						break;
					case 1:
						param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						flashButton.setBackgroundResource(R.drawable.button_flash_in_use);
						break;
					case 2:
						param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						flashButton.setBackgroundResource(R.drawable.button_no_flash);
						break;
					default:
						param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						flashButton.setBackgroundResource(R.drawable.button_flash_auto);
						break;
				}
			}
		}
	}
	
	/**
	 * Show setting dialog  
	 */
	protected void showModeSettingDialog(){
		// Each option releases the split view, stores the mode and updates the capture icon. Only
		// mode 2 builds a new split view, mode 1 shows the burst count icon, and mode 0 hides the
		// type button.
		LinearLayout modeLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.mode_selected, null);
		AlertDialog.Builder settingDialog = new AlertDialog.Builder(this);
		settingDialog.setView(modeLayout);
		
		Button backBtn = (Button)modeLayout.findViewById(R.id.modebackbutton);
		backBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		TextView t01 = (TextView)modeLayout.findViewById(R.id.optText01);
		TextView t02 = (TextView)modeLayout.findViewById(R.id.optText02);
		TextView t03 = (TextView)modeLayout.findViewById(R.id.optText03);
		
		switch(settingBean.getLanguage()){
			case 0:
				t01.setText(R.string.option1_cn);
				t02.setText(R.string.option2_cn);
				t03.setText(R.string.option3_cn);
				break;
			case 1:
				t01.setText(R.string.option1_tw);
				t02.setText(R.string.option2_tw);
				t03.setText(R.string.option3_tw);
				break;
			case 2:
				t01.setText(R.string.option1_en);
				t02.setText(R.string.option2_en);
				t03.setText(R.string.option3_en);
				break;
			case 3:
				t01.setText(R.string.option1_jp);
				t02.setText(R.string.option2_jp);
				t03.setText(R.string.option3_jp);
				break;
			case 4:
				t01.setText(R.string.option1_de);
				t02.setText(R.string.option2_de);
				t03.setText(R.string.option3_de);
				break;
		}
		
		Button option1 = (Button)modeLayout.findViewById(R.id.optionOne);
		option1.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingBean.set_Mode(0);
    			processButton.setBackgroundResource(R.drawable.button_single_shooting);
    			hiddenTypeButton();
    			closeDialog();
    		}
    	});
		
		Button option2 = (Button)modeLayout.findViewById(R.id.optionTwo);
		option2.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingBean.set_Mode(1);
    			processButton.setBackgroundResource(R.drawable.button_continuous_shooting_mode_xml);
    			updateTypeButton();
    			typeButton.setVisibility(View.VISIBLE);
    			closeDialog();
    		}
    	});
		
		Button option3 = (Button)modeLayout.findViewById(R.id.optionThree);
		option3.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingBean.set_Mode(2);
    			processButton.setBackgroundResource(R.drawable.button_double_exposure_mode_xml);
    			showSplitButton();
    			initSquence();
    			closeDialog();
    		}
    	});
		
		dialog = settingDialog.create();
		dialog.show();
	}
	
	/**
	 * Disables the controls for the length of a capture; each null check covers a control that has
	 * not been looked up yet.
	 */
	protected void lockAllButtons(){
		if(modeButton != null){
			modeButton.setEnabled(false);
		}
		
		if(processButton != null){
			processButton.setEnabled(false);
		}
		
		if(cameraSwitchButton != null){
			cameraSwitchButton.setEnabled(false);
		}
		
		if(flashButton != null){
			flashButton.setEnabled(false);
		}
		
		if(freezeButton != null){
			freezeButton.setEnabled(false);
		}
	}
	
	/**
	 * The flash button is re-enabled only when the camera supports flash; the others are always
	 * re-enabled.
	 */
	protected void unlockAllButtons(){
		if(modeButton != null){
			modeButton.setEnabled(true);
		}
		
		if(processButton != null){
			processButton.setEnabled(true);
		}
		
		if(cameraSwitchButton != null){
			cameraSwitchButton.setEnabled(true);
		}
		
		if(flashButton != null && settingBean.isSupportFlashMode()){
			flashButton.setEnabled(true);
		}
		
		if(freezeButton != null){
			freezeButton.setEnabled(true);
		}
	}
	
	/**
	 * Save picture as JPEG
	 * @param data
	 * @param filename
	 * @return
	 */
	protected Uri savePicture(byte[] data,String filename){
		// Single-shot save: crops the JPEG data with shootOnePicture, writes it at quality 100,
		// restarts the preview, tags its EXIF orientation, shows it as the thumbnail and asks the
		// media scanner to index it. The returned Uri is built before writing, so it is returned
		// even when the write throws.
		Uri uriSavedImage = null;
		
		try{				  			
			Bitmap rectBitmap = shootOnePicture(data);
			
			File output = new File(imagesFolder, filename);
			
			filenameStr = filename;
			
			uriSavedImage = Uri.fromFile(output);	
			
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(output));
				rectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();	
				
				//After the preview image is saved finished, 
				//the camera should be restored to preview status.
				if(mCamera != null){
					mCamera.startPreview();//camera
				}
				//rotate picture
				setPictureDegreeZero(output.getPath(),360 - settingBean.getCameraDegree());
				
				//Display saved image after taking shoot.
				setPreViewButtonDrawable(output,filename);
				
				startScan(output.getPath());
				Log.e("...", "pic w: " + rectBitmap.getWidth());
				Log.e("...", "pic h: " + rectBitmap.getHeight());
			}catch (IOException e) {
				DebugOutput.getInstance().output(CommonUtils.getExceptionString(e));
			}finally {
				if (bos != null) bos.close();
				if(rectBitmap != null){
					rectBitmap.recycle();
				}
			}
		}catch (Exception e){
			DebugOutput.getInstance().output("<<<PhotoMainActivity---savePicture>>>",
					CommonUtils.getExceptionString(e));
		}
		return uriSavedImage;
	}
	
	/**
	 * Adds screen degree, camera degree and offset modulo 360 and writes the matching EXIF
	 * orientation before saveAttributes rewrites the file. A sum other than 0, 90, 180 or 270
	 * leaves the tag as it was; readPictureDegree reads these tags back when thumbnails are
	 * decoded.
	 */
	private void setPictureDegreeZero(String path,int offsetDegree){
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			
			switch((settingBean.getScreenDegree() + settingBean.getCameraDegree() + offsetDegree) % 360){
				case 0:
					exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "no");
					break;
				case 90:
					exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90 + "");
					break;
				case 180:
					exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_180 + "");
					break;
				case 270:
					exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_270 + "");
					break;
			}
			exifInterface.saveAttributes();
		} catch (IOException e) {
			Log.e("....", "err : " + CommonUtils.getExceptionString(e));
		}
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		String filename = CommonUtils.getPictureName();
		if(settingBean.get_Mode() == 0){
			savePicture(data,filename);
			unlockAllButtons();
		}else if(settingBean.get_Mode() == 2){
			if(camera != null){
				camera.stopPreview();
			}
			squenceShootOnePicture(data);
		}
	}
	
	/**
	 * Save each continuous-shooting preview frame in the background
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Each frame is handed to an AsyncTask, so the NV21 conversion and file write run off this
		// callback; the task is tracked so onPause and the collection thread can cancel it.
		PreviewDataProcessTask task = new PreviewDataProcessTask(data);
		taskCollection.add(task);
		task.execute();
		
		setTakePictureAnimation(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		// Runs when the surface appears or changes size: reopens the camera if surfaceDestroyed
		// released it, then reconfigures and restarts the preview.
		if (mCamera == null) {		
			loadCameraHardware();
		}
		
		if (mCamera != null) {
			setCameraParameters();
			
			try {
				mCamera.setPreviewDisplay(cameraSurfaceView.getHolder());
				mCamera.startPreview();
			}catch(Exception e) {
				DebugOutput.getInstance().output("<MainActivity-surfaceChanged>", e.toString());
			}
		}
	}

	protected void setCameraPreviewOrientation(Camera.Parameters param){
		// On API 8 (Froyo) and above the preview is turned 90 degrees for portrait; older versions
		// get the "orientation" and "rotation" parameter keys instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        	setDisplayOrientation(mCamera, 90);
        else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                param.set("orientation", "portrait");
                param.set("rotation", 0);
            }
             
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                param.set("orientation", "landscape");
                param.set("rotation", 90);
            }
        }
	}
	
	/**
	 * Calls setDisplayOrientation(int) through reflection so the class runs where that method is
	 * absent; any reflection failure is ignored and the preview keeps its default orientation.
	 */
	protected void setDisplayOrientation(Camera camera, int angle){
	    Method downPolymorphic;
	    try
	    {
	        downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
	        if (downPolymorphic != null)
	        	downPolymorphic.invoke(camera, new Object[] { angle });
	    }
	    catch (Exception e)
	    {
	    }
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is released together with the surface; surfaceChanged opens it again when a
		// new surface arrives.
		releaseCameraHardware();
	}

	/**
	 * Initialization grid view
	 */
	protected void drawGrid(){
		// Draws a rule-of-thirds overlay into a transparent screen-sized bitmap and sets it as the
		// grid layout's background. Vertical lines split the full width in three; horizontal lines
		// split the band between the 55dp top and 185dp bottom bars. Example: on 1080x1920, if
		// dip2px gives ux 165 and uh 555, dy = (1920 - 165 - 555) / 3 = 400, so lines sit at y 565
		// and 965.
		try {
			//Initialization paint
			Paint paintH = new Paint();
			paintH.setColor(Color.GRAY);
			paintH.setStrokeWidth(2);
			
			Paint paintV = new Paint();
			paintV.setColor(Color.GRAY);
			paintV.setStrokeWidth(1);
			
			DebugOutput.getInstance().output("<drawGrid> initialize paint success");
			
			//Draw bitmap
			Bitmap bitmap = Bitmap.createBitmap(screenWidth,screenHeight, Bitmap.Config.ARGB_8888);  
			DebugOutput.getInstance().output("<drawGrid> create bitmap success, width: " + screenWidth + ", height: " + screenHeight);
			
			//初始化画布
			Canvas canvas = new Canvas(bitmap);
			DebugOutput.getInstance().output("<drawGrid> initialize canvas success");
			//设置背景色
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			DebugOutput.getInstance().output("<drawGrid> set Color.TRANSPARENT");
			
			int ux = CommonUtils.dip2px(getApplicationContext(),55);
			int uh = CommonUtils.dip2px(getApplicationContext(),185);
			DebugOutput.getInstance().output("<drawGrid> get ux: " + ux + ", uh: " + uh);
			
			int dx = screenWidth / 3;
			int dy = (screenHeight - ux - uh) / 3;
						
			//画线
			for(int i = 1;i < 3;i++){
				canvas.drawLine(dx*i, 0, dx*i, screenHeight, paintH);//vertical
				canvas.drawLine(0, dy*i + ux, screenWidth , dy*i + ux, paintV);//horizon
			}
			DebugOutput.getInstance().output("<drawGrid>  drawLine success");
			
			canvas.save();
			
			myGridLayout.setBackgroundDrawable(new BitmapDrawable(null,bitmap).getCurrent());
			
			DebugOutput.getInstance().output("<drawGrid>  get imageview drawable ");
			
		}catch (Exception e){
			DebugOutput.getInstance().output(CommonUtils.getExceptionString(e));
		}
	}
	
	protected void clearGrid(){
		// Removing the background removes the whole overlay; drawGrid builds a new bitmap each
		// time it is switched on.
		myGridLayout.setBackgroundDrawable(null);
	}
	
	/**
	 * Refresh the preview image button and preview button
	 */
	protected void setPreViewButtonDrawable(File file,String filename){
		// A failed decode keeps the previous thumbnail image, but both preview widgets are still
		// made visible.
		Drawable d = getFileDrawable(file);
		if(d != null){
			previewImage.setBackgroundDrawable(d);
		}
		previewButton.setVisibility(View.VISIBLE);
		previewImage.setVisibility(View.VISIBLE);//camera
	}
	
	/**
	 * Set preview button drawable by file name
	 * @param filename
	 */
	protected void setPreViewButtonByFilename(String filename){
		setPreViewButtonDrawable(new File(imagesFolder, filename),filename);
	}
	
	/**
	 * Get drawable of specified image file
	 * @param f      
	 * @return Drawable
	 */
	protected Drawable getFileDrawable(File f){
		// The decoded bitmap is wrapped in a throwaway ImageView only to get a Drawable back; an
		// exception gives null.
		Drawable drawable;
		try{
			ImageView iv = new ImageView(this);
			Bitmap bitmap = decodeFile(f);
			iv.setImageBitmap(bitmap);
			drawable = iv.getDrawable();
		}catch (Exception e){
			drawable = null;
			DebugOutput.getInstance().output(CommonUtils.getExceptionString(e));
		}
		return drawable;
	}
	
	
	/**
	 * Get specified bitmap's drawable
	 * @param bitmap
	 * @return
	 */
	protected Drawable getBitmapDrawable(Bitmap bitmap){
		Drawable drawable = null;
		try{
			drawable = new BitmapDrawable(null,bitmap).getCurrent();
		}catch (Exception e){
		}
		return drawable;
	}
	
	/**
	 * Grab the next preview frame for keep shooting
	 */
	protected void keepShooting(){
		// A one-shot callback delivers exactly the next preview frame to onPreviewFrame, so each
		// ShootThread tick yields at most one frame.
		mCamera.setOneShotPreviewCallback(this);
	}
	
	/**
	 * Build a crop intent for the given image
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true"); 
        // The crop aspect follows getCropScale: 0 is 1:1, 1 is 4:3 and 2 is 16:9; any other value
        // sets no aspect extras.
        switch(settingBean.getCropScale()){
	    	case 0:
	    		 intent.putExtra("aspectX", 1);   // 裁剪框比例  
	             intent.putExtra("aspectY", 1);  
	    		break;
	    	case 1:
	    		 intent.putExtra("aspectX", 4);   // 裁剪框比例  
	             intent.putExtra("aspectY", 3); 
	    		break;
	    	case 2:
	    		 intent.putExtra("aspectX", 16);   // 裁剪框比例  
	             intent.putExtra("aspectY", 9);  
	    		break;
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Request code 2 with a result Intent opens PhotoEditActivity; every result, handled
	    	// or not, is then passed to super.
	    	if( requestCode == 2) {
	        if (data != null) {
	        	Intent intent = new Intent(getApplicationContext(),PhotoEditActivity.class);
        		startActivity(intent);
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shares the progressDialog slot with createProcessBar; closeWaitingProgressBar dismisses it
	 * and sets the slot back to null.
	 */
	protected void showWaitingProgressBar(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Please wait.");
		progressDialog.show();
	}
	
	protected void closeWaitingProgressBar(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Process squence photo
	 */
	protected void processSquenceShootingPicture(){
		// Saves the split composite on a worker thread, waits one second, then on the UI thread
		// closes the wait bar, resets the split cells and restarts the preview. The controls are
		// unlocked right away, while the save may still be running.
		showWaitingProgressBar();
		
		filenameStr = "";
		
		new Thread(){
			@Override
			public void run() {
				try {
					saveSquencePhoto();
					sleep(1000);
				}catch (Exception e) {
					DebugOutput.getInstance().output("processKeepingShootingPicture", e.getMessage());
				}finally{
					// Back on the UI thread. If the screen was left meanwhile, the camera went with
					// the surface and the split view with the pause; both come back on their own.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							closeWaitingProgressBar();
							//Reinitialization squence surface view
							if(squenceSurfaceView != null){
								resetSquence();
							}
							if(mCamera != null){
								mCamera.startPreview();
							}
						}
					});
				}
			}
		}.start();
		unlockAllButtons();
	}
	
	/**
	 * Process keeping shooting picture
	 */
	protected void processKeepingShootingPicture(){
		// On a worker thread, waits until count reaches the burst size or 50 polls of 100ms (about
		// 5 seconds) have passed, joins the saved paths, waits 2 seconds more, cancels leftover
		// tasks and opens PhotoSelectActivity with the list. Example: paths /x/1.jpg and /x/2.jpg
		// give "/x/1.jpg,/x/2.jpg," with a trailing comma.
		showWaitingProgressBar();
		filenameStr = "";
		
		procThread = true;
		new Thread(){
			private int i = 0;
			@Override
			public void run() {
				// onPause clearing procThread ends this loop early; the finally block runs only
				// once the wait above is over.
				while(procThread){
					//Wait for the preview frames to be saved, at most 50 * 100ms
					if(count < settingVO.getConitnueCount() && i < 50){
						try {
							sleep(100);
							i++;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} 
					
					try {
						//Notice the main thread to process UI.
						procThread = false;
						//Generate filename string
						// Frame saves still running add to the list, so it is read under its lock.
						synchronized(keepShootingPicList){
							for(String str: keepShootingPicList){
								filenameStr += (str + ",");
							}
						}
						
						sleep(2000);
						
					}catch (Exception e) {
						DebugOutput.getInstance().output("processKeepingShootingPicture", e.getMessage());
					}finally{
						cancelAllTasks();
						closeWaitingProgressBar();
						
						Intent intent = new Intent(getApplicationContext(),PhotoSelectActivity.class);
						intent.putExtra("filenameStr", filenameStr);
						intent.putExtra("language", settingBean.getLanguage());
						// The list and filenameStr are emptied after the Intent has its copy,
						// ready for the next burst.
						filenameStr = "";
						keepShootingPicList.clear();
						startActivity(intent);
					}
				}
				
			}
		}.start();
		
	}
	
	 /**
	  * Converts a YUV420SP (NV21 order) buffer to ARGB: width * height luma bytes, then one
	  * interleaved V,U pair per 2x2 block of pixels. The integer sums carry 10 extra fractional
	  * bits, so each is clamped to 0..262143 (2^18 - 1) and bits 10 to 17 become the 8-bit
	  * channel, with alpha forced to 0xff.
	  */
	 public static void  decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width,  int height)   {
         final int frameSize = width * height;
       
        for (int j = 0, yp = 0; j <  height; j++) {  
               // Row j uses chroma row j / 2; e.g. width 640, height 480 and j = 5 gives uvp =
               // 307200 + 2 * 640 = 308480.
               int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
                for ( int i = 0; i < width; i++, yp++) {
                        // Luma below 16 is treated as 0 before the conversion.
                        int y = (0xff & ((int) yuv420sp[yp])) - 16;
                       if (y < 0)
                              y = 0;
                       // A new V,U pair is read on every even column and reused for the odd column
                       // after it.
                       if ((i & 1) ==  0) {
                                v  = (0xff & yuv420sp[uvp++]) - 128;
                               u  = (0xff & yuv420sp[uvp++]) - 128;
                       }
                      
                       int y1192  = 1192 * y;
                       int r = (y1192 + 1634 * v);
                        int g  = (y1192 - 833 * v - 400 * u);
                        int b  = (y1192 + 2066 * u);
                      
                        r  = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
                        g  = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
                        b  = b < 0 ? 0 : ((b > 262143) ? 262143 : b);
                      
                        rgb[yp]  = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                      
                }
         }
  } 
	
	  /**存图片*/
	  public void save(int w, int h,byte[] data) {
	    int[] RGBData = new int[w * h];
	    byte[] mYUVData;
	    mYUVData = new byte[data.length];

	    System.arraycopy(data, 0, mYUVData, 0, data.length);
	    decodeYUV420SP(RGBData, mYUVData, w, h);
	    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  
	    bitmap.setPixels(RGBData, 0, w, 0, 0, w, h);
	    FileOutputStream fos;
	    try {
	       fos = new FileOutputStream(new File(imagesFolder,UUID.randomUUID() + ".png"));
	      bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
	      fos.close();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
	
	/**
	 * Turns one raw preview frame into a saved JPEG shaped like a single shot: the NV21 bytes are
	 * compressed to JPEG at the preview size, decoded, mirrored for the front camera, scaled to
	 * the surface size with sides swapped, turned 90 degrees and cropped below the bars. The path
	 * then joins keepShootingPicList.
	 */
	private void savePreviewPicture(byte[] data){
		ByteArrayOutputStream baos = null;
        try {
        	YuvImage yuvimage = new YuvImage(
                    data,
                    ImageFormat.NV21,
                    previewWidth,
                    previewHeight,
                    null);
            
            baos =new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 100, baos);
            
            Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
			
            // Back-camera frames are tagged with offset 270 and front-camera frames with 90, the
            // same offsets saveSquencePhoto uses.
            int offsetDegree = 270;
            
            //front camera has mirror image
            if(settingBean.get_Camera_Position() == Camera.CameraInfo.CAMERA_FACING_FRONT){
            	Matrix matrix = new Matrix(); 
            	matrix.setScale(-1,1); 
            	matrix.postTranslate(bitmap.getWidth(), 0); 
            	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
            	offsetDegree = 90;
            }
            
            // Scaled to (surface height, surface width) before the turn, so after rotating 90
            // degrees the bitmap is surface width by height, e.g. 1080 by 1440.
            bitmap = Bitmap.createScaledBitmap(bitmap,  cameraSurfaceViewHeight, cameraSurfaceViewWidth, true);
            Matrix matrix = new Matrix();  
			matrix.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
            
            int utop = CommonUtils.dip2px(getApplicationContext(),55);
			int ubottom = CommonUtils.dip2px(getApplicationContext(),185);
			int watchWidth = screenWidth;
			int watchHeight = screenHeight - utop - ubottom;
			
			// Crop from the top-left corner: on a 1080x1920 screen, if the bars come to 165 and
			// 555, 1080x1200 of the 1080x1440 bitmap is kept.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, watchWidth, watchHeight);
            
            String filepath = saveJpeg(bitmap);
            File file = new File(imagesFolder,filepath);
            //rotate picture
            setPictureDegreeZero(file.getPath(),offsetDegree);
            // Guarded by the list's own lock because frame tasks add to it while the collection
            // thread reads it.
            synchronized(keepShootingPicList){
            	keepShootingPicList.add(file.getPath());
            }
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(baos != null){
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Decodes a thumbnail in two passes: bounds only, then with the power-of-two inSampleSize that
	 * keeps both sides at least 200 pixels, and finally turns it by the file's EXIF angle.
	 * Example: 1080x1440 ends at scale 4, since halving again gives 1080 / 4 / 2 = 135 < 200,
	 * decoding at about 270x360. An IOException returns null.
	 */
	private Bitmap decodeFile(File f){
		Bitmap bitmap = null;
		try{ 
			//decode image size 
			BitmapFactory.Options o = new BitmapFactory.Options(); 
			o.inJustDecodeBounds = true; 
		    FileInputStream fis = new FileInputStream(f);
		    BitmapFactory.decodeStream(fis,null,o); 
		    fis.close();
		    
		    //Find the correct scale value. It should be the power of 2. 
			final int REQUIRED_SIZE=200; 
		    int width_tmp=o.outWidth, height_tmp=o.outHeight; 
		    int scale=1; 
		    while(true){ 
		        if(width_tmp/scale/2<REQUIRED_SIZE || height_tmp/scale/2<REQUIRED_SIZE) { 
		        	break; 
		        } else{
		        	scale*=2; 
		        } 
		    }
		    
		    //Decode with inSampleSize 
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize=scale; 
		    
		    fis = new FileInputStream(f);
		    bitmap = BitmapFactory.decodeStream(fis, null, o2);
		    fis.close();
		    Matrix matrix = new Matrix();  
		    matrix.setRotate(readPictureDegree(f.getPath()));
		    bitmap = Bitmap.createBitmap(bitmap,0,0,o2.outWidth,o2.outHeight,matrix,true);
		    
		} catch(IOException e) {}
		return bitmap;
	}
	
	/**
	 * Maps the EXIF orientation tags for 90, 180 and 270 degrees to those angles; a missing or
	 * different tag, or a file that cannot be read, gives 0.
	 */
	private int readPictureDegree(String p){
		int degree=0; 
		try { 
		   ExifInterface exifInterface = new ExifInterface(p); 
		   int orientation = exifInterface. getAttributeInt(ExifInterface.TAG_ORIENTATION, 
		                 ExifInterface.ORIENTATION_NORMAL); 
		  switch (orientation) { 
		   case 
		   ExifInterface.ORIENTATION_ROTATE_90: 
		        degree = 90; 
		        break; 
		   case 
		   ExifInterface.ORIENTATION_ROTATE_180: 
		        degree = 180; 
		        break; 
		   case 
		   ExifInterface.ORIENTATION_ROTATE_270: 
		        degree = 270; 
		        break; 
		  } 
		 } catch (IOException e) { 
		   e.printStackTrace(); 
		 } 
		return degree; 
	}
	
	/**
	 * Sets both decode and encode to the wrapper's 1-second modes; a failure is only logged, and
	 * decoding is still started afterwards in onCreate.
	 */
	protected void setComAirMode(){
		try {
			comairWrapper.SetComAirDecodeMode(ComAirWrapper.eAudioDecodeMode.eDecodeMode_1Sec.getVal());
			comairWrapper.SetComAirEncodeMode(ComAirWrapper.eAudioEncodeMode.eEncodeMode_1Sec.getVal());
		}
		catch(Exception e){
			DebugOutput.getInstance().output("===> err: " + CommonUtils.getExceptionString(e));
		}
	}
	
	/**
	 * 初始化多重曝光
	 */
	protected void initSquence(){
		// Builds a new split view the size of squenceLayout from the stored direction and count,
		// adds one sprite per cell linked to the one before it, hides the first, and starts it.
		// squenceLayout must already have been laid out, since its width and height size
		// everything. The cell offset runs along the split direction: direction 0 divides the
		// width, e.g. 1080 wide with 3 cells gives 360.
		curSquCount = 0;//已经处理的截图
		squPhotoHeight = 0;
		squPhotoWidth= 0;
		filenameStr = "";
		
		DebugOutput.getInstance().output("...............","squenceLayout width: " + squenceLayout.getWidth());
		DebugOutput.getInstance().output("...............","squenceLayout height: " + squenceLayout.getHeight());
		squenceSurfaceView = new SquenceSurfaceView(this, squenceLayout.getWidth(), squenceLayout.getHeight(),settingVO.getSquenceDir(), settingVO.getSquenceCount());
				
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(squenceLayout.getWidth(),squenceLayout.getHeight());
		            
		squenceSurfaceView.setLayoutParams(rl);
		squenceLayout.addView(squenceSurfaceView);
		squenceSurfaceView.setX(squenceLayout.getX());
		squenceSurfaceView.setY(squenceLayout.getY());
		
		int maxSquCount = squenceSurfaceView.getMaxSplitCount();
		int offset = 0;
		if(squenceSurfaceView.getDirection() == 0){
			offset = squenceLayout.getWidth() / maxSquCount;
		}else{
			offset = squenceLayout.getHeight() / maxSquCount;
		}
		
		DebugOutput.getInstance().output("...............","maxSquCount: " + maxSquCount);
		
		SquenceSprite mSp = null;
		SquenceSprite underSprite = null;
		
		for(int i = 0; i < maxSquCount; i++){
			mSp = new SquenceSprite("squ"+i, getApplicationContext(),
					squenceSurfaceView,underSprite,i,
					squenceLayout.getWidth(),
					squenceLayout.getHeight(),offset,squenceSurfaceView.getDirection());
			
			squenceSurfaceView.addSprite(mSp);
			underSprite = mSp;
			if(i== 0){
				mSp.setVisiable(false);
			}
		}//end for
		squenceSurfaceView.start();
	}
	
	/**
	 * 重置多重曝光
	 */
	protected void resetSquence(){
		// Same sprite setup as initSquence, but it reuses the existing view after reset() instead
		// of building a new one, so the view keeps its own direction and split count.
		squenceSurfaceView.reset();
		curSquCount = 0;//已经处理的截图
		squPhotoHeight = 0;
		squPhotoWidth= 0;
		filenameStr = "";
		
		int maxSquCount = squenceSurfaceView.getMaxSplitCount();
		int offset = 0;
		if(squenceSurfaceView.getDirection() == 0){
			offset = squenceLayout.getWidth() / maxSquCount;
		}else{
			offset = squenceLayout.getHeight() / maxSquCount;
		}
		
		SquenceSprite mSp = null;
		SquenceSprite underSprite = null;
		
		for(int i = 0; i < maxSquCount; i++){
			mSp = new SquenceSprite("squ"+i, getApplicationContext(),
					squenceSurfaceView,underSprite,i,
					squenceLayout.getWidth(),
					squenceLayout.getHeight(),offset,squenceSurfaceView.getDirection());
			squenceSurfaceView.addSprite(mSp);
			underSprite = mSp;
			if(i== 0){
				mSp.setVisiable(false);
			}
		}//end for
	}
	
	protected void releaseSquence(){
		// Removes the view from the layout before releasing it; with no view present only the
		// layout is cleared.
		squenceLayout.removeAllViews();
		
		if(squenceSurfaceView != null){
			squenceSurfaceView.release();
			squenceSurfaceView = null;
		}
	}
	
	/**
	 * Auto focus once 
	 */
	public void autoFocusFunc(){
		// Starts one auto-focus with no callback, only in photo status and only when auto-focus is
		// supported; any exception is logged.
		if (mCamera != null && settingBean.isSupportAutoFocus()){
			if(settingBean.get_Status() == 0){
				try {
					mCamera.autoFocus(null);
				}catch (Exception e) {
					Log.e("", "<autoFocusFunc>error: ", e);
				}
			}
		}
	}
	
	/**
	 * Auto focus func
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
    }
	
	/**
	 * Shows every cell, then sends code 5 so the handler takes the picture.
	 */
	protected void squenceProcess(){
		squenceSurfaceView.showAll();//Showing all the squence image
		Message msg = new Message();
		msg.what = 5;
		handler.sendMessage(msg);
	}
	
	/**
	 * Runs on the worker thread of processSquenceShootingPicture: draws the split view into a
	 * bitmap the size of the first shot, writes it as JPEG, tags it with 90 for the front and 270
	 * for the back camera, asks for a media scan and sends code 10 for the thumbnail. Zero sizes,
	 * meaning no shot, make createBitmap throw, which is only logged.
	 */
	protected void saveSquencePhoto(){
		Bitmap bitmap = null;	
		try{
			bitmap = Bitmap.createBitmap(squPhotoWidth,squPhotoHeight, Bitmap.Config.ARGB_8888);
			
			Canvas cv = new  Canvas(bitmap);
			squenceSurfaceView.save(cv);
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			
			filenameStr = saveJpeg(bitmap);
			File file = new File(imagesFolder,filenameStr);
          	
          	//rotate picture
			if(settingBean.get_Camera_Position() == Camera.CameraInfo.CAMERA_FACING_FRONT){
				setPictureDegreeZero(file.getPath(),90);
			}else{
				setPictureDegreeZero(file.getPath(),270);
			}
			
			File f = new File(imagesFolder,filenameStr);
			startScan(f.getPath());
			
			Message msg = new Message();
			msg.what = 10;
			handler.sendMessage(msg);

		}catch (Exception e) {
			DebugOutput.getInstance().output("saveSquencePhoto", "ERROR: " + CommonUtils.getExceptionString(e));
		}finally{
			if(bitmap != null){
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Decodes the JPEG at half size for the back camera and full size for the front, mirrors front
	 * shots, then scales, turns and crops exactly as savePreviewPicture does, so single shots,
	 * split cells and burst frames end up the same size.
	 */
	protected Bitmap shootOnePicture(byte[] data){
		BitmapFactory.Options o = new BitmapFactory.Options();  
		o.inSampleSize = 2;  
		if(settingBean.get_Camera_Position() == Camera.CameraInfo.CAMERA_FACING_FRONT){
			o.inSampleSize = 1; 
		}
	
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,o);
		
		//front camera has mirror image
		if(settingBean.get_Camera_Position() == Camera.CameraInfo.CAMERA_FACING_FRONT){	
			Matrix matrix = new Matrix(); 
			matrix.setScale(-1,1); 
			matrix.postTranslate(bitmap.getWidth(), 0); 
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
		}
		
		bitmap = Bitmap.createScaledBitmap(bitmap,  cameraSurfaceViewHeight, cameraSurfaceViewWidth, true);
        Matrix matrix = new Matrix();  
		matrix.postRotate(90);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);

		int utop = CommonUtils.dip2px(getApplicationContext(),55);
		int ubottom = CommonUtils.dip2px(getApplicationContext(),185);
		int watchWidth = screenWidth;
		int watchHeight = screenHeight - utop - ubottom;
		return Bitmap.createBitmap(bitmap, 0, 0, watchWidth, watchHeight);
	}
	
	/**
	 * Adds one shot to the next split cell; the first shot fixes the composite size. Before the
	 * last cell the preview restarts and only the capture button is re-enabled; the last cell
	 * sends code 6 to save the composite. With 3 cells, shots one and two leave curSquCount at 1
	 * and 2, and the third makes it 3 and sends code 6.
	 */
	protected void squenceShootOnePicture(byte[] data){//camera 
		try{
			Bitmap rectBitmap = shootOnePicture(data);
			if(squPhotoHeight == 0){
				squPhotoHeight = rectBitmap.getHeight();
			}
			if(squPhotoWidth == 0){
				squPhotoWidth = rectBitmap.getWidth();
			}
      
			if(rectBitmap != null){
				int id = curSquCount;
				curSquCount++;
				
				squenceSurfaceView.setBitmap(id, rectBitmap);
      	  		squenceSurfaceView.showSquence(curSquCount);
	      	  		if(curSquCount >= squenceSurfaceView.getMaxSplitCount()){
	      	  			Message msg = new Message();
						msg.what = 6;
						handler.sendMessage(msg);
	      	  		}else{
	      	  			mCamera.startPreview();
	      	  			if(processButton != null){
	      	  				processButton.setEnabled(true);
	      	  			}
	      	  		}
			}  
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected String saveJpeg(Bitmap bitmap) throws IOException{
		// The name is returned once the file is written; a write error goes to the caller, which
		// then neither tags, scans nor lists the file.
		String filename = CommonUtils.getPictureName();
		// The file is written at quality 100 under a name from CommonUtils.getPictureName in
		// imagesFolder.
		File output = new File(imagesFolder,filename);
		BufferedOutputStream bos = null;
		
		try {
			bos = new BufferedOutputStream(new FileOutputStream(output));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();	
		}finally{
			if (bos != null){
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filename;
	}
	
	protected void setSquenceViewPaused(boolean paused){
		if(squenceSurfaceView != null){
			squenceSurfaceView.setPause(paused);
		}
	}
	
	/**
	 * Show squence type button
	 */
	protected void showSplitButton(){
		updateTypeButton();
		typeButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hidden squence type button
	 */
	protected void hiddenTypeButton(){
		typeButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Change type button's drawable
	 */
	protected void updateTypeButton(){
		// Mode 2 picks one of six split icons from the direction (1 or not) and a count of 2, 3 or
		// 4; any other count keeps the current icon. In mode 1 a burst count of 6 picks count_4 +
		// 2.
		if(settingBean.get_Mode() == 2){
			if(settingVO.getSquenceDir() == 1){
				switch(settingVO.getSquenceCount()){
					case 2:
						typeButton.setBackgroundResource(R.drawable.button_split_0);
						break;
					case 3:
						typeButton.setBackgroundResource(R.drawable.button_split_2);
						break;
					case 4:
						typeButton.setBackgroundResource(R.drawable.button_split_4);
						break;
				}
			}else{
				switch(settingVO.getSquenceCount()){
					case 2:
						typeButton.setBackgroundResource(R.drawable.button_split_1);
						break;
					case 3:
						typeButton.setBackgroundResource(R.drawable.button_split_3);
						break;
					case 4:
						typeButton.setBackgroundResource(R.drawable.button_split_5);
						break;
				}
			}
		}else if(settingBean.get_Mode() == 1) {
			//Count drawables are consecutive resources starting at count 4
			typeButton.setBackgroundResource(R.drawable.count_4+(settingVO.getConitnueCount()-4));
		}
	}
	
	/**
	 * Showing squence type dialog
	 */
	protected void showSplitTypeSettingDialog(){
		// The six buttons store direction and count pairs 1,2; 0,2; 1,3; 0,3; 1,4 and 0,4. Each
		// one saves settingVO, updates the icon, rebuilds the split view and resumes it.
		LinearLayout reLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.squence_type, null);
		AlertDialog.Builder settingDialog = new AlertDialog.Builder(this);
		settingDialog.setView(reLayout);
		
		Button backBtn = (Button)reLayout.findViewById(R.id.splitbackbutton);
		backBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		Button splitBtn1 = (Button)reLayout.findViewById(R.id.splitButton1);
		splitBtn1.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingVO.setSquenceDir(1);
    			settingVO.setSquenceCount(2);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			initSquence();
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		Button splitBtn2 = (Button)reLayout.findViewById(R.id.splitButton2);
		splitBtn2.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingVO.setSquenceDir(0);
    			settingVO.setSquenceCount(2);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			initSquence();
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		Button splitBtn3 = (Button)reLayout.findViewById(R.id.splitButton3);
		splitBtn3.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingVO.setSquenceDir(1);
    			settingVO.setSquenceCount(3);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			initSquence();
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		Button splitBtn4 = (Button)reLayout.findViewById(R.id.splitButton4);
		splitBtn4.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingVO.setSquenceDir(0);
    			settingVO.setSquenceCount(3);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			initSquence();
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		Button splitBtn5 = (Button)reLayout.findViewById(R.id.splitButton5);
		splitBtn5.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingVO.setSquenceDir(1);
    			settingVO.setSquenceCount(4);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			initSquence();
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		Button splitBtn6 = (Button)reLayout.findViewById(R.id.splitButton6);
		splitBtn6.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			releaseSquence();
    			
    			settingVO.setSquenceDir(0);
    			settingVO.setSquenceCount(4);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			initSquence();
    			setSquenceViewPaused(false);
    			closeDialog();
    		}
    	});
		
		dialog = settingDialog.create();
		dialog.show();
	}
	
	/**
	 * Showing continuous shot count dialog
	 */
	protected void showContinueShotTypeSettingDialog(){
		// The six buttons set the burst size to 4 through 9 and save it; ShootThread and the
		// collection thread read the new size at the next burst.
		LinearLayout reLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.continue_shot_type, null);
		AlertDialog.Builder settingDialog = new AlertDialog.Builder(this);
		settingDialog.setView(reLayout);
		
		Button backBtn = (Button)reLayout.findViewById(R.id.countbackbutton);
		backBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			closeDialog();
    		}
    	});
		
		Button ctnBtn1 = (Button)reLayout.findViewById(R.id.ctnButton1);
		ctnBtn1.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			settingVO.setConitnueCount(4);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			closeDialog();
    		}
    	});
		
		Button ctnBtn2 = (Button)reLayout.findViewById(R.id.ctnButton2);
		ctnBtn2.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			settingVO.setConitnueCount(5);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			closeDialog();
    		}
    	});
		
		Button ctnBtn3 = (Button)reLayout.findViewById(R.id.ctnButton3);
		ctnBtn3.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			settingVO.setConitnueCount(6);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			closeDialog();
    		}
    	});
		
		Button ctnBtn4 = (Button)reLayout.findViewById(R.id.ctnButton4);
		ctnBtn4.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			settingVO.setConitnueCount(7);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			closeDialog();
    		}
    	});
		
		Button ctnBtn5 = (Button)reLayout.findViewById(R.id.ctnButton5);
		ctnBtn5.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			settingVO.setConitnueCount(8);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			closeDialog();
    		}
    	});
		
		Button ctnBtn6 = (Button)reLayout.findViewById(R.id.ctnButton6);
		ctnBtn6.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			settingVO.setConitnueCount(9);
    			stService.update(settingVO);
    			
    			updateTypeButton();
    			closeDialog();
    		}
    	});
		
		dialog = settingDialog.create();
		dialog.show();
	}
	
	/**
	 * Create share platform sub UI
	 * @param relayout
	 */
	protected void createSharePlatformUI(final LinearLayout relayout){
		// Adds one row per platform, tagging its checkbox, name, status and switch with the
		// platform name so updateSharePlatformUI can find them later. Platforms missing from
		// sharePlatformHm keep the layout's default state. Turning a switch on starts
		// authorization; turning it off removes the account and unchecks both controls.
		String onStr = "";
		String offStr = "";
		
		switch(settingBean.getLanguage()){
			case 0:
				onStr = getResources().getString(R.string.word_platform_status_bind_cn);
				offStr = getResources().getString(R.string.word_platform_status_unbind_cn);
				break;
			case 1:
				onStr = getResources().getString(R.string.word_platform_status_bind_tw);
				offStr = getResources().getString(R.string.word_platform_status_unbind_tw);
				break;
			case 2:
				onStr = getResources().getString(R.string.word_platform_status_bind_en);
				offStr = getResources().getString(R.string.word_platform_status_unbind_en);
				break;
			case 3:
				onStr = getResources().getString(R.string.word_platform_status_bind_jp);
				offStr = getResources().getString(R.string.word_platform_status_unbind_jp);
				break;
			case 4:
				onStr = getResources().getString(R.string.word_platform_status_bind_de);
				offStr = getResources().getString(R.string.word_platform_status_unbind_de);
				break;
		}
		
		for(final String str : sharePlatformName){
			RelativeLayout relative = (RelativeLayout)getLayoutInflater().inflate(R.layout.shareplatform_briage, null);
			relayout.addView(relative);
			
			final CheckBox iv = (CheckBox)relative.findViewById(R.id.platformImageView);
			iv.setEnabled(false);
			iv.setTag("CheckBox_" + str);
			
			TextView nameTv = (TextView)relative.findViewById(R.id.platformName);
			nameTv.setTag("PlatformName_" + str);
			
			final TextView statusTv = (TextView)relative.findViewById(R.id.platformStatusText);
			statusTv.setTag("PlatformStatus_" + str);
			
			//platformSwitch
			final Switch mSwitch = (Switch)relative.findViewById(R.id.platformSwitch);
			mSwitch.setTag("Switch_" + str);
			
			nameTv.setText(str);
			
			if(str.equals(Facebook.NAME)){
				iv.setBackgroundResource(R.drawable.checkbox_facebook);
			}else if(str.equals(SinaWeibo.NAME)){
				iv.setBackgroundResource(R.drawable.checkbox_weibo);
			}else if(str.equals(Tumblr.NAME)){
				iv.setBackgroundResource(R.drawable.checkbox_tumblr);
			}else if(str.equals(Twitter.NAME)){
				iv.setBackgroundResource(R.drawable.checkbox_twitter);
			}else if(str.equals(Flickr.NAME)){
				iv.setBackgroundResource(R.drawable.checkbox_flickr);
			}
			
			//Check share platform weather bind or not
			if(sharePlatformHm.containsKey(str)){
				mSwitch.setChecked(sharePlatformHm.get(str));
				iv.setChecked(sharePlatformHm.get(str));
				if(sharePlatformHm.get(str)){
					statusTv.setText(onStr);
				}else{
					statusTv.setText(offStr);
				}
			}
			
			mSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	if(isChecked){
	            		platformAuthorize(str,relayout);
	            	}else{
	            		platformRemoveAccount(str);
	            		iv.setChecked(false);
	            		mSwitch.setChecked(false);
	            	}
	            }
			});
		}
	}
	
	/**
	 * Update share platform sub UI
	 * @param platformName
	 * @param relayout
	 * @param code - 200 authorized, otherwise not authorized
	 */
	public void updateSharePlatformUI(String platformName,LinearLayout relayout,int code){
		// Closes the wait bar, then with code 200 checks the platform's checkbox and marks it
		// bound; any other code unchecks its switch and marks it unbound. The view changes go
		// through handler codes 100 and 101 so they run on the UI thread.
		closeProcessBar();
		
		if(relayout != null){
			CheckBox iv = (CheckBox)relayout.findViewWithTag("CheckBox_" + platformName);
			Switch mSwitch = (Switch)relayout.findViewWithTag("Switch_" + platformName);
			
			if(code == 200){
				//handler
				Message msg = new Message();
				msg.what = 100;
				msg.obj = iv;
				handler.sendMessage(msg);
				sharePlatformHm.put(platformName, true);
			}else{
				//handler
				Message msg = new Message();
				msg.what = 101;
				msg.obj = mSwitch;
				handler.sendMessage(msg);
				sharePlatformHm.put(platformName, false);
			}
		}
	}
	
	/**
	 * Authorize shareplatform
	 * @param str
	 */
	protected void platformAuthorize(String str,LinearLayout relayout){
		// Shows a wait bar, then starts ShareSDK authorization; PlatformBridgeCallback gets the
		// settings layout so the result can update this platform's row.
		Platform platform = ShareSDK.getPlatform(str);
		if(platform != null){
			createProcessBar();
			platform.setPlatformActionListener(new PlatformBridgeCallback(this,str,relayout));
			platform.authorize();
		}
	}
	
	/**
	 * A wait bar that neither back nor an outside touch can close; closeProcessBar in
	 * updateSharePlatformUI dismisses it.
	 */
	protected void createProcessBar(){
		progressDialog = new ProgressDialog(this);
		
		String content = "";
		
		switch(settingBean.getLanguage()){
			case 0:
				content = getResources().getString(R.string.word_please_wait_cn);
				break;
			case 1:
				content = getResources().getString(R.string.word_please_wait_tw);
				break;
			case 2:
				content = getResources().getString(R.string.word_please_wait_en);
				break;
			case 3:
				content = getResources().getString(R.string.word_please_wait_jp);
				break;
			case 4:
				content = getResources().getString(R.string.word_please_wait_de);
				break;
		}
		
		progressDialog.setMessage(content);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	protected void closeProcessBar(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * remove account by platform name
	 * @param str
	 */
	protected void platformRemoveAccount(String str){
		
		// The map changes only when a valid account was removed.
		Platform platform = ShareSDK.getPlatform(str);
		
		if(platform != null && platform.isValid()){
				platform.removeAccount();
				sharePlatformHm.put(str, false);
		}
	}
	
	/**
	 * Showing setting dialog  
	 */
	protected void showSettingDialog(){
		// Builds the setting dialog in the current language, including the share platform rows;
		// both intro buttons open PhotoFirstActivity with status 1, unlike the status 0 launch
		// from onCreate.
		String sOk = "";
		String settingTitle = "";
		String aboutStr = "";
		String copyrightStr = "";
		String versionStr = "";
		String shareSettingStr = "";
		String introTitle = "";
		
		switch(settingBean.getLanguage()){
			case 0:
				sOk = getResources().getString(R.string.word_close_cn);
				settingTitle = getResources().getString(R.string.word_setting_title_cn);
				aboutStr = getResources().getString(R.string.word_about_cn);
				copyrightStr = getResources().getString(R.string.word_copyright_cn);
				versionStr = getResources().getString(R.string.word_softversion_cn);
				shareSettingStr = getResources().getString(R.string.word_sharesetting_cn);
				introTitle = getResources().getString(R.string.word_intro_cn);
				break;
			case 1:
				sOk = getResources().getString(R.string.word_close_tw);
				settingTitle = getResources().getString(R.string.word_setting_title_tw);
				aboutStr = getResources().getString(R.string.word_about_tw);
				copyrightStr = getResources().getString(R.string.word_copyright_tw);
				versionStr = getResources().getString(R.string.word_softversion_tw);
				shareSettingStr = getResources().getString(R.string.word_sharesetting_tw);
				introTitle = getResources().getString(R.string.word_intro_tw);
				break;
			case 2:
				sOk = getResources().getString(R.string.word_close_en);
				settingTitle = getResources().getString(R.string.word_setting_title_en);
				aboutStr = getResources().getString(R.string.word_about_en);
				copyrightStr = getResources().getString(R.string.word_copyright_en);
				versionStr = getResources().getString(R.string.word_softversion_en);
				shareSettingStr = getResources().getString(R.string.word_sharesetting_en);
				introTitle = getResources().getString(R.string.word_intro_en);
				break;
			case 3:
				sOk = getResources().getString(R.string.word_close_jp);
				settingTitle = getResources().getString(R.string.word_setting_title_jp);
				aboutStr = getResources().getString(R.string.word_about_jp);
				copyrightStr = getResources().getString(R.string.word_copyright_jp);
				versionStr = getResources().getString(R.string.word_softversion_jp);
				shareSettingStr = getResources().getString(R.string.word_sharesetting_jp);
				introTitle = getResources().getString(R.string.word_intro_jp);
				break;
			case 4:
				sOk = getResources().getString(R.string.word_close_de);
				settingTitle = getResources().getString(R.string.word_setting_title_de);
				aboutStr = getResources().getString(R.string.word_about_de);
				copyrightStr = getResources().getString(R.string.word_copyright_de);
				versionStr = getResources().getString(R.string.word_softversion_de);
				shareSettingStr = getResources().getString(R.string.word_sharesetting_de);
				introTitle = getResources().getString(R.string.word_intro_de);
				break;
		}
		
		AlertDialog.Builder settingDialog = new AlertDialog.Builder(this);
		
		LinearLayout relayout = (LinearLayout)getLayoutInflater().inflate(R.layout.setting_main, null);
		
		//创建分享平台UI
		LinearLayout platformLayout = (LinearLayout)relayout.findViewById(R.id.shareplatformLayout);
		createSharePlatformUI(platformLayout);
		
		settingDialog.setView(relayout);
		
		TextView settingTitleTV = (TextView)relayout.findViewById(R.id.settingTitle);
		settingTitleTV.setText(settingTitle);
		
		TextView aboutTv = (TextView)relayout.findViewById(R.id.aboutTextView);
		aboutTv.setText(aboutStr);
		
		TextView copyrightTv = (TextView)relayout.findViewById(R.id.copytrightTV);
		copyrightTv.setText(copyrightStr);
		
		TextView softversionTv = (TextView)relayout.findViewById(R.id.softversionTv);
		softversionTv.setText(versionStr);
		
		TextView shareTv = (TextView)relayout.findViewById(R.id.shareTv);
		shareTv.setText(shareSettingStr);
		
		TextView tvVersion = (TextView)relayout.findViewById(R.id.txVersion);
		tvVersion.setText("v" + systemVersion);
		
		TextView tvIntro = (TextView)relayout.findViewById(R.id.introTV);
		tvIntro.setText(introTitle);
		
		Button aboutBtn = (Button)relayout.findViewById(R.id.sAboutButton);
		aboutBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			createCopyrightDialog();
    		}
    	});
		
		Button introTVBtn = (Button)relayout.findViewById(R.id.sIntroButton);
		introTVBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(getApplicationContext(),PhotoFirstActivity.class);
    			intent.putExtra("language", settingBean.getLanguage());
    			intent.putExtra("recordid", settingVO.getId());
    			intent.putExtra("status", 1);
    			startActivity(intent);
    		}
    	});
		
		Button introBtn = (Button)relayout.findViewById(R.id.button_intro);
		introBtn.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(getApplicationContext(),PhotoFirstActivity.class);
    			intent.putExtra("language", settingBean.getLanguage());
    			intent.putExtra("recordid", settingVO.getId());
    			intent.putExtra("status", 1);
    			startActivity(intent);
    		}
    	});
		
    	settingDialog.setNegativeButton(sOk,
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	closeDialog();                       	
                        }
                });
		
		dialog = settingDialog.create();
		dialog.show();
	}
	
	/**
	 * Creating show copyright dialog
	 */
	protected void createCopyrightDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String sCopyright = "";
		String sOk = "";
		
		switch(settingBean.getLanguage()){
			case 0:
				sCopyright = getResources().getString(R.string.word_copyright_cn);
				sOk = getResources().getString(R.string.word_close_cn);
				break;
			case 1:
				sCopyright = getResources().getString(R.string.word_copyright_tw);
				sOk = getResources().getString(R.string.word_close_tw);
				break;
			case 2:
				sCopyright = getResources().getString(R.string.word_copyright_en);
				sOk = getResources().getString(R.string.word_close_en);
				break;
			case 3:
				sCopyright = getResources().getString(R.string.word_copyright_jp);
				sOk = getResources().getString(R.string.word_close_jp);
				break;
			case 4:
				sCopyright = getResources().getString(R.string.word_copyright_de);
				sOk = getResources().getString(R.string.word_close_de);
				break;
		}
		
		builder.setTitle(sCopyright);
		
		String sCopyRightContent = CommonUtils.getCopyrightString(this,settingBean.getLanguage());
		builder.setMessage(sCopyRightContent);
		
		builder.setNegativeButton(sOk,
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	closeTextDialog();
                        }
                });
		
		textDialog = builder.create();
		textDialog.show();
	}
	
	protected void closeTextDialog(){
		if(textDialog != null){
			textDialog.dismiss();
			textDialog = null;
		}
	}
	
	protected void closeDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	private void getSystemLanguage(){
		// Also called from onResume, so a system language change made while the app was in the
		// background applies to later dialogs.
		settingBean.setLanguage(CommonUtils.getSystemLanguage(getApplicationContext()));
	}
	
	/**
	 * With isREC true, reopens the camera, picks the largest preview size by comparing the first
	 * and last widths (no 4:3 filter), applies auto-focus, restarts the preview and clears
	 * isRecord; with false it does nothing.
	 */
	private void statusSwitchProc(boolean isREC){
		if(isREC){
			releaseCameraHardware();
			loadCameraHardware();
			
			int id = 0;
			Parameters params = mCamera.getParameters();
			List<Size> previewSize = params.getSupportedPreviewSizes();
			if(previewSize.get(0).width > previewSize.get(previewSize.size()-1).width){
				id = 0;
			}else{
				id = previewSize.size()-1;
			}
			
			params.setPreviewSize(previewSize.get(id).width, previewSize.get(id).height);
			setSupportAutoFocus(params);
			mCamera.setParameters(params);
			
			try {
				mCamera.setPreviewDisplay(cameraSurfaceView.getHolder());
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRecord = false;
		}
	}
	
	/**
	 * Hands the camera to MediaRecorder: decoding stops, the preview is detached and stopped, and
	 * the camera is unlocked, in that order, before the recorder is configured. The camera stays
	 * unlocked until releaseMediaRecorder locks it again.
	 */
	private void startREC(){
		comairWrapper.StopComAirDecodeProcess();
		
		processButton.setBackgroundResource(R.drawable.stoprec_button);
		
		try {
			mCamera.setPreviewDisplay(null);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		mCamera.stopPreview();
		
		mCamera.unlock();
		
		if (mMediaRecorder == null){
			DebugOutput.getInstance().output("...........","init new mMediaRecorder");
			mMediaRecorder = new MediaRecorder();
        }else{
        	mMediaRecorder.reset();
        }
		
        // Step 1: Set camera to MediaRecorder
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH));
        
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Step 4: Set output file
        try {
			// The recording goes to a temporary video*.mp4 in the cache folder; stopREC renames it
			// afterwards.
			mRecVideoCacheFile = File.createTempFile("video", ".mp4", mRecVideoCachePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        mMediaRecorder.setOutputFile(mRecVideoCacheFile.getAbsolutePath());
        
        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(cameraSurfaceView.getHolder().getSurface());
        
        // Step 6: Prepare configured MediaRecorder
        mMediaRecorder.setOnInfoListener(null);
        mMediaRecorder.setOnErrorListener(null);

        try {
            // If prepare or start throws, the recorder is released and the camera locked again,
            // but isRecord stays true, so the next press of the capture button runs stopREC.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
        	DebugOutput.getInstance().output("=============================","Error: " + CommonUtils.getExceptionString(e));
        	releaseMediaRecorder();
        }
        
        DebugOutput.getInstance().output("=============================","开始录像");
	}
	
	/**
	 * reset then release frees the recorder, and lock takes the camera back so parameter and
	 * preview calls work again; with no recorder nothing happens.
	 */
	private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }
	
	/**
	 * Releases the recorder, renames the temporary file to a name from CommonUtils.getVideoName,
	 * restarts the preview, and in every case sets mRecVideoCacheFile back to null.
	 */
	protected void stopREC(){
		processButton.setBackgroundResource(R.drawable.startrec_button);
		isRecord = false;
		try{
			releaseMediaRecorder();
			
			String fileName = CommonUtils.getVideoName();
			
			File output = new File(mRecVideoPath, fileName);
			if(mRecVideoCacheFile.exists()){
				mRecVideoCacheFile.renameTo(output);
				mRecVideoCacheFile.delete();
			}
			// The preview that startREC stopped starts again.
			mCamera.setPreviewDisplay(cameraSurfaceView.getHolder());
			mCamera.startPreview();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			mRecVideoCacheFile = null;
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		DebugOutput.getInstance().output("=============================","结束录像");
	}
	
	/**
	 * Scan the saved file so that it appears in the media library
	 * @param url
	 */
	public void startScan(String url){
		// Disconnects any earlier scanner connection before opening a new one; the scan itself
		// starts in onMediaScannerConnected.
		fullpath = url;
		if(conn != null){
			conn.disconnect();
		}
		conn = new MediaScannerConnection(this, this);
		conn.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
		try {
			// Scans the path stored by startScan; an IllegalStateException from a connection
			// already gone is ignored.
			conn.scanFile(fullpath, null);
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Each connection is closed once its scan completes.
		conn.disconnect();
		
	}

	/**
	 * Cancels every tracked frame task with interruption; the set itself is not emptied here,
	 * since finished tasks remove themselves in onPostExecute.
	 */
	public void cancelAllTasks(){
		if (taskCollection != null) {
			for (PreviewDataProcessTask task : taskCollection) {
				task.cancel(true);
			}
		}
	}
	
	/**
	 * One task per burst frame. onPostExecute runs on the UI thread and increments count, which
	 * the collection thread compares with the burst size; a cancelled task skips onPostExecute, so
	 * it neither counts nor leaves the set.
	 */
	class PreviewDataProcessTask extends AsyncTask<Void,Void,Void>{
		private byte[] mData;
		public PreviewDataProcessTask(byte[] data){
			mData = data;
		}

		@Override
		protected Void doInBackground(Void... params) {
			savePreviewPicture(mData);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			count++;
			taskCollection.remove(this);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Self-timer: each second it increments count and posts code 1 for the next digit until count
	 * reaches the countdown time, then posts code 2 to capture and stops. With a time of 3 it
	 * posts 1, 1, 2 at 1, 2 and 3 seconds.
	 */
	public class MyThread implements Runnable {
		 public void run() {
			 boolean isRun = true;
			 while(isRun) {  
				 try{
					 Thread.sleep(1000);  // sleep for 1000 ms  
					 Message message = new Message();
					 count ++;
					 if(count >= settingBean.getCountDownTime()){
						 isRun = false;
						 message.what = 2;
					 }else{
						 message.what = 1;
					 }
					 handler.sendMessage(message);  
				 }catch(Exception e){
					 
				 }
			  
			 }
		}
	}
	
	/**
	 * Burst driver: posts code 3 once a second for settingVO's burst count, then after 100ms posts
	 * code 4 and ends. With a count of 4, ticks go out at 0, 1, 2 and 3 seconds and code 4 at
	 * about 4.1 seconds.
	 */
	public class ShootThread implements Runnable {
		 public void run() {
			 boolean isRun = true;
			 int iCnt = 0;
			 while(isRun) {  
				 try{
					 if(iCnt >= settingVO.getConitnueCount()){
						 Thread.sleep(100);  // sleep for 100 ms  
						 Message message = new Message();
						 isRun = false;
						 message.what = 4;
						 handler.sendMessage(message);  
						 continue;
					 }
					 Message message = new Message();
					 message.what = 3;
					 handler.sendMessage(message);  
					 iCnt++;
					 Thread.sleep(1000);  // sleep for 1000 ms  
				 }catch(Exception e){
					 
				 }
			 }
		}
	}
	
	/**
	 * Show out of memory error dialog
	 */
	protected void createLowMemoryErrorDialog(){
		// Uses the textDialog slot and is not closed by an outside touch; the capture button
		// checks space again and shows it again while storage stays low.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String sOk = "";
		String sStr = "";
		
		switch(settingBean.getLanguage()){
			case 0:
				sStr = getResources().getString(R.string.word_sdcard_space_err_cn);
				sOk = getResources().getString(R.string.word_close_cn);
				break;
			case 1:
				sStr = getResources().getString(R.string.word_sdcard_space_err_tw);
				sOk = getResources().getString(R.string.word_close_tw);
				break;
			case 2:
				sStr = getResources().getString(R.string.word_sdcard_space_err_en);
				sOk = getResources().getString(R.string.word_close_en);
				break;
			case 3:
				sStr = getResources().getString(R.string.word_sdcard_space_err_jp);
				sOk = getResources().getString(R.string.word_close_jp);
				break;
			case 4:
				sStr = getResources().getString(R.string.word_sdcard_space_err_de);
				sOk = getResources().getString(R.string.word_close_de);
				break;
		}
		
		builder.setMessage(sStr);
		
		builder.setNegativeButton(sOk,//关闭
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	closeLowMemoryErrorDialog();
                        }
                });
		
		textDialog = builder.create();
		textDialog.setCanceledOnTouchOutside(false);
		textDialog.show();
	}
	
	protected void closeLowMemoryErrorDialog(){
		if(textDialog != null){
			textDialog.dismiss();
			textDialog = null;
		}
	}

	/**
	 * Saves the current music level, then sets the maximum with no UI flags; resumeVolume puts the
	 * saved level back in onPause and onDestroy.
	 */
	private void setVolumeToMax(){
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);  
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
		currentMeidaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);  
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);  
	}

	private void resumeVolume(){
		// Restores the level saved by the last setVolumeToMax; before any such call the saved
		// level is 0.
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);  
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentMeidaVolume, 0);
	}
}
