/*
 * Shows saved photos from CommonUtils.getPhotoDirFile in a grid, and the adapter doubles as the
 * grid's scroll listener. gotoPreviewActivity opens PhotoPreviewActivity for request 100. On
 * return, RESULT_OK finishes this screen, and any other code is kept as the grid position to
 * restore. Each later resume rebuilds the adapter from a fresh listing and closes the screen once
 * no photos remain.
 */
package cn.com.zalberia.kamelah.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.GridView;

import cn.com.zalberia.kamelah.preview.PhotoWallAdapter;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;

import com.zalberia.kamelah.R;

import java.util.LinkedList;

/**
 * 照片墙：以网格展示已保存的照片
 */

public class PhotoWallActivity extends Activity {
	/**
	 * 用于展示照片墙的GridView
	 */
	private GridView mPhotoWall;
	/**
	 * GridView的适配器
	 */
	private PhotoWallAdapter adapter;

	// 语言版本
	private int language;

	/**
	 * Set in onCreate so that the first onResume skips rebuilding the adapter onCreate just made.
	 */
	private boolean isFirstCreate=false;

	/**
	 * Grid position that onResume restores with setSelection.
	 */
	private int iTouchId = 0;
	
	private int screenWidth ;
	private LinkedList<String> pictureList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow()
				.setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
						LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		isFirstCreate=true;
		setContentView(R.layout.gallery_main);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		this.screenWidth = dm.widthPixels;

		// 取出语言版本
		language = this.getIntent().getExtras().getInt("language");

		mPhotoWall = (GridView) findViewById(R.id.photo_wall);
		pictureList = getPictureList();
		adapter = new PhotoWallAdapter(this, 0, pictureList.toArray(new String[pictureList
				.size()]), mPhotoWall,pictureList,screenWidth);
		mPhotoWall.setAdapter(adapter);
		mPhotoWall.setOnScrollListener(adapter);

		Button cancelButton = (Button) findViewById(R.id.wallbackbutton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				PhotoWallActivity.this.finish();
			}
		});

	}
	@Override
	protected void onDestroy(){
		if(this.adapter!= null){
    		// Pending adapter tasks are cancelled before the activity is torn down.
    		adapter.cancelAllTasks();
    	}
		super.onDestroy();
	}

	protected LinkedList<String> getPictureList() {
		return CommonUtils.getPhotoDirFile();
	}

	protected void onResume() {

		if (!isFirstCreate) {
			if (adapter != null) {
				adapter = null;
			}

			pictureList= getPictureList();
			// If every photo has been removed, there is nothing to show, so the screen closes.
			if (pictureList!=null&&pictureList.size()>0) {
				adapter = new PhotoWallAdapter(this, 0, pictureList.toArray(new String[pictureList
						.size()]), mPhotoWall,pictureList,this.screenWidth);
				this.mPhotoWall.setAdapter(adapter);
				this.mPhotoWall.requestFocus();
				this.mPhotoWall.setSelection(iTouchId);
				adapter.notifyDataSetChanged();
				mPhotoWall.setOnScrollListener(adapter);
			} else {
				this.finish();
			}
		} else {
			isFirstCreate=false;
		}

		super.onResume();
	}


	public void gotoPreviewActivity(String str,int id) {
		// Stops the adapter's pending work before the preview screen takes over.
		adapter.cancelAllTasks();
		this.iTouchId = id;

		Intent intent = new Intent(this.getApplicationContext(),
				PhotoPreviewActivity.class);
		intent.putExtra("language", this.language);
		intent.putExtra("startFilename", str);
		startActivityForResult(intent, 100);
	}
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){

        if(requestCode == 100){  
            if(resultCode ==Activity.RESULT_OK){
            	this.finish();
            }else{
            	// Any result other than RESULT_OK is stored as a grid position; a preview
            	// returning 5 makes the next onResume select item 5, and a cancel (0) selects the
            	// first.
            	iTouchId = resultCode;
            }
       }
       super.onActivityResult(requestCode, resultCode, data);
   }
}
