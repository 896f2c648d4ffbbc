/*
 * Lets the user tick which photos of a just-taken set to keep, paging through them full screen.
 * The set arrives as one comma-separated path string. The adapter's setPrimaryItem tracks the page
 * shown and syncs the check box from selectFile, and the check box listener adds or removes the
 * current path. OK is enabled only while something is ticked. Back clears the selection and
 * deletes every listed file. Save deletes the unticked files, hands the kept paths to a media
 * scanner connection, and both paths finish the activity from a worker thread.
 */
package cn.com.zalberia.kamelah.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.zalberia.kamelah.tools.common.CommonUtils;

import com.zalberia.kamelah.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectActivity extends Activity implements MediaScannerConnection.MediaScannerConnectionClient{
	
	private ImageButton prevImgBtn, nextImgBtn;
	private ViewPager viewPager;
	private CheckBox midCheckBox;
	/**
	 * length is the count of non-empty paths and doubles as the page count; currentPosition is the
	 * page index last reported by setPrimaryItem and is read by the check box listener.
	 */
	private int length = 0, currentPosition;
	/**
	 * fileList holds every path in pager order; selectFile is the ticked subset, kept free of
	 * duplicates by the contains checks before add.
	 */
	private List<String> fileList, selectFile;
	private Button backButton, okButton;
	private File imagesFolder;
	private String filenameStr;
	/**
	 * Index 0 to 4 picks the dialog strings; any other value leaves titles and buttons as empty
	 * strings because the switches have no default.
	 */
	private int language;
	
	/**
	 * Shared by the back and save dialogs, so only one confirmation is held at a time.
	 */
	private AlertDialog confirmDialog = null;
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_selected);
		
		imagesFolder = new File(Environment.getExternalStorageDirectory(), "Photo/KameLah");
		
		// Empty pieces are dropped, so ",a,,b" splits to "", "a", "", "b" and fileList ends up as
		// a, b.
		filenameStr = getIntent().getExtras().getString("filenameStr");
		language = getIntent().getExtras().getInt("language");
		
		String fileSplit[] = filenameStr.split(",");
		selectFile = new ArrayList<String>();
		fileList = new ArrayList<String>();
		for(String item : fileSplit) {
			if(!item.equals("")) {
				fileList.add(item);
			}
		}
		
		length = fileList.size();
		Log.e("...........", "fileList size: " + length);
		currentPosition = 0;

		prevImgBtn = (ImageButton) findViewById(R.id.prevImageButton);
		nextImgBtn = (ImageButton) findViewById(R.id.nextImageButton);
		viewPager = (ViewPager) findViewById(R.id.previewVPager);

		viewPager.setAdapter(new MyPagerAdapter());
		// A limit equal to the page count lets the pager keep every page instantiated, so each
		// photo is decoded once rather than on every swipe.
		viewPager.setOffscreenPageLimit(length);
		viewPager.setPageMargin(10);
		
		MyOnPageChangeListener myOnPageChangeListener = new MyOnPageChangeListener();
		viewPager.setOnPageChangeListener(myOnPageChangeListener);
		
		backButton = (Button) findViewById(R.id.cacelButton);
		backButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				createBackConfirmDialog();
			}
		});
		
		okButton = (Button) findViewById(R.id.ps_okButton);
		// OK stays disabled until the first tick, so saving with an empty selection cannot be
		// confirmed.
		okButton.setEnabled(false);
		okButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				createSaveConfirmDialog();			
			}
		});
		
		midCheckBox = (CheckBox) findViewById(R.id.platformImage);
		midCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// setPrimaryItem calls setChecked, which also fires this listener; the contains
				// checks make such calls leave the list unchanged.
				if(fileList!=null && fileList.size()>0) {
					if(isChecked) {
						if(!selectFile.contains(fileList.get(currentPosition))) {
							selectFile.add(fileList.get(currentPosition));
							okButton.setEnabled(true);
						}
					}else {
						if(selectFile.contains(fileList.get(currentPosition))) {
							selectFile.remove(fileList.get(currentPosition));
							// Once the last tick is removed, OK is disabled again.
							if(selectFile.size()<=0){
								okButton.setEnabled(false);
							}
						}
						
					}
				}
				
			}
			
		});
	}
	
	protected void createBackConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = "";
		String ok = "";
		String cancel = "";
		
		switch(this.language){
			case 0:	// chinese - simple
				title = getResources().getString(R.string.word_confirm_back_cn);
				ok = getResources().getString(R.string.word_yes_cn);
				cancel = getResources().getString(R.string.word_no_cn);
				break;
			
			case 1:	// chinese - traditional
				title = getResources().getString(R.string.word_confirm_back_tw);
				ok = getResources().getString(R.string.word_yes_tw);
				cancel = getResources().getString(R.string.word_no_tw);
				break;
				
			case 2:	// english
				title = getResources().getString(R.string.word_confirm_back_en);
				ok = getResources().getString(R.string.word_yes_en);
				cancel = getResources().getString(R.string.word_no_en);
				break;
			
			case 3:	// japanese
				title = getResources().getString(R.string.word_confirm_back_jp);
				ok = getResources().getString(R.string.word_yes_jp);
				cancel = getResources().getString(R.string.word_no_jp);
				break;
				
			case 4: // german
				title = getResources().getString(R.string.word_confirm_back_de);
				ok = getResources().getString(R.string.word_yes_de);
				cancel = getResources().getString(R.string.word_no_de);
				break;
		}
		builder.setTitle(title);

		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeBackConfirmDialog();
				
				// Deletion runs off the UI thread; the finally block closes any progress dialog
				// and finishes even if deleting throws.
				new Thread() {

					public void run() {
						
						try {
							// nothing is kept: delete every photo of this set
							selectFile.clear();
							// With the selection just cleared, every path in fileList counts as
							// unselected and is deleted; false skips the media scan.
							deleteUnselectedFile(false);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							closeProcessBar();
							finish();
						}
					}
				}.start();
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeBackConfirmDialog();
			}
		});

		confirmDialog = builder.create();
		confirmDialog.show();

	}
	
	/**
	 * Nulling the field makes a second call a no-op.
	 */
	protected void closeBackConfirmDialog() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}
	
	/**
	 * Only the save path shows this dialog; closeProcessBar dismisses it from the worker's finally
	 * block.
	 */
	protected void createProcessBar() {
		progressDialog = new ProgressDialog(this);

		String title = "";
		String content = "";
		
		switch(this.language){
			case 0:	// chinese - simple
				title = getResources().getString(R.string.word_save_now_cn);
				content = getResources().getString(R.string.word_please_wait_cn);
				break;
			
			case 1:	// chinese - traditional
				title = getResources().getString(R.string.word_save_now_tw);
				content = getResources().getString(R.string.word_please_wait_tw);
				break;
			case 2:	// english
				title = getResources().getString(R.string.word_save_now_en);
				content = getResources().getString(R.string.word_please_wait_en);
				break;
			
			case 3:	// japanese
				title = getResources().getString(R.string.word_save_now_jp);
				content = getResources().getString(R.string.word_please_wait_jp);
				break;
				
			case 4: // german
				title = getResources().getString(R.string.word_save_now_de);
				content = getResources().getString(R.string.word_please_wait_de);
				break;
		}
		progressDialog.setTitle(title);

		progressDialog.setMessage(content);

		progressDialog.show();
	}
	
	protected void closeProcessBar() {
		if (progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	// delete unselected photos from storage, optionally rescan the kept ones
	protected void deleteUnselectedFile(boolean isScan) {
		Log.e("deleteUnselectedFile", "unselected size: " + selectFile.size());
		// Each path not ticked is deleted if it still exists; missing files are skipped without
		// error.
		for (String item : fileList) {
			if(!selectFile.contains(item)) {
				File file = new File(item);
				if (file.exists()) {
					Log.e("deleteUnselectedFile","delete: " +  item);
					file.delete();
				}
			}
		}
		
		if(isScan) {
			// The scanner is given the selection list itself, and it reads that list later when
			// the connection comes up.
			startScan(selectFile);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		// Both path lists are emptied and dropped when the activity goes away.
		if(fileList != null) {
			fileList.clear();
			fileList = null;
		}
		if(selectFile != null) {
			selectFile.clear();
			selectFile = null;
		}
	}
	
	/**
	 * Decodes in two passes: first only the bounds, to choose a power-of-two sample size, then the
	 * sampled pixels, which are rotated by the EXIF angle. Returns null if either stream fails
	 * with an IOException.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		// Decode image size
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			int scale = 1;
			// Doubles the scale while both halved sides stay at least 400. For 3000x2000: scale 1
			// gives 1500 and 1000, so 2; then 750 and 500, so 4; then 375 is below 400, so it
			// stops at 4, about 750x500.
			while (options.outWidth / scale / 2 >= 400
					&& options.outHeight / scale / 2 >= 400) {
				scale *= 2;
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			fis = new FileInputStream(f);
			Bitmap temp = BitmapFactory.decodeStream(fis, null, options2);
			fis.close();

			Matrix matrix = new Matrix();
			// Pixels are stored unrotated, so EXIF orientation is applied here to show the photo
			// upright.
			int degree = PhotoSelectActivity.this.readPictureDegree(f.getPath());
			matrix.setRotate(degree);

			// Builds a filtered, rotated copy of the whole sampled bitmap; a 90 or 270 degree turn
			// swaps width and height.
			b = Bitmap.createBitmap(temp, 0, 0, options2.outWidth,
					options2.outHeight, matrix, true);
		} catch (IOException e) {
		}
		return b;
	}
	
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270; any other value, or a failure to read the
	 * file, gives 0.
	 */
	private int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);

			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
	/**
	 * Picks the _0 or _1 variant of each arrow: a single page gets both _0, the first page gets
	 * prev _0, the last page gets next _0, and middle pages get both _1.
	 */
	private void setPhotoSignImageButton() {

		if (length == 1) {
			prevImgBtn.setBackgroundResource(R.drawable.button_previous_pics_0);
			nextImgBtn.setBackgroundResource(R.drawable.button_next_pics_0);
		} else {
			if (currentPosition <= 0) {
				prevImgBtn
						.setBackgroundResource(R.drawable.button_previous_pics_0);
				nextImgBtn
						.setBackgroundResource(R.drawable.button_next_pics_1);
			} else {
				if (currentPosition >= (length - 1)) {
					prevImgBtn
							.setBackgroundResource(R.drawable.button_previous_pics_1);
					nextImgBtn
							.setBackgroundResource(R.drawable.button_next_pics_0);
				} else {
					prevImgBtn
							.setBackgroundResource(R.drawable.button_previous_pics_1);
					nextImgBtn
							.setBackgroundResource(R.drawable.button_next_pics_1);
				}
			}
		}

	}
	
    /**
     * Serves one page per path in fileList; page views are their own key objects, which
     * isViewFromObject relies on.
     */
    class MyPagerAdapter extends PagerAdapter {

        public int getCount() {
            return length;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        /**
         * POSITION_NONE makes the pager treat every page as changed, so it recreates them whenever
         * the data set is reported changed.
         */
        public int getItemPosition(Object object) {

            return POSITION_NONE;

        }
        /**
         * The pager calls this repeatedly for the shown page. The check box is only re-synced when
         * the position actually changes, while the arrow images are refreshed on every call.
         */
        public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
        	if (currentPosition!=position){
    			currentPosition = position ;
    			if(selectFile.contains(fileList.get(currentPosition))) {
    				midCheckBox.setChecked(true);
    			}else {
    				
    				midCheckBox.setChecked(false);
    			}
			}
    		setPhotoSignImageButton();
    	
		}
        
        /**
         * Inflates a page and decodes its photo on the calling thread; a null bitmap from
         * decodeFile leaves the image view empty.
         */
        public Object instantiateItem(ViewGroup container, int position) {
        	
            RelativeLayout itemView = (RelativeLayout)getLayoutInflater()
            		.inflate(R.layout.list_element, null);
            
            ImageView imageView = (ImageView) itemView.findViewById(R.id.previewImageView);
            imageView.setImageBitmap(decodeFile(new File(fileList.get(position))));
            
            ((ViewPager) container).addView(itemView, 0);
            return itemView;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {

            ((ViewPager) container).removeAllViews();
        }
    }
    
    /**
     * Only scroll state changes are acted on; selection is handled by the adapter's setPrimaryItem
     * instead.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageSelected(int position) {

        }

		/**
		 * The box is disabled while dragging so a tick cannot land mid-swipe, and it is enabled
		 * again once the pager is idle.
		 */
		public void onPageScrollStateChanged(int state) {
			if(state == ViewPager.SCROLL_STATE_SETTLING){
				// settling: leave the check box as it is
			}else if(state == ViewPager.SCROLL_STATE_DRAGGING){
				midCheckBox.setEnabled(false);
			}
			else if(state == ViewPager.SCROLL_STATE_IDLE){
				midCheckBox.setEnabled(true);
			}
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {


			
		}
	}
	
	/**
	 * Builds the save dialog the same way as the back dialog, but takes its title from the
	 * confirm-save strings.
	 */
	protected void createSaveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = "";
		String ok = "";
		String cancel = "";
		
		switch(this.language){
			case 0:	// chinese - simple
				title = getResources().getString(R.string.word_confirm_save_cn);
				ok = getResources().getString(R.string.word_yes_cn);
				cancel = getResources().getString(R.string.word_no_cn);
				break;
			
			case 1:	// chinese - traditional
				title = getResources().getString(R.string.word_confirm_save_tw);
				ok = getResources().getString(R.string.word_yes_tw);
				cancel = getResources().getString(R.string.word_no_tw);
				break;
			case 2:	// english
				title = getResources().getString(R.string.word_confirm_save_en);
				ok = getResources().getString(R.string.word_yes_en);
				cancel = getResources().getString(R.string.word_no_en);
				break;
			
			case 3:	// japanese
				title = getResources().getString(R.string.word_confirm_save_jp);
				ok = getResources().getString(R.string.word_yes_jp);
				cancel = getResources().getString(R.string.word_no_jp);
				break;
				
			case 4: // german
				title = getResources().getString(R.string.word_confirm_save_de);
				ok = getResources().getString(R.string.word_yes_de);
				cancel = getResources().getString(R.string.word_no_de);
				break;
		}
		builder.setTitle(title);

		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses the shared confirmDialog; it has the same effect as
				// closeSaveConfirmDialog.
				closeBackConfirmDialog();
				// The progress dialog is shown before the worker starts, so it is up while files
				// are deleted.
				createProcessBar();
				new Thread() {

					public void run() {
						
						try {
							// keep the selected photos and delete the rest
							deleteUnselectedFile(true);
							// Keeps the progress dialog up for three seconds after the scan is
							// requested; the scan itself carries on through the connection
							// callbacks.
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							closeProcessBar();
							finish();
						}
					}
				}.start();
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeSaveConfirmDialog();
			}
		});

		confirmDialog = builder.create();
		confirmDialog.show();

	}
	
	protected void closeSaveConfirmDialog() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		// Re-reads the language from the system on every resume, replacing the value read from the
		// intent in onCreate.
		this.language = CommonUtils.getSystemLanguage(PhotoSelectActivity.this.getApplicationContext());
		super.onResume();
	}
	
	/**
	 * One connection at a time: startScan disconnects any earlier connection before opening a new
	 * one.
	 */
	MediaScannerConnection conn;
	List<String> fullpath;
	// Scans asked for on the current connection that have not completed yet.
	int scansLeft;
	/**
	 * Only stores the paths and connects; the scan requests are sent from onMediaScannerConnected
	 * once the service is bound.
	 */
	public void startScan(List<String> url) {
		this.fullpath = url;
		 if(conn!=null){
	        	conn.disconnect();
	        }
        conn = new MediaScannerConnection(this, this);
        conn.connect();
	}
	@Override
	public void onMediaScannerConnected() {
		try{
			// scansLeft is set before any request goes out, so each completion callback counts
			// down from the full total.
			if(fullpath!= null && fullpath.size()>0){
				scansLeft = fullpath.size();
				for(String path : fullpath){
					 conn.scanFile(path, null);
				}
			}
		}catch(IllegalStateException e){
			
		}
	}
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// The connection is closed once the last kept photo is scanned.
		if(--scansLeft <= 0){
			conn.disconnect();
		}
	}
}
