/*
 * Lets the user send one photo from the Photo/KameLah folder on external storage, plus typed text,
 * to the social platforms ticked in a row of check boxes, saving the ticked set to settings on
 * every change. The share button opens a confirm dialog; on yes, a background thread walks
 * sharePlatformList in order, calling showShare for each and polling until isNext turns true,
 * which updateShareDialog, the cancel button, key presses or onDestroy set. The thread and the
 * result reporter reach the views only through handler: what 1 shows a platform's result, 2 marks
 * it running, 3 ends the run and 4 leaves the screen. Every label is picked by the language code,
 * with cases 0 to 4 and empty text otherwise.
 */
package cn.com.zalberia.kamelah.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.zalberia.kamelah.db.SettingTableService;
import cn.com.zalberia.kamelah.db.SettingVO;
import cn.com.zalberia.kamelah.tools.common.CommonUtils;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.flickr.Flickr;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tumblr.Tumblr;
import cn.sharesdk.twitter.Twitter;

import com.zalberia.kamelah.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the check-box listener so one onCheckedChanged serves all five platform boxes,
 * telling them apart by view id.
 */
public class PhotoShareActivity extends Activity implements Handler.Callback,
		CompoundButton.OnCheckedChangeListener {

	private Button shareButton = null;

	private Button backButton = null;

	private EditText shareText = null;

	private CheckBox facebookCb = null;

	private CheckBox twitterCb = null;

	private CheckBox tumblrCb = null;

	private CheckBox flickrCb = null;

	private CheckBox weiboCb = null;

	private Button shareCancelButton = null;

	/**
	 * Holds whichever alert is open, either the error dialog or the share confirm dialog; both
	 * close methods dismiss and null this same field.
	 */
	private AlertDialog dialog = null;

	private ProgressDialog progressDialog = null;

	private int screenWidth;

	private int screenHeight;

	/**
	 * The mask layer that is made visible to cover the screen while the per-platform progress rows
	 * are shown.
	 */
	private RelativeLayout shareRelativeLayoutMask = null;

	/**
	 * Container for the progress rows; the handler looks up each row's text and bar inside it by
	 * tag.
	 */
	private LinearLayout shareRelativeLayout = null;

	/**
	 * While true the worker thread keeps moving to the next platform; clearing it ends the loop
	 * once the current platform is released.
	 */
	private boolean isRun = false;

	/**
	 * Released-for-next flag that the worker polls every 100 ms after starting a platform's share;
	 * it is reset to false at the start of each platform.
	 */
	private boolean isNext = false;

	/**
	 * Position in sharePlatformList of the platform being shared; reset to 0 before each run.
	 */
	private int index = 0;

	/**
	 * Tag of the platform named by the last handled message, or null for messages 3 and 4.
	 */
	private String tagString = "";

	private String mFilename = "";

	/**
	 * Set by the worker only after the last platform's wait ends; it decides whether leaving is
	 * allowed and whether what 3 keeps the rows.
	 */
	private boolean shareFinished = false;

	/**
	 * Starts as the intent's value, but onResume replaces it with the system language, so labels
	 * built after the first resume follow that.
	 */
	private int language;

	/**
	 * Ordered, duplicate-free names of the ticked platforms; the worker shares in this order.
	 */
	private List<String> sharePlatformList;

	private SettingTableService stService = null;

	private SettingVO settingVO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.photo_share_main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取分辨率
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		sharePlatformList = new ArrayList<String>();
		// The photo name is resolved inside the Photo/KameLah folder by both getFileDrawable and
		// showShare.
		mFilename = getIntent().getExtras().getString("photoname");
		language = getIntent().getExtras().getInt("language");
		stService = new SettingTableService(this);
		settingVO = stService.getSettingVO();
		Log.e("", ">>> vo: " + settingVO.toString());

		// initial share sdk
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");

		shareRelativeLayoutMask = (RelativeLayout) findViewById(R.id.shareLayout);
		shareRelativeLayout = (LinearLayout) findViewById(R.id.shareLayout_mid);

		// share photo to sns
		shareButton = (Button) findViewById(R.id.preShareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Sharing needs at least one ticked platform; otherwise an error dialog explains
				// that.
				if (sharePlatformList.size() > 0) {
					createShareConfirmDialog();
				} else {
					String title = "";
					String cancel = "";
					switch (language) {
					case 0:
						title = getResources().getString(
								R.string.err_platform_cn);
						cancel = getResources().getString(R.string.btn_back_cn);
						break;
					case 1:
						title = getResources().getString(
								R.string.err_platform_tw);
						cancel = getResources().getString(R.string.btn_back_tw);
						break;
					case 2:
						title = getResources().getString(
								R.string.err_platform_en);
						cancel = getResources().getString(R.string.btn_back_en);
						break;
					case 3:
						title = getResources().getString(
								R.string.err_platform_jp);
						cancel = getResources().getString(R.string.btn_back_jp);
						break;
					case 4:
						title = getResources().getString(
								R.string.err_platform_de);
						cancel = getResources().getString(R.string.btn_back_de);
						break;
					default:
						break;
					}
					// For a language code outside 0 to 4 the dialog title and button text stay
					// empty.
					createErrorDialog(title, cancel);
				}
			}
		});

		// add back button
		backButton = (Button) findViewById(R.id.backToPreview);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 4;
				// Leaving goes through the handler's what 4 case, the same path judgeFinished
				// uses.
				handler.sendMessage(msg);
			}
		});

		// add photo to text box
		shareText = (EditText) findViewById(R.id.shareText);
		Drawable drawable = getFileDrawable(mFilename);
		if (drawable != null) {
			// The thumbnail takes a fifth of the screen width and keeps the photo's aspect ratio;
			// for a 1080 px wide screen and a 400 by 300 drawable, w is 216 and h is 300 * 216 /
			// 400 = 162. Multiplying before dividing keeps integer precision.
			int w = screenWidth / 5;
			int h = drawable.getIntrinsicHeight() * w
					/ drawable.getIntrinsicWidth();
			drawable.setBounds(0, 0, screenWidth / 5, h);
			shareText.setCompoundDrawables(drawable, null, null, null);
			shareText.setCompoundDrawablePadding(50);
		} else {
			// A missing or unreadable photo closes the screen; finish only schedules that, so the
			// rest of onCreate still runs.
			this.finish();
		}

		// define platform button
		facebookCb = (CheckBox) findViewById(R.id.facebookBtn);
		twitterCb = (CheckBox) findViewById(R.id.twitterBtn);
		tumblrCb = (CheckBox) findViewById(R.id.tumblrBtn);
		flickrCb = (CheckBox) findViewById(R.id.platformImage);
		weiboCb = (CheckBox) findViewById(R.id.weiboBtn);

		// Substring test against the saved text, which addPlatform writes in the list's toString
		// form such as "[A, B]". The tests run Facebook, Twitter, Tumblr, Flickr, Weibo, which
		// sets the starting share order.
		if (settingVO.getSharePlatform().indexOf(Facebook.NAME) != -1) {
			facebookCb.setChecked(true);
			sharePlatformList.add(Facebook.NAME);
		}
		if (settingVO.getSharePlatform().indexOf(Twitter.NAME) != -1) {
			twitterCb.setChecked(true);
			sharePlatformList.add(Twitter.NAME);
		}
		if (settingVO.getSharePlatform().indexOf(Tumblr.NAME) != -1) {
			tumblrCb.setChecked(true);
			sharePlatformList.add(Tumblr.NAME);
		}
		if (settingVO.getSharePlatform().indexOf(Flickr.NAME) != -1) {
			flickrCb.setChecked(true);
			sharePlatformList.add(Flickr.NAME);
		}
		if (settingVO.getSharePlatform().indexOf(SinaWeibo.NAME) != -1) {
			weiboCb.setChecked(true);
			sharePlatformList.add(SinaWeibo.NAME);
		}
		// Listeners are attached only after the saved choices are applied, so those setChecked
		// calls do not run addPlatform and write the settings back.
		facebookCb.setOnCheckedChangeListener(this);
		twitterCb.setOnCheckedChangeListener(this);
		tumblrCb.setOnCheckedChangeListener(this);
		flickrCb.setOnCheckedChangeListener(this);
		weiboCb.setOnCheckedChangeListener(this);

		// share dialog cancel button
		shareCancelButton = (Button) findViewById(R.id.shareCancelButton);
		// The cancel text is fixed here with the intent's language and is not rebuilt after
		// onResume changes the code.
		String sWord = "";
		switch (language) {
		case 0:
			sWord = getResources().getString(R.string.btn_word_cancel_cn);
			break;
		case 1:
			sWord = getResources().getString(R.string.btn_word_cancel_tw);
			break;
		case 2:
			sWord = getResources().getString(R.string.btn_word_cancel_en);
			break;
		case 3:
			sWord = getResources().getString(R.string.btn_word_cancel_jp);
			break;
		case 4:
			sWord = getResources().getString(R.string.btn_word_cancel_de);
			break;
		default:
			break;
		}
		shareCancelButton.setText(sWord);
		shareCancelButton.setTextColor(Color.WHITE);
		shareCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing isRun ends the worker loop and setting isNext frees its current wait;
				// the screen is left only if every platform has already finished.
				isRun = false;
				isNext = true;
				judgeFinished();
			}
		});
	}

	/**
	 * @param silent
	 *            是否隐藏最初的编辑界面
	 * @param platform
	 *            如果此参数不为空，直接将消息发到相应的平台
	 */
	private void showShare(boolean silent, String platform,
			boolean captureView) {
		// Runs on the worker thread started in createShareConfirmDialog, once per platform, with
		// silent true so the edit screen is skipped.
		OnekeyShare oks = new OnekeyShare();

		oks.setText(shareText.getText().toString());
		oks.setSilent(silent);

		File imagesFolder = new File(Environment.getExternalStorageDirectory(),
				"Photo/KameLah");
		File cache = new File(imagesFolder, mFilename);

		// Without the photo file the share carries only the text.
		if (cache.exists()) {
			oks.setImagePath(cache.getPath());
		}

		// A null platform leaves the platform unset on the share request.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();

		// 分享结果通过OneKeyShareCallback回调
		oks.disableSSOWhenAuthorize();
		// The callback is given the platform so the result can be tied to that platform's row.
		oks.setCallback(new OneKeyShareCallback(this, platform));

		// Shown with the application context, not the activity.
		oks.show(getApplicationContext());
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	protected void onDestroy() {
		// The share worker ends with the screen.
		isRun = false;
		// Setting isNext releases a worker still polling, so it can leave its loop after isRun is
		// cleared.
		isNext = true;

		// release share sdk
		ShareSDK.stopSDK(this);

		// The platform list is cleared and dropped here, after the worker has been told to stop.
		sharePlatformList.clear();
		sharePlatformList = null;

		super.onDestroy();
	}

	private void addPlatform(String platform) {
		// A platform already in the list is not added twice, keeping the share order unchanged.
		if (!sharePlatformList.contains(platform)) {
			sharePlatformList.add(platform);
		}
		Log.e("", "addPlatform: " + sharePlatformList.toString());
		// Every toggle saves the whole list at once, in the form onCreate later reads back with
		// indexOf.
		settingVO.setSharePlatform(sharePlatformList.toString());
		stService.updatePlatform(settingVO);
	}

	private void removePlatform(String platform) {
		// Removing a platform not in the list changes nothing, but the settings are still
		// rewritten.
		if (sharePlatformList.contains(platform)) {
			sharePlatformList.remove(platform);
		}
		Log.e("", "removePlatform: " + sharePlatformList.toString());
		settingVO.setSharePlatform(sharePlatformList.toString());
		stService.updatePlatform(settingVO);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		// The Flickr box carries the id R.id.platformImage, the same id the progress rows give
		// their icon button.
		case R.id.platformImage:
			if (isChecked) {
				addPlatform(Flickr.NAME);
			} else {
				removePlatform(Flickr.NAME);
			}
			break;
		case R.id.facebookBtn:
			if (isChecked) {
				addPlatform(Facebook.NAME);
			} else {
				removePlatform(Facebook.NAME);
			}
			break;
		case R.id.twitterBtn:
			if (isChecked) {
				addPlatform(Twitter.NAME);
			} else {
				removePlatform(Twitter.NAME);
			}
			break;
		case R.id.weiboBtn:
			if (isChecked) {
				addPlatform(SinaWeibo.NAME);
			} else {
				removePlatform(SinaWeibo.NAME);
			}
			break;
		case R.id.tumblrBtn:
			if (isChecked) {
				addPlatform(Tumblr.NAME);
			} else {
				removePlatform(Tumblr.NAME);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a one-button alert with the error text as its title and stores it in dialog so
	 * closeErrorDialog can dismiss it.
	 */
	protected void createErrorDialog(String errStr, String cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(errStr);

		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						closeErrorDialog();
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Safe to call twice: the field is nulled after the first dismiss.
	 */
	protected void closeErrorDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Shows a save-in-progress dialog with labels for the current language, kept in progressDialog
	 * for closeProcessBar.
	 */
	protected void createProcessBar() {
		progressDialog = new ProgressDialog(this);
		String title = "";
		String content = "";
		switch (language) {
		case 0:
			title = this.getResources().getString(R.string.word_save_now_cn);
			content = this.getResources().getString(
					R.string.word_please_wait_cn);
			break;
		case 1:
			title = this.getResources().getString(R.string.word_save_now_tw);
			content = this.getResources().getString(
					R.string.word_please_wait_tw);
			break;
		case 2:
			title = this.getResources().getString(R.string.word_save_now_en);
			content = this.getResources().getString(
					R.string.word_please_wait_en);
			break;
		case 3:
			title = this.getResources().getString(R.string.word_save_now_jp);
			content = this.getResources().getString(
					R.string.word_please_wait_jp);
			break;
		case 4:
			title = this.getResources().getString(R.string.word_save_now_de);
			content = this.getResources().getString(
					R.string.word_please_wait_de);
			break;
		default:
			break;
		}

		progressDialog.setTitle(title);
		progressDialog.setMessage(content);
		progressDialog.show();
	}

	@Override
	protected void onResume() {
		// Read on every resume, so a change of system language while away applies to labels built
		// afterward.
		language = CommonUtils.getSystemLanguage(getApplicationContext());
		super.onResume();
	}

	protected void closeProcessBar() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Builds the yes/no share confirm; yes starts the share run and no only closes the dialog.
	 */
	protected void createShareConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "";
		String ok = "";
		String cancel = "";
		switch (language) {
		case 0:
			title = this.getResources().getString(R.string.word_confirm_share_cn);
			ok = this.getResources().getString(R.string.word_yes_cn);
			cancel = this.getResources().getString(R.string.word_no_cn);
			break;
		case 1:
			title = this.getResources().getString(R.string.word_confirm_share_tw);
			ok = this.getResources().getString(R.string.word_yes_tw);
			cancel = this.getResources().getString(R.string.word_no_tw);
			break;
		case 2:
			title = this.getResources().getString(R.string.word_confirm_share_en);
			ok = this.getResources().getString(R.string.word_yes_en);
			cancel = this.getResources().getString(R.string.word_no_en);
			break;
		case 3:
			title = this.getResources().getString(R.string.word_confirm_share_jp);
			ok = this.getResources().getString(R.string.word_yes_jp);
			cancel = this.getResources().getString(R.string.word_no_jp);
			break;
		case 4:
			title = this.getResources().getString(R.string.word_confirm_share_de);
			ok = this.getResources().getString(R.string.word_yes_de);
			cancel = this.getResources().getString(R.string.word_no_de);
			break;
		default:
			break;
		}

		builder.setTitle(title);
		builder.setPositiveButton(ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The confirm is closed and the rows built before the worker starts, so
						// its what 2 messages find rows to update.
						closeShareConfirmDialog();

						createShareProgressDialog();

						// The flags are reset before start so the new thread sees isRun true,
						// index 0 and shareFinished false from its first check.
						isRun = true;
						isNext = false;
						index = 0;
						shareFinished = false;

						// share to each selected platform in turn
						new Thread() {
							public void run() {
								try {
									String platform = "";
									Message msg = null;
									while (isRun) {
										// Worked run with two platforms A and B: A is shared and
										// waited on; index becomes 1, below 2, so after a second B
										// is shared; index then becomes 2, shareFinished is set
										// and the loop breaks.
										platform = sharePlatformList.get(index);
										isNext = false;
										if (shareRelativeLayout != null) {
											// The platform travels with the message, so a
											// result reported before the handler runs it is not
											// lost. what 2 marks this platform's row as running.
											msg = new Message();
											msg.what = 2;
											msg.obj = platform;
											handler.sendMessage(msg);
										}
										showShare(true, platform, false);
										// Polls every 100 ms until a result or a stop request sets
										// isNext.
										while (!isNext) {
											sleep(100);
										}
										index++;
										// This check runs after every wait, even one ended by a
										// stop request, so stopping during the last platform still
										// marks the run finished.
										if (index >= sharePlatformList.size()) {
											shareFinished = true;
											break;
										}
										sleep(1000);
									}
									sleep(1000);
								} catch (Exception e) {
									Log.e("...........", "error: " + e.getMessage());
									e.printStackTrace();
								} finally {
									// Reached on a normal end, a stop request or any exception, so
									// what 3 always follows a started run while the rows layout
									// exists.
									Log.e(".................", "---------- share end!............");
									if (shareRelativeLayout != null) {
										Message msg = new Message();
										msg.what = 3;
										handler.sendMessage(msg);
									}
								}
							}
						}.start();

					}
				});

		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						closeShareConfirmDialog();
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reports a platform's result by tag: status 0 shows the success label, 400 the error label,
	 * 200 the cancel label, and any other value hides the bar without changing the text.
	 */
	public void updateShareDialog(int status, String tag) {

		if (shareRelativeLayout != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = status;
			msg.obj = tag;
			handler.sendMessage(msg);
		}
		// Releases the worker's wait whether or not the row update was sent.
		isNext = true;
	}

	protected void closeShareConfirmDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Locks the screen, then adds one row per ticked platform in list order, each with equal
	 * weight 1.0.
	 */
	protected void createShareProgressDialog() {
		lockAllView();
		for (String platform : sharePlatformList) {
			RelativeLayout reLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.share_platform_progress, null);
			LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			reLayout.setLayoutParams(parames);
			Button b = (Button) reLayout.findViewById(R.id.platformImage);
			TextView tv = (TextView) reLayout.findViewById(R.id.platformTitle);
			// A name matching none of the five platforms gets a row with no icon or title.
			if (platform.equals(Facebook.NAME)) {
				b.setBackgroundResource(R.drawable.facebook_on);
				tv.setText(Facebook.NAME);
			} else if (platform.equals(Twitter.NAME)) {
				b.setBackgroundResource(R.drawable.twitter_on);
				tv.setText(Twitter.NAME);
			} else if (platform.equals(Flickr.NAME)) {
				b.setBackgroundResource(R.drawable.flickr_on);
				tv.setText(Flickr.NAME);
			} else if (platform.equals(Tumblr.NAME)) {
				b.setBackgroundResource(R.drawable.tumblr_on);
				tv.setText(Tumblr.NAME);
			} else if (platform.equals(SinaWeibo.NAME)) {
				b.setBackgroundResource(R.drawable.weibo_on);
				tv.setText(SinaWeibo.NAME);
			}

			TextView edt = (TextView) reLayout.findViewById(R.id.executeText);
			String sText = "";
			switch (language) {
			case 0:
				sText = getResources().getString(R.string.word_waiting_cn);
				break;
			case 1:
				sText = getResources().getString(R.string.word_waiting_tw);
				break;
			case 2:
				sText = getResources().getString(R.string.word_waiting_en);
				break;
			case 3:
				sText = getResources().getString(R.string.word_waiting_jp);
				break;
			case 4:
				sText = getResources().getString(R.string.word_waiting_de);
				break;
			default:
				break;
			}
			edt.setText(sText);
			// The tags "TextView_" and "ProgressBar_" plus the platform name are how the handler
			// finds this row's views again.
			edt.setTag("TextView_" + platform);

			ProgressBar pBar = (ProgressBar) reLayout
					.findViewById(R.id.waitingProgressBar);
			pBar.setTag("ProgressBar_" + platform);
			// The bar stays hidden until what 2 marks the platform as running.
			pBar.setVisibility(View.INVISIBLE);

			shareRelativeLayout.addView(reLayout);
		}
		shareRelativeLayoutMask.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the rows so a later run rebuilds them from the current list.
	 */
	protected void removeshareProgressDialog() {
		shareRelativeLayout.removeAllViews();
		shareRelativeLayoutMask.setVisibility(View.GONE);
	}

	/**
	 * Blocks every control while a run is active, which also keeps the check boxes from changing
	 * the list the worker is reading.
	 */
	protected void lockAllView() {
		if (backButton != null) {
			backButton.setClickable(false);
		}

		if (shareButton != null) {
			shareButton.setClickable(false);
		}

		if (shareText != null) {
			shareText.setClickable(false);
		}

		if (facebookCb != null) {
			facebookCb.setClickable(false);
		}
		if (twitterCb != null) {
			twitterCb.setClickable(false);
		}
		if (tumblrCb != null) {
			tumblrCb.setClickable(false);
		}
		if (weiboCb != null) {
			weiboCb.setClickable(false);
		}
		if (flickrCb != null) {
			flickrCb.setClickable(false);
		}
		if (shareText != null) {
			shareText.setEnabled(false);
		}
	}

	/**
	 * Reverses lockAllView; called only when a run ends without finishing.
	 */
	protected void unLockAllView() {
		if (backButton != null) {
			backButton.setClickable(true);
		}

		if (shareButton != null) {
			shareButton.setClickable(true);
		}

		if (shareText != null) {
			shareText.setClickable(true);
		}

		if (facebookCb != null) {
			facebookCb.setClickable(true);
		}
		if (twitterCb != null) {
			twitterCb.setClickable(true);
		}
		if (tumblrCb != null) {
			tumblrCb.setClickable(true);
		}
		if (weiboCb != null) {
			weiboCb.setClickable(true);
		}
		if (flickrCb != null) {
			flickrCb.setClickable(true);
		}
		if (shareText != null) {
			shareText.setEnabled(true);
		}
	}

	/**
	 * Created with the activity, so it is tied to the main thread's looper and runs every message
	 * there, whichever thread sent it.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String sSuccess = "";
			String sError = "";
			String sCancel = "";
			String sRun = "";
			String sFinish = "";

			switch (language) {
			case 0:
				sRun = getResources().getString(R.string.word_running_cn);
				sSuccess = getResources().getString(R.string.word_success_cn);
				sError = getResources().getString(R.string.word_error_cn);
				sCancel = getResources().getString(R.string.word_cancel_cn);
				sFinish = getResources().getString(R.string.btn_word_cn);
				break;
			case 1:
				sRun = getResources().getString(R.string.word_running_tw);
				sSuccess = getResources().getString(R.string.word_success_tw);
				sError = getResources().getString(R.string.word_error_tw);
				sCancel = getResources().getString(R.string.word_cancel_tw);
				sFinish = getResources().getString(R.string.btn_word_tw);
				break;
			case 2:
				sRun = getResources().getString(R.string.word_running_en);
				sSuccess = getResources().getString(R.string.word_success_en);
				sError = getResources().getString(R.string.word_error_en);
				sCancel = getResources().getString(R.string.word_cancel_en);
				sFinish = getResources().getString(R.string.btn_word_en);
				break;
			case 3:
				sRun = getResources().getString(R.string.word_running_jp);
				sSuccess = getResources().getString(R.string.word_success_jp);
				sError = getResources().getString(R.string.word_error_jp);
				sCancel = getResources().getString(R.string.word_cancel_jp);
				sFinish = getResources().getString(R.string.btn_word_jp);
				break;
			case 4:
				sRun = getResources().getString(R.string.word_running_de);
				sSuccess = getResources().getString(R.string.word_success_de);
				sError = getResources().getString(R.string.word_error_de);
				sCancel = getResources().getString(R.string.word_cancel_de);
				sFinish = getResources().getString(R.string.btn_word_de);
				break;
			default:
				break;
			}

			TextView tv = null;
			ProgressBar pb = null;
			// Messages 1 and 2 carry their platform's tag.
			tagString = (String) msg.obj;
			// Labels are picked fresh on each message from the current language code.
			switch (msg.what) {
			case 1:
				if (tagString != null && !"".equals(tagString)) {
					tv = (TextView) shareRelativeLayout
							.findViewWithTag("TextView_" + tagString);
					if (tv != null) {
						// success
						if (msg.arg1 == 0) {
							tv.setText(sSuccess);
						} else if (msg.arg1 == 400) {
							// error
							tv.setText(sError);
						} else if (msg.arg1 == 200) {
							// cancel
							tv.setText(sCancel);
						}
					}
					pb = (ProgressBar) shareRelativeLayout
							.findViewWithTag("ProgressBar_" + tagString);
					if (pb != null) {
						pb.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				if (tagString != null && !"".equals(tagString)) {
					tv = (TextView) shareRelativeLayout
							.findViewWithTag("TextView_" + tagString);
					if (tv != null) {
						tv.setText(sRun);
					}
					pb = (ProgressBar) shareRelativeLayout
							.findViewWithTag("ProgressBar_" + tagString);
					if (pb != null) {
						pb.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 3:
				// After a finished run the rows stay up and the cancel button shows the finish
				// label, so pressing it leaves through judgeFinished; after a stopped run the rows
				// go away and the controls come back.
				if (shareFinished) {
					shareCancelButton.setText(sFinish);
				} else {
					removeshareProgressDialog();
					unLockAllView();
				}
				break;
			case 4:
				backToPreviewAcitivity();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, menu and home all stop the run the same way; the default key handling still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(".................", "---------- press  KEYCODE_BACK");
			isRun = false;
			isNext = true;
			judgeFinished();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.e(".................", "---------- press  KEYCODE_MENU");
			isRun = false;
			isNext = true;
			judgeFinished();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.e(".................", "---------- press  KEYCODE_HOME");
			isRun = false;
			isNext = true;
			judgeFinished();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaves only when shareFinished is true; otherwise the caller's flag changes are the only
	 * effect.
	 */
	private void judgeFinished() {
		if (shareFinished) {
			Message msg = new Message();
			msg.what = 4;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns null when the file is missing or any exception is thrown; the ImageView serves only
	 * to wrap the bitmap as a drawable.
	 */
	protected Drawable getFileDrawable(String filename) {
		Drawable drawable = null;
		ImageView imgView = null;
		try {
			File imagesFolder = new File(
					Environment.getExternalStorageDirectory(), "Photo/KameLah");
			File f = new File(imagesFolder, filename);
			if (f.exists()) {
				imgView = new ImageView(PhotoShareActivity.this);
				imgView.setImageBitmap(decodeFile(f));
				drawable = imgView.getDrawable();
			}
		} catch (Exception e) {
		}
		return drawable;
	}

	private Bitmap decodeFile(File f) {
		Bitmap bitmapImg = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, so no pixels are loaded yet.
			options.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 200;
			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			int scale = 1;
			// Doubles the sample factor while both halved sides stay at least 200 px; for 1600 by
			// 1200, 2 gives 400 by 300 halves, 4 gives 200 by 150, which stops the loop at scale 4
			// and about 400 by 300 pixels.
			while (true) {
				if (width_tmp / scale / 2 < REQUIRED_SIZE
						|| height_tmp / scale / 2 < REQUIRED_SIZE) {
					break;
				}
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			fis = new FileInputStream(f);
			Bitmap bm = BitmapFactory.decodeStream(fis, null, options2);
			fis.close();

			// Rotates the sampled bitmap by the EXIF angle so the thumbnail shows upright.
			Matrix matrix = new Matrix();
			int degree = readPictureDegree(f.getPath());
			matrix.setRotate(degree);
			bitmapImg = Bitmap.createBitmap(bm, 0, 0, options2.outWidth,
					options2.outHeight, matrix, true);
		} catch (IOException e) {
		}
		// Null when either file read throws an IOException.
		return bitmapImg;
	}

	/**
	 * Maps the EXIF orientation to 90, 180 or 270 degrees; flips, other values and read errors
	 * give 0.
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

	private void backToPreviewAcitivity() {
		setResult(101);//表明分享界面点击了其内部button（back）
		// Ends the whole process at once, so onDestroy does not run first.
		System.exit(0);
	}

}
