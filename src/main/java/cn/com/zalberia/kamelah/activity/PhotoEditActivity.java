/*
 * Lets the user decorate a photo before saving and sharing it. onCreate decodes the photo named in
 * the intent, turns it by its EXIF angle, fits it to the preview band and hands it as a
 * BackgroundView to an EditSurfaceView. A ViewPager shows either the charlet or the expression
 * pages, chosen by two mutually exclusive check boxes. onTouchEvent picks the sprite under the
 * finger and moves, scales, rotates or deletes it through its operator handles. Saving runs on a
 * worker thread, asks the media scanner to index the file, then posts to a handler that offers
 * sharing; leaving reports result 101 after a save and 100 otherwise.
 */
package cn.com.zalberia.kamelah.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.zalberia.kamelah.preview.PhotoEditAdapter;
import cn.com.zalberia.kamelah.tools.ImageTools;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.tools.plugins.charlet.BackgroundView;
import cn.com.zalberia.kamelah.tools.plugins.charlet.SpriteOperator;
import cn.com.zalberia.kamelah.tools.plugins.charlet.SpriteView;
import cn.com.zalberia.kamelah.view.EditSurfaceView;

import com.zalberia.kamelah.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PhotoEditActivity extends FragmentActivity implements MediaScannerConnection.MediaScannerConnectionClient{
	
	/**
	 * Sprite currently selected by a tap; its operator handles stay shown while it is selected.
	 * Null when nothing is selected or after a delete.
	 */
	private SpriteView touchSprite = null;
	/**
	 * Operator handle hit by the last ACTION_DOWN on the selected sprite. Its tag (MOVE, SCALE,
	 * ROTATE or DELETE) decides what later MOVE and UP events do; null means the finger drags the
	 * sprite body itself.
	 */
	private SpriteOperator operatorSprite = null;
	
	/**
	 * Size in pixels of the preview area: the full screen width, and the screen height less the
	 * bands above and below it.
	 */
	private int surfaceViewWidth;
	private int surfaceViewHeight;
	
	/**
	 * Size of the background bitmap after decodeUriAsBitmap has fitted it into the preview.
	 */
	private int photoScaleWidth;
	private int photoScaleHeight;
	
	private int language;						//0=中文,1=繁體,2=英語,3=日語,4=德語
	/**
	 * Display density, passed on to EditSurfaceView and to each SpriteView.
	 */
	private float density = 0;
	/**
	 * Shared by the back, save and delete dialogs; each of their close methods dismisses whatever
	 * this holds, so only one of them is tracked at a time.
	 */
	private AlertDialog confirmDialog = null;
	private AlertDialog shareConfirmDialog = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Last touch point; during a body drag each MOVE uses the distance from it and then moves it
	 * to the new point.
	 */
	private int fingerPrintX;
	private int fingerPrintY;
	/**
	 * Ratio from source photo pixels to preview pixels, set in decodeUriAsBitmap and passed to the
	 * surface, the background and every sprite. It stays 0 if decoding throws an IOException.
	 */
	private float scale;
	
	private Button backButton;
	private Button rotateButton;
	private Button saveButton;
	private CheckBox charletButton;
	private CheckBox expButton;
	private ViewPager viewPager;
	
	private String mFilename;
	/**
	 * Name returned by saveToBitmap, handed to the share screen.
	 */
	private String mSaveFilename = "";
	/**
	 * True once a save wrote a file; it decides the 101/100 result in backToPreviewActivity and
	 * whether the share prompt appears. onPause clears it.
	 */
	private boolean isSave = false;
	
	private EditSurfaceView editSurfaceView;	//预览画面
	private BackgroundView backgroundView;		//背景图片类
	private RelativeLayout charletLayout;		//贴图和表情显示层
	private RelativeLayout rLayer;
	
	public static final int CHARLET_LAYOUT = 0;	//贴图层
	public static final int EXPRESSION_LAYOUT = 1;//表情层
	/**
	 * Counts for the charlet and expression pagers; setCharletLayout passes them to the adapter
	 * and also uses them as the offscreen page limit.
	 */
	public static final int _TOTAL_COUNT = 24;
	public static final int _TOTAL_EXP_COUNT = 20;

	/**
	 * Runs on the thread that created the activity, so the save worker posts what 1 here to open
	 * the share dialog on the UI thread; other codes are ignored.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		switch (msg.what)
					{
					case 1:
						{
							createShareConfirmDialog();
							break;
						}
					}
				super.handleMessage(msg);
				}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.photo_edit_main);
		
		//获得屏幕宽、高       
		DisplayMetrics dm = new DisplayMetrics();       
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);       
		int screenWidth = dm.widthPixels;       
		int screenHeight= dm.heightPixels;
		density = getResources().getDisplayMetrics().density;
		
		// The intent must carry extras, since getExtras() is used directly. The language read here
		// is replaced in onResume, which runs before any dialog can open.
		mFilename = getIntent().getExtras().getString("photoname");
		language = getIntent().getExtras().getInt("language");
		
		//带入的照片参数
		File cache = new File(new File(Environment.getExternalStorageDirectory(), "Photo/KameLah"), mFilename);
		// The photo is read from Photo/KameLah under external storage, the same folder the save
		// thread hands to the media scanner.
		Uri imageUri = Uri.fromFile(cache);

		int sWidth = screenWidth;//照片宽度等于屏幕宽度
		// If these come back as 165 and 555 pixels on a 1080x1920 screen, the preview is
		// 1080x1200.
		int utop = CommonUtils.dip2px(this.getApplicationContext(), 55);
		int ubottom = CommonUtils.dip2px(this.getApplicationContext(), 185);
		
		surfaceViewWidth = sWidth;
		surfaceViewHeight = screenHeight - utop - ubottom;
		
		ImageView iv = new ImageView(this.getApplicationContext());
		// Decoding here sets scale and photoScaleWidth/Height, so it must come before the
		// EditSurfaceView and BackgroundView constructors that take scale.
		iv.setImageBitmap(decodeUriAsBitmap(imageUri, surfaceViewWidth, surfaceViewHeight));
		
		//预览层
		rLayer = (RelativeLayout) findViewById(R.id.rLayout);
		
		Log.e("...", "init surfaceViewWidth: "+surfaceViewWidth);
		Log.e("...", "init surfaceViewHeight: "+surfaceViewHeight);
		
		editSurfaceView = new EditSurfaceView(this,
				screenWidth, screenHeight,
				surfaceViewWidth, surfaceViewHeight,
				scale, 
				density, 
				mFilename);
		RelativeLayout.LayoutParams rl = 
				new RelativeLayout.LayoutParams(surfaceViewWidth, surfaceViewHeight);
		
		editSurfaceView.setLayoutParams(rl);
		rLayer.addView(editSurfaceView);
		
		//设置预览层背景
		backgroundView = 
				new BackgroundView(editSurfaceView, iv.getDrawable(), scale, (surfaceViewWidth/2), (surfaceViewHeight/2));
		
		editSurfaceView.setBackgroundView(backgroundView);
		editSurfaceView.start();
		
		//旋转按钮
		rotateButton = (Button)this.findViewById(R.id.rotateButton);
		rotateButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//预览层背景旋转90度
				backgroundView.rotate90();
			}
			
		});
		
		//返回按钮
		backButton = (Button)this.findViewById(R.id.backToPreview);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				createBackConfirmDialog();
			}
		});
		
		//贴图(层)
		charletLayout = (RelativeLayout)this.findViewById(R.id.charletLayout);
		charletButton = (CheckBox)this.findViewById(R.id.charlet_Button);
		charletButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the other box first matters: its listener calls releaseCharletLayout,
				// which would otherwise wipe the adapter set just below.
				if(isChecked){
					//选中
					expButton.setChecked(false);//关闭另一层
					setCharletLayout(CHARLET_LAYOUT);
				}else{
					//未选中
					releaseCharletLayout();
				}
			}
			
		});
		
		//表情(层)
		expButton = (CheckBox) this.findViewById(R.id.exp_button);
		expButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mirrors the charlet listener, so at most one of the two layers is open at once.
				if(isChecked){
					//选中
					charletButton.setChecked(false);//关闭另一层
					setCharletLayout(EXPRESSION_LAYOUT); 
				}else{
					//未选中
					releaseCharletLayout();
				}
			}
			
		});
		
		//保存按钮&分享确定
		saveButton = (Button)this.findViewById(R.id.preShareButton);
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				createSaveConfirmDialog();
			}
		});
		
		// setChecked only fires the listener on a change, so the explicit call after it makes sure
		// the expression pages load even if the box starts checked; when the listener does fire,
		// the pager is simply set up twice.
		expButton.setChecked(true);
		setCharletLayout(EXPRESSION_LAYOUT);
		
	}

	/**
	 * Shows a modal, non-cancelable progress dialog in the current language; a language outside 0
	 * to 4 leaves title and message empty. closeProcessBar removes it.
	 */
	protected void createProcessBar() {
		progressDialog = new ProgressDialog(this);
		String title = "";
		String content = "";
		switch(language){
		case 0:
				title = getResources().getString(R.string.word_save_now_cn);
				content = getResources().getString(R.string.word_please_wait_cn);
				break;
		case 1:
				title = getResources().getString(R.string.word_save_now_tw);
				content = getResources().getString(R.string.word_please_wait_tw);
				break;
		case 2:
				title = getResources().getString(R.string.word_save_now_en);
				content = getResources().getString(R.string.word_please_wait_en);
				break;
		case 3:
				title = getResources().getString(R.string.word_save_now_jp);
				content = getResources().getString(R.string.word_please_wait_jp);
				break;
		case 4:
				title = getResources().getString(R.string.word_save_now_de);
				content = getResources().getString(R.string.word_please_wait_de);
				break;
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(content);
		progressDialog.setCancelable(false); //设置不可取消
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	/**
	 * Does nothing when no progress dialog is showing.
	 */
	protected void closeProcessBar() {
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Asks before leaving; yes finishes through backToPreviewActivity, so the result still
	 * reflects whether a save happened.
	 */
	protected void createBackConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String title = "";
		String ok = "";
		String cancel = "";
		
		switch(language){
		case 0:
				title = getResources().getString(R.string.word_confirm_back_cn);
				ok = getResources().getString(R.string.word_yes_cn);
				cancel = getResources().getString(R.string.word_no_cn);
				break;
		case 1:
				title = getResources().getString(R.string.word_confirm_back_tw);
				ok = getResources().getString(R.string.word_yes_tw);
				cancel = getResources().getString(R.string.word_no_tw);
				break;
		case 2:
				title = getResources().getString(R.string.word_confirm_back_en);
				ok = getResources().getString(R.string.word_yes_en);
				cancel = getResources().getString(R.string.word_no_en);
				break;
		case 3:
				title = getResources().getString(R.string.word_confirm_back_jp);
				ok = getResources().getString(R.string.word_yes_jp);
				cancel = getResources().getString(R.string.word_no_jp);
				break;
		case 4:
				title = getResources().getString(R.string.word_confirm_back_de);
				ok = getResources().getString(R.string.word_yes_de);
				cancel = getResources().getString(R.string.word_no_de);
				break;
		}
		
		builder.setTitle(title);
		
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeBackConfirmDialog();
				backToPreviewActivity();
			}
		});
		builder.setNegativeButton(cancel,
			    new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,
			          int which) {
			    	  closeBackConfirmDialog();
			      }
			    });
		
		confirmDialog = builder.create();
		confirmDialog.show();		
	}
	
	protected void closeBackConfirmDialog() {
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}		
	}
	
	/**
	 * Redraws the preview container; does nothing before onCreate has found it.
	 */
	public void rLayerInvalidate(){
		if(rLayer != null){
			rLayer.invalidate();
		}
	}
	
	/**
	 * Opened through the handler after a save that wrote a file. Yes opens the share screen with
	 * the saved file name and finishes; no returns to the preview, which reports 101 unless
	 * onPause has cleared isSave meanwhile. Touching outside does not dismiss it.
	 */
	protected void createShareConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String title = "";
		String ok = "";
		String cancel = "";
		
		switch(language){
		case 0:
				title = getResources().getString(R.string.word_is_share_cn);
				ok = getResources().getString(R.string.word_yes_cn);
				cancel = getResources().getString(R.string.word_no_cn);
				break;
		case 1:
				title = getResources().getString(R.string.word_is_share_tw);
				ok = getResources().getString(R.string.word_yes_tw);
				cancel = getResources().getString(R.string.word_no_tw);
				break;
		case 2:
				title = getResources().getString(R.string.word_is_share_en);
				ok = getResources().getString(R.string.word_yes_en);
				cancel = getResources().getString(R.string.word_no_en);
				break;
		case 3:
				title = getResources().getString(R.string.word_is_share_jp);
				ok = getResources().getString(R.string.word_yes_jp);
				cancel = getResources().getString(R.string.word_no_jp);
				break;
		case 4:
				title = getResources().getString(R.string.word_is_share_de);
				ok = getResources().getString(R.string.word_yes_de);
				cancel = getResources().getString(R.string.word_no_de);
				break;
		}
		
		builder.setTitle(title);
		
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeShareConfirmDialog();
				gotoShareActivity();					//分享照片
			}
		});
		builder.setNegativeButton(cancel,
			    new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,
			          int which) {
			    	  closeShareConfirmDialog();		//返回预览
			    	  backToPreviewActivity();
			      }
			    });
		
		shareConfirmDialog = builder.create();
		shareConfirmDialog.setCanceledOnTouchOutside(false);
		shareConfirmDialog.show();		
	}
	
	protected void closeShareConfirmDialog(){
		if(shareConfirmDialog != null){
			shareConfirmDialog.dismiss();
			shareConfirmDialog = null;
		}
	}
	
	/**
	 * Yes closes this dialog, shows the progress bar and moves the save off the UI thread; no only
	 * closes the dialog.
	 */
	protected void createSaveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String title = "";
		String ok = "";
		String cancel = "";
		
		switch(language){
		case 0:
				title = getResources().getString(R.string.word_confirm_save_cn);
				ok = getResources().getString(R.string.word_yes_cn);
				cancel = getResources().getString(R.string.word_no_cn);
				break;
		case 1:
				title = getResources().getString(R.string.word_confirm_save_tw);
				ok = getResources().getString(R.string.word_yes_tw);
				cancel = getResources().getString(R.string.word_no_tw);
				break;
		case 2:
				title = getResources().getString(R.string.word_confirm_save_en);
				ok = getResources().getString(R.string.word_yes_en);
				cancel = getResources().getString(R.string.word_no_en);
				break;
		case 3:
				title = getResources().getString(R.string.word_confirm_save_jp);
				ok = getResources().getString(R.string.word_yes_jp);
				cancel = getResources().getString(R.string.word_no_jp);
				break;

		case 4:
				title = getResources().getString(R.string.word_confirm_save_de);
				ok = getResources().getString(R.string.word_yes_de);
				cancel = getResources().getString(R.string.word_no_de);
				break;
		}
		
		builder.setTitle(title);
		
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeSaveConfirmDialog();
				createProcessBar();
				
				//耗时操作另启线程
				new Thread(){
					public void run(){
						try{
							// saveToBitmap returns "" when nothing was written, so only a written
							// file sets isSave; a throwing save also reports result 100 on return.
							mSaveFilename = editSurfaceView.saveToBitmap();
							isSave = mSaveFilename.length() > 0;
							
							File imagesFolder = new File(
		                            Environment.getExternalStorageDirectory(),
		                            "Photo/KameLah");
							
							// Registers the written file with the media scanner; the scan finishes
							// asynchronously through onMediaScannerConnected and onScanCompleted.
							startScan(new File(imagesFolder, mSaveFilename).getAbsolutePath());
														
							// Keeps the progress dialog up for one more second before it closes
							// and the share prompt is posted.
							sleep(1000);
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							// Being in finally, the progress bar closes whether or not the save
							// threw.
							closeProcessBar();
							
							// The share dialog follows a save that wrote its file; after a failed
							// save only the progress bar closes.
							if(isSave){
								// The message goes through handler because dialogs must be created
								// on the UI thread, not on this worker.
								Message msg = new Message();
								msg.what = 1;
								handler.sendMessage(msg);
							}
						}
					}
				}.start();
			}
		});
		builder.setNegativeButton(cancel,
			    new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,
			          int which) {
			    	  closeSaveConfirmDialog();
			      }
			    });
		
		confirmDialog = builder.create();
		confirmDialog.show();		
	}
	
	@Override
	protected void onPause() {
		// Clears the saved flag whenever the activity leaves the foreground, so a later exit
		// reports result 100 unless another save sets it again.
		isSave = false;
		super.onPause();
	}

	protected void closeSaveConfirmDialog() {
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}
	
	/**
	 * Touches are read in activity coordinates; only the selected sprite is ever moved, scaled or
	 * rotated, and every event is still passed on to super.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On DOWN with a sprite selected, a hit on one of its handles wins; otherwise a tap on a
		// different sprite, compared by tag, moves the selection to it. A tap on empty space keeps
		// the current selection.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			fingerPrintX = (int)event.getX();
			fingerPrintY = (int)event.getY();
			
			if(touchSprite != null){
				//判断是否操作：移动、缩放等
				operatorSprite = touchSprite.onTouchWithOperator(fingerPrintX, fingerPrintY);
				//判断是否点了其他玲碎
				if(operatorSprite == null){
					SpriteView sv = editSurfaceView.onTouchSpriteView(fingerPrintX, fingerPrintY);
					if(sv != null){
						if(!touchSprite.getTag().equals(sv.getTag())){
							touchSprite.hiddenOperater();
							touchSprite = sv;
							touchSprite.showOperater();
						}
					}
				}
			}else{
				// With nothing selected, the sprite under the finger, if any, becomes selected and
				// shows its handles.
				SpriteView sv = editSurfaceView.onTouchSpriteView(fingerPrintX, fingerPrintY);
				
				if(sv != null){
					touchSprite = sv;
					touchSprite.showOperater();
				}
			}
		}
		
		// MOVE and SCALE pass the finger position minus the surface view's offset, so they work in
		// preview coordinates; ROTATE only switches rotation on until UP.
		if(event.getAction() == MotionEvent.ACTION_MOVE){
			if(touchSprite != null){
				if(operatorSprite != null){
					if(operatorSprite.getTag().equals("MOVE")){
						touchSprite.setMove(((int)event.getX()-editSurfaceView.getPosx()),
								((int)event.getY()-editSurfaceView.getPosy()), 40);
					}else if(operatorSprite.getTag().equals("SCALE")){
						touchSprite.setScale(((int)event.getX()-editSurfaceView.getPosx()),
								((int)event.getY()-editSurfaceView.getPosy()));
					}else if(operatorSprite.getTag().equals("ROTATE")){
						touchSprite.setRotate(true);
					}
				}else{
					//指定玲碎
					touchSprite.setMoveTo((int)event.getX()-fingerPrintX, 
							(int)event.getY()-fingerPrintY, 40);
					// Updating the anchor after each step makes setMoveTo receive per-event
					// deltas: moving from x 100 to 112 and then to 120 sends 12 and then 8.
					fingerPrintX = (int)event.getX();
					fingerPrintY = (int)event.getY();
				}
			}
		}
		
		// DELETE opens its confirmation only on lift, and ROTATE ends rotation there.
		// operatorSprite is not cleared here; the next DOWN on a selected sprite replaces it.
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(operatorSprite != null){
				if(operatorSprite.getTag().equals("DELETE")){
					createDelCharletConfirmDialog();
				}else if(operatorSprite.getTag().equals("ROTATE")){
					touchSprite.setRotate(false);
				}
			}
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		// Runs after onCreate on every start, so dialogs use the system language rather than the
		// value from the intent.
		language = CommonUtils.getSystemLanguage(this.getApplicationContext());
		super.onResume();
	}
	
	/**
	 * Yes removes the selected sprite from the surface and clears both selection fields; if
	 * nothing is selected by then, nothing is deleted.
	 */
	protected void createDelCharletConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String title = "";
		String ok = "";
		String cancel = "";
		
		switch(language){
		case 0:
				title = getResources().getString(R.string.word_confirm_delete_charlet_cn);
				ok = getResources().getString(R.string.word_yes_cn);
				cancel = getResources().getString(R.string.word_no_cn);
				break;
		case 1:
				title = getResources().getString(R.string.word_confirm_delete_charlet_tw);
				ok = getResources().getString(R.string.word_yes_tw);
				cancel = getResources().getString(R.string.word_no_tw);
				break;
		case 2:
				title = getResources().getString(R.string.word_confirm_delete_charlet_en);
				ok = getResources().getString(R.string.word_yes_en);
				cancel = getResources().getString(R.string.word_no_en);
				break;
		case 3:
				title = getResources().getString(R.string.word_confirm_delete_charlet_jp);
				ok = getResources().getString(R.string.word_yes_jp);
				cancel = getResources().getString(R.string.word_no_jp);
				break;
		case 4:
				title = getResources().getString(R.string.word_confirm_delete_charlet_de);
				ok = getResources().getString(R.string.word_yes_de);
				cancel = getResources().getString(R.string.word_no_de);
				break;
		}
		
		builder.setTitle(title);
		
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeDelCharletConfirmDialog();
				if(touchSprite != null){
					editSurfaceView.deleteSpriteView(touchSprite);
					touchSprite = null;
					operatorSprite = null;
				}
			}
		});
		builder.setNegativeButton(cancel,
			    new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,
			          int which) {
			    	  closeDelCharletConfirmDialog();
			      }
			    });
		
		confirmDialog = builder.create();
		confirmDialog.show();			
	}
	
	public EditSurfaceView getEditSurfaceView(){
		return this.editSurfaceView;
	}
	
	protected void closeDelCharletConfirmDialog(){
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}
	
	/**
	 * Each sprite gets the current time in milliseconds as its tag, which onTouchEvent compares to
	 * tell sprites apart; it starts at the centre of the preview with the photo's scale.
	 */
	public void addSprite(int resid){
		String tag = Long.toString(System.currentTimeMillis());
		
		SpriteView spriteView = 
				new SpriteView(tag, this.getApplicationContext(), editSurfaceView, getResources().getDrawable(resid), (surfaceViewWidth/2),(surfaceViewHeight/2), scale,density);
		
		editSurfaceView.addSprite(spriteView);
	}
	
	/**
	 * Replaces the pager adapter with one for the chosen layer; any flag other than CHARLET_LAYOUT
	 * gets the expression count.
	 */
	protected void setCharletLayout(int flag) {
		int max = 0;
		if(flag == CHARLET_LAYOUT){
			max = _TOTAL_COUNT;  //贴图的最大序号
		}else{
			max = _TOTAL_EXP_COUNT;   //表情的最大序号
		}
		
		// Set the pager with an adapter
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		
		// The offscreen limit is the same count handed to the adapter, so pages within that many
		// positions of the current one stay loaded instead of being rebuilt on each swipe.
		viewPager.setAdapter(new PhotoEditAdapter(this, viewPager, flag, max));
		// 预加载图片
		viewPager.setOffscreenPageLimit(max);
		// 页面间距
		viewPager.setPageMargin(10); 
		// Touches on the charlet layout are forwarded to the pager, so swipes anywhere on that
		// layer turn pages.
		charletLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return viewPager.dispatchTouchEvent(event);
			}			
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Releases the surface view once; the null check keeps a second call from reaching it
		// again.
		if(editSurfaceView != null){
			editSurfaceView.release();
			editSurfaceView = null;
		}
		super.onDestroy();
	}

	/**
	 * Clearing the adapter empties the pager; called when either check box is unchecked.
	 */
	protected void releaseCharletLayout(){
		if(viewPager != null){
			viewPager.setAdapter(null);
		}
	}
	
	/**
	 * Returns the photo turned by its EXIF angle and fitted inside screenW x screenH with its
	 * aspect ratio kept, or null if a stream cannot be opened or closed; it also records scale and
	 * the fitted size.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri, int screenW, int screenH){
        Bitmap bitmap = null;
        
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The bounds are read first, so the photo is decoded at the power-of-two size that
            // calculateInSampleSize picks for the preview, not at full size.
            o.inJustDecodeBounds = true;
            InputStream in = this.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            o.inSampleSize = calculateInSampleSize(o, screenW, screenH);
            o.inJustDecodeBounds = false;
            in = this.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, o);
            in.close();
                        
            //Bitmap according to Exif, Start
        	Matrix matrix = new Matrix();
        	
        	// uri comes from Uri.fromFile, so its path is the file path ImageTools reads the angle
        	// from. Rotating before fitting means a turned photo is fitted by its turned
        	// dimensions.
        	int degree = ImageTools.readPictureDegree(uri.getPath());
        	matrix.postRotate(degree);
        	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            //Bitmap according to Exif, End
             
            Log.e("...", "init Bitmap Width: "+bitmap.getWidth());
    		Log.e("...", "init Bitmap Height: "+bitmap.getHeight());
            
            float fw = 0; //图片缩放因子
            float fh = 0;
            
            Matrix scaleMatrix = new Matrix();
			fw = screenW / (float)bitmap.getWidth();
			fh = screenH / (float)bitmap.getHeight();
			
			// The smaller factor wins so the whole photo fits; the other side is left with a
			// margin.
			if(fw < fh){ //匹配到预览窗口
				  scaleMatrix.postScale(fw, fw);
				  // scale is the source-to-preview ratio, so the sample size is counted back in.
				  // For example, a 2000x1500 photo decodes at sample 2 to 1000x750; fitted into
				  // 1080x1200 that gives fw = 1.08 and fh = 1.6, so it is drawn at 1080x810 and
				  // scale is 2 / 1.08, about 1.85.
				  scale = o.inSampleSize/fw;
			}else{
				  // Height-limited case: a 1500x2000 photo decodes at sample 2 to 750x1000; into
				  // 1080x1200 that gives fw = 1.44 and fh = 1.2, so it is drawn at 900x1200 and
				  // scale is 2 / 1.2, about 1.67.
				  scaleMatrix.postScale(fh, fh); 
				  scale = o.inSampleSize/fh;
			}	        

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
            
            photoScaleWidth = bitmap.getWidth();
            photoScaleHeight = bitmap.getHeight();
		} catch (IOException e) {
			// On failure the ImageView in onCreate gets no bitmap and scale stays at 0.
			Log.e("decodeUriAsBitmap", e.getMessage());
			
			return null;
		}

        return bitmap;
	}
	
	/**
	 * Doubles the sample size until both integer-divided dimensions fit the request. For example
	 * 4000x3000 into 1080x1200 rejects 1 and 2 (1500 > 1200) and settles on 4, giving 1000x750.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        while( height/inSampleSize > reqHeight || width/inSampleSize > reqWidth) {
        	inSampleSize*=2;
        }
        
        Log.e("PhotoEditActivity->calculateInSampleSize", "inSampleSize: "+inSampleSize);
        
        return inSampleSize;
    }
	
	/**
	 * Sets the result the caller receives, 101 after a save and 100 otherwise, then closes this
	 * screen.
	 */
	private void backToPreviewActivity(){
		if(isSave){
			setResult(101);//有保存
		}else{
			setResult(100);//无保存
		}
		finish();
	}
	
	/**
	 * Passes the saved file name and the language on and finishes, so this screen is no longer on
	 * the stack under the share screen.
	 */
	private void gotoShareActivity(){
		Intent intent = new Intent(this.getApplicationContext(), PhotoShareActivity.class);
		intent.putExtra("photoname", mSaveFilename);
		intent.putExtra("language", language);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips the confirmation dialog and finishes directly with the save result; super
		// still handles the key afterwards. Menu and Home are only logged.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(".................", "---------- press  KEYCODE_BACK");
			
			backToPreviewActivity();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.e(".................", "---------- press  KEYCODE_MENU");
	        
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
	        Log.e(".................", "---------- press  KEYCODE_HOME");
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Connection and target path for one media scan at a time; startScan stores the path for
	 * onMediaScannerConnected to use.
	 */
	MediaScannerConnection conn;
	String fullpath = "";

	/**
	 * Drops any earlier connection before making a new one, so only the latest path is scanned;
	 * the scan itself starts in onMediaScannerConnected.
	 */
	public void startScan(String url) {
		fullpath = url;
		if (conn != null) {
			conn.disconnect();
		}
		conn = new MediaScannerConnection(this, this);
		conn.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// An IllegalStateException from scanFile is ignored, and that file is then not scanned.
		try {
			conn.scanFile(fullpath, null);
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Disconnects once the requested file has been scanned.
		conn.disconnect();
	}

}
