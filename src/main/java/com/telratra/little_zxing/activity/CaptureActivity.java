/*
 * Scans QR codes with the camera and routes each decoded text to a sign-in request, a score
 * request, a passport check or the browser. onResume builds a CameraManager and opens it once the
 * preview surface exists, creating a CaptureActivityHandler that feeds each Result to
 * handleDecode; onPause quits that handler and closes the driver. handleDecode beeps, vibrates and
 * branches on the text and the current User, starting one of the inner Qry classes. Each of these
 * posts an HttpQry through YibanAsyTask and receives the reply in showSuggestMsg, showResult or
 * showError. The isSign flag keeps a later scan from starting a second request while one is
 * pending, and dismissing a loading dialog restarts the preview.
 */
package com.telratra.little_zxing.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.controller.BandScanActivity;
import com.telratra.boya.mvc.controller.BandSuccessActivity;
import com.telratra.boya.mvc.controller.BaseActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.SignFailesActivity;
import com.telratra.boya.mvc.controller.SignPaviSuccessActivity;
import com.telratra.boya.mvc.controller.SignPaviTreasureActivity;
import com.telratra.boya.mvc.controller.SignSuccessActivity;
import com.telratra.boya.mvc.controller.TreasureActivity;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.Prize;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;
import com.telratra.little_zxing.InactivityTimer;
import com.telratra.little_zxing.IntentSource;
import com.telratra.little_zxing.camera.CameraManager;
import com.telratra.little_zxing.handler.CaptureActivityHandler;
import com.telratra.little_zxing.view.ViewfinderView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends BaseActivity implements
		SurfaceHolder.Callback {

	/**
	 * Milliseconds that reply handlers wait, through mHandler, before they dismiss dialogs or open
	 * the next screen.
	 */
	private static final int DELAY_MILLIS = 300;

	private CustomTitleBar mTitleBar;
	private InactivityTimer inactivityTimer;
	private boolean playBeep;
	/**
	 * Built only by initCamera after the driver opens, and set to null in onPause, so every use
	 * first checks for null.
	 */
	private CaptureActivityHandler captureHandler;
	private boolean vibrate;
	/**
	 * Non-null once a scan has been handled; onKeyDown then turns Back into a preview restart
	 * instead of leaving the screen.
	 */
	private Object lastResult;
	private CameraManager cameraManager;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume can open the camera directly
	 * when the surface outlived a pause.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	/**
	 * Never reassigned in this class, so the Back check in onKeyDown depends only on lastResult.
	 */
	private IntentSource source = IntentSource.NONE;
	private ViewfinderView viewfinderView;
	private QuerySignIn mSignInQuery;
	private QuerySignScore mSignScore;
	private MediaPlayer mediaPlayer;
	/**
	 * Set before a scan starts a request and cleared by the reply handlers, so repeated decodes of
	 * the same code send only one request.
	 */
	private boolean isSign = false;

	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Static and shared by all instances; every reply handler posts its delayed Runnable here.
	 */
	private static Handler mHandler = new Handler();

	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG); // 保证 onPageEnd 在onPause 之前调用,因为 onPause
										// 中会保存信息.
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unregistered in onDestroy, so onEventMainThread receives ActionEvents for the whole life
		// of the activity.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_capture);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		Util.systemBarTint(tintManager, R.color.navi_green);

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		// Shut down in onDestroy; handleDecode calls onActivity after each handled scan.
		inactivityTimer = new InactivityTimer(this);

		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		initBar();
		// Created once and reused for every scan, so each doQuery call overwrites their code and
		// dialog fields.
		mSignInQuery = new QuerySignIn();
		mSignScore = new QuerySignScore();

	}

	private void initBar() {

		// 设置titlebar的activity， 这样可以关闭activity使用，传null即可。
		mTitleBar.setActivity(this);
		mTitleBar.displayBackBtn(true);

		mTitleBar.setCenterTitle(R.string.page_qrcode_title);
	}

	/**
	 * Inflates loading_dialog, spins its image with loading_animation and shows msg as the text.
	 * Only the inner dialog_view layout becomes the dialog content, sized square by
	 * custom_dialog_size. The caller must show the dialog.
	 */
	public Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.custom_dialog_size),
				getResources().getDimensionPixelSize(R.dimen.custom_dialog_size)));// 设置布局

		return loadingDialog;

	}

	/**
	 * Attached to every loading dialog. On dismiss it clears lastResult, shows the viewfinder and
	 * asks the handler to restart the preview if the camera is still open.
	 */
	final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			resetStatusView();
			if (captureHandler != null) {
				captureHandler.sendEmptyMessage(R.id.restart_preview);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back after a handled scan restarts scanning at once (delay 0) and consumes the key;
		// otherwise Back keeps its default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "source=====" + source + "------lastResult======" + lastResult);
			if ((source == IntentSource.NONE
					|| source == IntentSource.ZXING_LINK) && lastResult != null) {
				restartPreviewAfterDelay(0L);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * The restart is queued only when a handler exists, but the view is reset either way.
	 */
	private void restartPreviewAfterDelay(long delayMS) {
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.restart_preview,
					delayMS);
		}
		resetStatusView();
	}

	/**
	 * 重设布局
	 */
	private void resetStatusView() {
		viewfinderView.setVisibility(View.VISIBLE);
		lastResult = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh manager on each resume, because onPause closed the previous driver.
		cameraManager = new CameraManager(getmApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		// Rebinds the viewfinder so it draws against the new manager rather than the one closed in
		// onPause.
		viewfinderView.setCameraManager(cameraManager);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Neither field is ever set to anything but null in this class, so initCamera always
		// passes null for both.
		decodeFormats = null;
		characterSet = null;

		// The beep plays only in normal ringer mode; silent or vibrate mode turns it off, while
		// vibration is re-enabled below in every mode.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Does nothing when playBeep is false or a player already exists.
		initBeepSound();
		vibrate = true;

	}

	protected Application getmApplication() {
		return (Application) getApplication();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler is stopped synchronously before the driver closes; nulling it makes
		// initCamera build a new one on the next resume.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		// cameraManager is assigned in onResume, which runs before every onPause.
		cameraManager.closeDriver();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread; an event of type 20 finishes the activity, and any
	 * other type is only logged.
	 */
	public void onEventMainThread(ActionEvent action) {
		Log.d(TAG, "" + action.getType());
		if (action.getType() == 20) {
			finish();
		}
	}

	/**
	 * Open failures, whether IO or runtime, return quietly and leave captureHandler null. No
	 * decoding then starts, and the restart requests from dismiss and Back are skipped by their
	 * null checks.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManager.openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// Keeps a second handler from being created if the camera is opened again while one
		// exists.
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(CaptureActivity.this,
					decodeFormats, characterSet, cameraManager);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag makes sure a repeated surfaceCreated call does not open the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the camera itself is closed in onPause.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * Clears lastResult and opens LoginActivity with the branch's loginType, 101, 102 or 103. The
	 * scanned text is added as "content" only when it is non-empty. NEW_TASK with CLEAR_TOP reuses
	 * an existing LoginActivity in the stack.
	 */
	private void initLogin(int loginType, String content) {
		lastResult = null;
		Intent mIntent = new Intent(getActivity(), LoginActivity.class);
		mIntent.putExtra("loginType", loginType);
		if (!"".equals(content)) {
			mIntent.putExtra("content", content);
		}
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);

	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param result
	 *            The contents of the barcode.
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		// Feedback comes before any branch, so even unrecognised text beeps and vibrates.
		playBeepSoundAndVibrate();
		String content = result.getText();
		Log.i(TAG, "result:" + content);
		// This fixed text is tested before the http prefix check, so it starts CheckParentQry
		// instead of opening in the browser.
		if ("http://m.campus.example/dianping/app/phone2.html".equals(content)) 
		{
			User user = User.getCurrentUser();
			// With a non-empty uname the request is sent only when no other request is pending.
			// The scan is still recorded in the timer and lastResult either way.
			if (!"".equals(user.uname)) {
				if(!isSign){
					isSign = true;
					CheckParentQry checkParentQry = new CheckParentQry();
					checkParentQry.doQuery();
				}
				
				inactivityTimer.onActivity();
				lastResult = result;

			} else {
				// With an empty uname the login screen opens with type 101 and no content.
				initLogin(101, "");
				
			}
		}else if (content.length() >= 4) {
			String headMsg = content.substring(0, 4);
			Log.i(TAG, "headMsg:" + headMsg);
			// contains is used on the four-character head, so "hbqd" must fill it exactly, while
			// "www" may start at the first or second character, as in "xwww".
			if (headMsg.contains("hbqd")) {
				
				User user = User.getCurrentUser();
				if (!"".equals(user.uname)) {

					if (!isSign) {
						isSign = true;
						mSignScore.doQuery(content);
					}
					inactivityTimer.onActivity();
					lastResult = result;

				} else {
					initLogin(102, content);
				}
			} else if (headMsg.contains("http") || headMsg.contains("www")) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				// A link without a scheme opens as http.
				Uri content_url = Uri.parse(headMsg.contains("http") ? content : "http://" + content);
				intent.setData(content_url);
				startActivity(intent);
				inactivityTimer.onActivity();
				lastResult = result;

			}
			else 
			{
				User user = User.getCurrentUser();
				if (!"".equals(user.uname)) 
				{
					if (!isSign) 
					{
						isSign = true;
						Log.d(TAG, "user.bindpassport=====>" + user.bindpassport);
						// With bindpassport 1 the code goes to passport_sign. Otherwise the guard
						// is released and the fail screen opens with flagBind 1, and the activity
						// finishes.
						if(user.bindpassport==1){
							mSignInQuery.doQuery(content);
						}
						else 
						{
							isSign = false;
							Intent  intent = new Intent(this,SignFailesActivity.class);
							intent.putExtra("msg", "您还未绑定家庭护照无法签到");
							intent.putExtra("flagBind", 1);
							startActivity(intent);
							finish();
						}
					}
					inactivityTimer.onActivity();
					lastResult = result;

				} 
				else 
				{
					initLogin(103, content);
				}
			}
		} else {
			// Text shorter than four characters is rejected with a toast, and the activity closes.
			Toast.makeText(this, "无法识别的二维码内容", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// 初始化提示音
	private void initBeepSound() {
		// The player is built at most once and prepared with the beep resource at BEEP_VOLUME on
		// the music stream. On IOException it is dropped, so playBeepSoundAndVibrate skips the
		// sound.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The asset descriptor is closed once the player holds the data source.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	// 播放声音和震动
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		// vibrate is set to true on every resume, so this vibrates for VIBRATE_DURATION (200 ms)
		// on each handled scan.
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * 扫描签到二维码
	 */
	final class QuerySignIn implements Qry {
		private Dialog mDialog;
		private String res;
		private String msgString;

		/**
		 * Stores the code, then shows a loading dialog whose dismissal restarts the preview, and
		 * only then sends the request.
		 */
		public void doQuery(String res) {
			this.res = res;
			mDialog = createLoadingDialog(CaptureActivity.this,"签到中...");
			mDialog.setOnDismissListener(onDismissListener);
			mDialog.show();
			doQuery();
		}

		@Override
		public void doQuery() {
			final Map<String, Object> map = new HashMap<String, Object>();
			// The scanned text is sent under "code" to passport_sign.
			map.put("code", res);
			new YibanAsyTask(CaptureActivity.this, this)
					.execute(new HttpQry("passport_sign", map));

		}

		/**
		 * Handles the whole reply here. After DELAY_MILLIS it releases isSign, dismisses the
		 * dialog, picks the next screen and always finishes. Response 2 or 5 shows the server
		 * message on SignPaviSuccessActivity, response 1 reads data, and any other value opens
		 * SignFailesActivity with the message.
		 */
		@Override
		public boolean showSuggestMsg(final Jresp result) {
			Log.d(TAG, "code====" + result.response + "-----msgString====" + result.message+"---result.data===="+result.data);
			msgString = result.message;
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isSign = false;
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					
					if (result.response == 2||result.response == 5) 
					{
						Intent intent = new Intent(CaptureActivity.this,
								SignPaviSuccessActivity.class);
						intent.putExtra("msg", msgString);
						startActivity(intent);
					}
					else if (result.response == 1) 
					{
						
						if (result.data != null) 
						{
						
							try {
								JSONObject jsonObj = new JSONObject(result.data);
								// optInt reads a missing key as 0. With gap 0 the prize decides
								// the screen; any other gap opens SignPaviTreasureActivity with
								// it, so {"gap":3} passes num 3.
								int gap = jsonObj.optInt("gap");
								int signNum = jsonObj.optInt("signNo");
								if(gap==0){
									Prize prize = Prize.getPrizeFromJsonObj(jsonObj.optJSONObject("prize"));
									// A missing or unparsed prize shows the fixed no-prize message
									// instead of the treasure screen.
									if (prize != null) 
									{
										Intent intent = new Intent(CaptureActivity.this,
												TreasureActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("prize", prize);
										intent.putExtras(bundle);
										intent.putExtra("signNum", signNum);
										startActivity(intent);
									}
									else 
									{
										Intent intent = new Intent(CaptureActivity.this,
												SignPaviSuccessActivity.class);
										intent.putExtra("msg", "奖品已经发完了");
										startActivity(intent);
									}
								}
								else {
									Intent intent = new Intent(CaptureActivity.this,
											SignPaviTreasureActivity.class);
									intent.putExtra("num", gap);
									startActivity(intent);
								}
							} catch (JSONException e) {
								Intent intent = new Intent(CaptureActivity.this,
										SignPaviSuccessActivity.class);
								intent.putExtra("msg", "奖品已经发完了");
								startActivity(intent);
								e.printStackTrace();
							}
							
							
						}
						else {
							
							// A response of 1 without data shows the server message as a success.
							Intent intent = new Intent(CaptureActivity.this,
									SignPaviSuccessActivity.class);
							intent.putExtra("msg", msgString);
							startActivity(intent);
						}

					} 
					else 
					{
						Intent intent = new Intent(CaptureActivity.this,
								SignFailesActivity.class);
						intent.putExtra("msg", msgString);
						startActivity(intent);
					}
					finish();
				}
			}, DELAY_MILLIS);

			return false;
		}

		/**
		 * Left empty; this query acts only in showSuggestMsg.
		 */
		@Override
		public void showError(int errCode, String msg) {

		}

		@Override
		public void showResult(JSONObject jsonObj) {
		
			

		}

	}

	
	

	/**
	 * 扫描二维码获取积分。
	 */
	final class QuerySignScore implements Qry {
		private Dialog mDialog;

		private String res;

		/**
		 * Same sequence as QuerySignIn.doQuery, but the code goes to active_hbqrcode.
		 */
		public void doQuery(String res) {
			this.res = res;
			mDialog = createLoadingDialog(CaptureActivity.this,"签到中...");
			mDialog.setOnDismissListener(onDismissListener);
			mDialog.show();
			doQuery();

		}

		@Override
		public void doQuery() {
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("code", res);
			new YibanAsyTask(CaptureActivity.this, this).execute(new HttpQry(
					"active_hbqrcode", map));

		}

		/**
		 * Here the reply only closes the dialog after the delay; the next screen is chosen in
		 * showResult or showError.
		 */
		@Override
		public boolean showSuggestMsg(final Jresp result) {

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					
				}
			}, DELAY_MILLIS);

			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			
			// A null object counts as success: after the delay a toast shows, RESULT_OK is set and
			// the activity finishes.
			if (jsonObj == null) {
				isSign = false;
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						showToast(getResources().getString(
								R.string.sign_success));
						setResult(RESULT_OK);
						finish();
						isSign = false;				
					}
				}, DELAY_MILLIS);

			} 
			else {
				// Expects data.scores to be a decimal integer string. A missing or non-integer
				// value releases the guard so scanning can resume; showSuggestMsg closes the dialog.
				JSONObject data = jsonObj.optJSONObject("data");
				// For example, {"data":{"scores":"5"}} gives score 5 and opens SignSuccessActivity
				// with it, while a missing data object gives "" and takes the
				// NumberFormatException path.
				String scores = data != null ? data.optString("scores") : "";
				final int score;
				try {
					score = Integer.parseInt(scores);
				} catch (NumberFormatException e) {
					isSign = false;
					return;
				}
				Log.d(TAG, "score==="+score);
		
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(CaptureActivity.this,SignSuccessActivity.class);
						intent.putExtra("score", score);
						startActivity(intent);
						isSign = false;
						finish();				
					}
				}, DELAY_MILLIS);

			
			}

		}

		/**
		 * After the delay the fail screen shows the server message and the activity finishes.
		 */
		@Override
		public void showError(int errCode, final String msg) {
			
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
 
					Intent intent = new Intent(CaptureActivity.this,
							SignFailesActivity.class);
					intent.putExtra("msg", msg);
					startActivity(intent);
					finish();
					isSign = false;		
				}
			}, DELAY_MILLIS);
			

		}
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/**
	 * 查询是否已添加家长
	 */
	final class CheckParentQry implements Qry {

		@Override
		public void doQuery() {
			// The map stays empty, so no parameters go with Passport_isaddparent, and no dialog is
			// shown for this check.
			final Map<String, Object> map = new HashMap<String, Object>();
			new YibanAsyTask(CaptureActivity.this, this).execute(new HttpQry("Passport_isaddparent",
					map));

		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			Log.d(TAG, "result.response=====" + result.response + "----result.message=====" + result.message);
			// Any response other than 1 opens the fail screen with the server message and closes
			// the activity.
			if (result.response != 1) 
			{
				Intent intent = new Intent(CaptureActivity.this,SignFailesActivity.class);
				intent.putExtra("msg", result.message);
				startActivity(intent);
				finish();
			}
			return false;
		}

		@Override
		public void showError(int errCode, String msg) {
            isSign = false;
		}

		/**
		 * data.result true starts AutoBindQry and false opens BandScanActivity and finishes. A
		 * null object or missing data releases isSign so that a later scan can retry.
		 */
		@Override
		public void showResult(JSONObject jsonObj) {
		
			if (jsonObj == null) 
			{
				isSign = false;
			} 
			else
			{
				if (jsonObj.optJSONObject("data") != null) 
				{ 
					boolean flagParent = jsonObj.optJSONObject("data").optBoolean("result");
					if (flagParent) 
					{
						AutoBindQry autoBindQry = new AutoBindQry();
						autoBindQry.doQuery();
					} 
					else 
					{
						Intent intent = new Intent(CaptureActivity.this,BandScanActivity.class);
						startActivity(intent);
						finish();
					}
				} 
				else 
				{
					isSign = false;
				}

			}

		}
	}

     /**
      * Binds the passport without user input. It shows a loading dialog and posts Passport_isbind
      * with an empty map. showSuggestMsg releases isSign, toasts the server message and closes the
      * dialog after the delay. showResult acts on result 2 by storing any passport fields in the
      * shared user settings, reloading the current User and opening BandSuccessActivity; result 1
      * just finishes.
      */
     final class AutoBindQry implements Qry
     {
 		private Dialog mDialog;
 		@Override
 		public void doQuery() 
 		{
 		
 			mDialog = createLoadingDialog(CaptureActivity.this,"绑定中...");
 			mDialog.setOnDismissListener(onDismissListener);
 			mDialog.show();
 			final Map<String, Object> map = new HashMap<String, Object>();
 			new YibanAsyTask(CaptureActivity.this, this).execute(new HttpQry("Passport_isbind",
 					map));

 		}

 		@Override
 		public boolean showSuggestMsg(Jresp result) 
 		{
 			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mDialog != null && mDialog.isShowing()) 
					{
						mDialog.dismiss();
					}
						
				}
			}, DELAY_MILLIS);
 			// The guard is released at once, while the dialog closes only after the delay.
 			isSign = false;
 			Log.d(TAG, "result.response=====" + result.response);
            Toast.makeText(CaptureActivity.this, result.message, Toast.LENGTH_SHORT).show();
 			return false;
 		}
         @Override
         public void showResult(JSONObject jsonObj) 
 		{
 			if(jsonObj!=null)
 			{
 				Log.d(TAG, "jsonObj=====" + jsonObj);
 				// optInt reads a missing result as 0, which, like any value other than 1 or 2,
 				// leaves the activity open.
 				int result = jsonObj.optInt("result");
 				JSONObject passport = jsonObj.optJSONObject("passport");
                Log.d(TAG, "result=====" + result);
 				if (result == 2) 
 				{
 					if(passport!=null)
 					{				
 						// These keys are written before User.setCurrentUserFromSharePreference
 						// reloads the current user, and each missing field is stored as an empty
 						// string by optString.
 						YibanApp.getInstance().setShareUser("bindpassport", 1);
 						YibanApp.getInstance().setShareUser("passportnum",
								passport.optString("passportsn"));
 						YibanApp.getInstance().setShareUser("address",
								passport.optString("address"));
 						YibanApp.getInstance().setShareUser("parentname",
								passport.optString("parent_name"));
 						YibanApp.getInstance().setShareUser("parentphone",
								passport.optString("parent_phone"));	
 						YibanApp.getInstance().setShareUser("sncode",
								passport.optString("sncode"));
 						User.setCurrentUserFromSharePreference();						
 					}
 					Intent intent = new Intent(CaptureActivity.this,BandSuccessActivity.class);
 					startActivity(intent);	
 					finish();							
 				}
 				else if (result == 1) 
 				{			 						 					 					
 					finish();
 				}							

 			}
 			
 		}
         /**
          * Left empty; errors for this query produce no action here.
          */
         @Override
         public void showError(int errCode, String msg) 
         {
         	
         }

     }
	
}
