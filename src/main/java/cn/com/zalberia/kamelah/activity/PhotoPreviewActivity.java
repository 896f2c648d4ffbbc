/*
 * Shows the saved photos full screen in a swipeable pager, starting at the file named in the
 * launching intent, and offers edit, delete and share actions on the page shown. The fields
 * pictureList, filename and currentPictureIdx hold the shared state: setFileName updates them as
 * pages change, and the action handlers read them. After the editor returns, and on every resume
 * except the first, the list is reloaded and the pager is moved back to the same filename, or the
 * old index is clamped when that file is gone. A deleted file is removed from the pager and from
 * storage, and then reported to the media store.
 */
package cn.com.zalberia.kamelah.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.com.zalberia.kamelah.preview.PhotoPreviewAdapter;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.com.zalberia.kamelah.tools.common.DebugOutput;

import com.zalberia.kamelah.R;

import java.io.File;
import java.util.LinkedList;

/**
 * Implements MediaScannerConnectionClient so that startScan can pass this activity as the client;
 * onMediaScannerConnected and onScanCompleted are then called back here.
 */
public class PhotoPreviewActivity extends FragmentActivity implements
		MediaScannerConnection.MediaScannerConnectionClient {

	private Button backButton = null;
	private Button editButton = null;
	private Button deleteButton = null;
	private Button shareButton = null;

	/**
	 * Mirrors pictureList.size() and sets how many offscreen pages the pager keeps.
	 */
	private int length;
	private LinkedList<String> pictureList;
	private String filename = "";
	private TextView filenameTextView = null;
	private AlertDialog confirmDialog = null;
	/**
	 * Index of the shown page, written by setFileName; backToMainActivity returns it as the result
	 * code, and it is set to -1 when the last photo is deleted.
	 */
	private int currentPictureIdx = 0;
	/**
	 * Chooses the string set for the dialogs, 0 to 4; the value read in onCreate is replaced by
	 * the system language in onResume, which follows onCreate.
	 */
	private int language = 0;
	private AlertDialog shareConfirmDialog = null;

	/**
	 * Skips the reload on the first onResume, because onCreate has just built the list.
	 */
	private boolean isFirst = true;
	private AlertDialog textDialog = null;

	private ViewPager mPager;
	private PhotoPreviewAdapter mPagerAdapter;

	private File imagesFolder;
	/**
	 * At most one scanner connection is held; startScan replaces it and onScanCompleted clears it.
	 */
	MediaScannerConnection conn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_preview_main);

		// getExtras() is called without a null check, so the launching intent must carry extras.
		language = getIntent().getExtras().getInt("language");

		pictureList = getPictureList();
		length = pictureList.size();

		filename = getIntent().getExtras().getString("startFilename");
		// Falls back to page 0 when the start filename is absent or not in the list.
		int sId = 0;
		if (pictureList.contains(filename)) {
			sId = pictureList.indexOf(filename);
		}

		isFirst = true;
		imagesFolder = new File(Environment.getExternalStorageDirectory(),
				"Photo/KameLah");

		filenameTextView = (TextView) findViewById(R.id.filenameTextView);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new PhotoPreviewAdapter(this, pictureList, mPager, 0);
		mPager.setAdapter(mPagerAdapter);

		// Since the limit equals the list size, every page stays alive on both sides of the
		// current one.
		mPager.setOffscreenPageLimit(length);
		mPager.setPageMargin(10);
		mPager.setCurrentItem(sId);

		mPagerAdapter.loadBitmap(sId, 10);

		backButton = (Button) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// set return data
				backToMainActivity();
			}
		});

		// open the photo editor
		editButton = (Button) findViewById(R.id.editButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks free space in the Photo/KameLah folder against the threshold 20 before
				// the editor is opened; request code 100 is matched again in onActivityResult.
				if (!CommonUtils.isSDCardSpaceEnough(
						new File(Environment.getExternalStorageDirectory(),
								"Photo/KameLah"),
						20L)) {
					createLowMemoryErrorDialog();
				} else {
					Intent intent = new Intent(getApplicationContext(),
							PhotoEditActivity.class);
					intent.putExtra("photoname", filename);
					intent.putExtra("language", language);
					startActivityForResult(intent, 100);
				}
			}
		});

		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createDeleteConfirmDialog();
			}
		});

		shareButton = (Button) findViewById(R.id.preShareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createShareConfirmDialog();
			}
		});
	}

	/**
	 * Single source of the photo list for onCreate, onActivityResult and onResume; it is protected
	 * so a subclass can supply another list.
	 */
	protected LinkedList<String> getPictureList() {
		return CommonUtils.getPhotoDirFile();
	}

	/**
	 * The position is stored even when it lies past the end of the list; in that case the label is
	 * cleared and filename keeps its previous value.
	 */
	public void setFileName(int position) {
		currentPictureIdx = position;
		if (position < pictureList.size()) {
			filename = pictureList.get(position);
			filenameTextView.setText(filename);
		} else {
			// no file
			filenameTextView.setText("");
		}
	}

	public void startPhotoZoom() {
		File output = new File(imagesFolder, filename);
		Uri uri = Uri.fromFile(output);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			// check is empty
			if (data != null) {
				Intent intent = new Intent(getApplicationContext(),
						PhotoEditActivity.class);
				startActivity(intent);
			}
		} else if (requestCode == 100) {
			// Result code 100 from the editor leaves everything as it is; any other code reloads
			// the list and places the pager again.
			if (resultCode != 100) {
				pictureList = getPictureList();
				length = pictureList.size();
				// Finds the saved filename again. Example: the list was [a,b,c] with b shown and
				// becomes [a,b,c,d], so id is 1 and the pager stays on b.
				int id = pictureList.indexOf(filename);
				Log.e("PhotoPreviewActivity", "need to update id: " + filename);
				if (id != -1) {
					// find it
					mPagerAdapter.updateCurrentPhoto(id, pictureList);
					currentPictureIdx = id;
					mPager.setCurrentItem(id);
				} else {
					// not found , remove original
					if (currentPictureIdx < pictureList.size()) {
						mPagerAdapter.updateCurrentPhoto(currentPictureIdx,
								pictureList);
					} else {
						// Clamps to the last page. Example: index 2 with a list of size 2 becomes
						// 1; an empty list gives -1.
						currentPictureIdx = pictureList.size() - 1;
						mPagerAdapter.updateCurrentPhoto(currentPictureIdx,
								pictureList);
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void createDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = "";
		String ok = "";
		String cancel = "";

		// Codes 0 to 4 pick the cn, tw, en, jp and de strings; any other value leaves the title
		// and both buttons empty.
		switch (language) {
		case 0:
			title = getResources().getString(R.string.word_confirm_delete_cn);
			ok = getResources().getString(R.string.word_yes_cn);
			cancel = getResources().getString(R.string.word_no_cn);
			break;
		case 1:
			title = getResources().getString(R.string.word_confirm_delete_tw);
			ok = getResources().getString(R.string.word_yes_tw);
			cancel = getResources().getString(R.string.word_no_tw);
			break;
		case 2:
			title = getResources().getString(R.string.word_confirm_delete_en);
			ok = getResources().getString(R.string.word_yes_en);
			cancel = getResources().getString(R.string.word_no_en);
			break;
		case 3:
			title = getResources().getString(R.string.word_confirm_delete_jp);
			ok = getResources().getString(R.string.word_yes_jp);
			cancel = getResources().getString(R.string.word_no_jp);
			break;
		case 4:
			title = getResources().getString(R.string.word_confirm_delete_de);
			ok = getResources().getString(R.string.word_yes_de);
			cancel = getResources().getString(R.string.word_no_de);
			break;
		default:
			break;
		}

		builder.setTitle(title);

		builder.setPositiveButton(ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {
							// The dialog is closed before the deletion starts, so an exception
							// later on still leaves it dismissed.
							closeDeleteConfirmDialog();
							// The adapter drops the page at the current index and returns its
							// name, which is resolved against imagesFolder to find the file on
							// storage.
							String fname = mPagerAdapter
									.deleteCurrentFile(currentPictureIdx);
							File f = new File(imagesFolder, fname);
							String path = f.getAbsolutePath();

							DebugOutput.getInstance().output(
									"ready to delete file, filename: " + fname);
							if (f.exists()) {
								DebugOutput.getInstance().output(
										"file is exist!, filename: " + fname);
								if (f.delete()) {
									DebugOutput.getInstance().output(
											"file delete success! SDK_INT: "
													+ Build.VERSION.SDK_INT);
									// Below API 18 the media store is told through an
									// ACTION_MEDIA_MOUNTED broadcast with a file URI; from API 18
									// on, a MediaScannerConnection scans the path.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
										sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_MOUNTED,
												Uri.parse("file://" + path)));
									} else {
										startScan(path);
									}
								} else {
									DebugOutput.getInstance().output(
											"file delete unsuccess!");
								}
							}

							// Checks a second time only to log whether the file is still there.
							if (f.exists()) {
								DebugOutput.getInstance().output(
										"[RETEST ]file is exist!, filename: "
												+ fname);
							} else {
								DebugOutput.getInstance().output(
										"[RETEST ]file is unexist!, filename: "
												+ fname);
							}

							// With no pages left, the result code becomes -1 and the activity
							// closes.
							if (mPagerAdapter.getCount() <= 0) {
								// no photo left, exit
								currentPictureIdx = -1;
								backToMainActivity();
							}

						} catch (Exception e) {
							// error
							DebugOutput.getInstance().output(
									"error",
									"ERRORs: "
											+ CommonUtils
													.getExceptionString(e));
						}
					}

				});

		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						closeDeleteConfirmDialog();
					}
				});
		confirmDialog = builder.create();
		confirmDialog.show();
	}

	/**
	 * Because of the null check, a second call does nothing.
	 */
	protected void closeDeleteConfirmDialog() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();

			confirmDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Reads the system language again on each resume, so the dialogs follow a language change
		// made while the activity was away.
		language = CommonUtils.getSystemLanguage(getApplicationContext());
		if (isFirst) {
			isFirst = false;
		} else {
			// update file content
			// refresh file array
			LinkedList<String> pList = getPictureList();
			if (pList != null && pList.size() > 0) {
				// Only a change in count triggers the reload; a list with the same size but other
				// names is not applied.
				if (pList.size() != pictureList.size()) {
					// 计算更改过后，所在的位置
					pictureList.removeAll(pictureList);
					pictureList.addAll(pList);
					length = pictureList.size();

					int id = pictureList.indexOf(filename);
					if (id != -1) {
						// find it
						mPagerAdapter.updateCurrentPhoto(id, pictureList);
						currentPictureIdx = id;
						mPager.setCurrentItem(id);
					} else {
						// not found , remove original
						if (currentPictureIdx < pictureList.size()) {
							mPagerAdapter.updateCurrentPhoto(currentPictureIdx,
									pictureList);
						} else {
							currentPictureIdx = pictureList.size() - 1;
							mPagerAdapter.updateCurrentPhoto(currentPictureIdx,
									pictureList);
						}
					}
				}
			} else {
				// A null or empty list closes the activity without calling setResult.
				finish();
			}
		}

		super.onResume();
	}

	/**
	 * The caller receives the page index as the result code, for example 3 for the fourth photo or
	 * -1 after the last one is deleted.
	 */
	private void backToMainActivity() {
		setResult(currentPictureIdx);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sets the result before super.onKeyDown runs; the menu and home keys are
		// only logged.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(".................", "---------- press  KEYCODE_BACK");
			backToMainActivity();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.e(".................", "---------- press  KEYCODE_MENU");
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.e(".................", "---------- press  KEYCODE_HOME");
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void createShareConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = "";
		String ok = "";
		String cancel = "";

		// Same language mapping as the delete dialog; an unknown code gives empty texts.
		switch (language) {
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
		default:
			break;
		}

		builder.setTitle(title);

		builder.setPositiveButton(ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						closeShareConfirmDialog();
						// The dialog is dismissed first, and then the share screen replaces this
						// one.
						gotoShareActivity();
					}

				});

		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						closeShareConfirmDialog();
					}
				});
		shareConfirmDialog = builder.create();
		shareConfirmDialog.show();
	}

	protected void closeShareConfirmDialog() {
		if (shareConfirmDialog != null) {
			shareConfirmDialog.dismiss();

			shareConfirmDialog = null;
		}
	}

	/**
	 * Passes the current filename and language; this activity finishes without setting a result.
	 */
	private void gotoShareActivity() {
		Intent intent = new Intent(getApplicationContext(),
				PhotoShareActivity.class);
		intent.putExtra("photoname", filename);
		intent.putExtra("language", language);
		startActivity(intent);

		// finish self
		finish();
	}

	/**
	 * Holds the path between startScan and the asynchronous onMediaScannerConnected callback.
	 */
	String fullpath = "";

	public void startScan(String url) {
		fullpath = url;
		// An earlier connection that is still open is disconnected, and its path is overwritten by
		// the new one.
		if (conn != null) {
			conn.disconnect();
		}

		DebugOutput.getInstance().output("onScanCompleted",
				"ready connect!!!!");
		// connect() returns right away; the scan itself starts in onMediaScannerConnected.
		conn = new MediaScannerConnection(this, this);
		conn.connect();
		DebugOutput.getInstance().output("onScanCompleted",
				"connect success!!!!");
	}

	@Override
	public void onMediaScannerConnected() {
		try {
			// Scans only while connected; an IllegalStateException from the connection is caught
			// and logged.
			if (conn.isConnected()) {
				DebugOutput.getInstance().output("onMediaScannerConnected",
						"fullpath: " + fullpath);
				conn.scanFile(fullpath, "image/*");
				DebugOutput.getInstance().output("onMediaScannerConnected",
						"success!!!!");
			}
		} catch (IllegalStateException e) {
			DebugOutput.getInstance().output("onMediaScannerConnected",
					"ERROR: " + CommonUtils.getExceptionString(e));
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		DebugOutput.getInstance().output("Scanned " + path + ":");
		DebugOutput.getInstance().output("-> uri=" + uri);
		DebugOutput.getInstance().output("onScanCompleted",
				"ready disconnect!!!!");
		// Disconnects once the scan is done and clears conn, so the next startScan has nothing to
		// disconnect.
		conn.disconnect();
		conn = null;
		DebugOutput.getInstance().output("onScanCompleted",
				"disconnect success!!!!");
	}

	protected void createLowMemoryErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String sOk = "";
		String sStr = "";

		// Same language codes as the other dialogs; with any other value the message and button
		// are empty.
		switch (language) {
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
		default:
			break;
		}

		builder.setMessage(sStr);

		builder.setNegativeButton(sOk,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeLowMemoryErrorDialog();
					}
				});

		textDialog = builder.create();
		// A touch outside does not dismiss the dialog; the close button runs
		// closeLowMemoryErrorDialog.
		textDialog.setCanceledOnTouchOutside(false);
		textDialog.show();
	}

	protected void closeLowMemoryErrorDialog() {
		if (textDialog != null) {
			textDialog.dismiss();
			textDialog = null;
		}
	}
}
