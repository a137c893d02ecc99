/*
 * Builds the personal page: the fragment shows either a logged-in card (avatar, name, quit button)
 * or a login prompt, depending on whether the current user's uname is empty, and sends each row
 * tap to an activity. Rows that need a login send logged-out users to LoginActivity instead. Inner
 * Qry classes send HTTP requests through YibanAsyTask. The message-count and coupon queries share
 * systemNum, privateNum and flagCard, save them to the push preferences and set the tab dot from
 * them. EventBus delivers login and location results to the onEventMainThread methods between
 * initView and onDestroy.
 */
package com.telratra.boya.mvc.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.controller.BandEditActivity;
import com.telratra.boya.mvc.controller.BandPassPortActivity;
import com.telratra.boya.mvc.controller.FeedBackActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.MyCouponActivity;
import com.telratra.boya.mvc.controller.MyPavilionActivity;
import com.telratra.boya.mvc.controller.MyPhotoActivity;
import com.telratra.boya.mvc.controller.MyPushActivity;
import com.telratra.boya.mvc.controller.MyScoreActivity;
import com.telratra.boya.mvc.controller.MyStudycardActivity;
import com.telratra.boya.mvc.controller.MyWinActivity;
import com.telratra.boya.mvc.controller.MycardEditActivity;
import com.telratra.boya.mvc.controller.UserAgreementActivity;
import com.telratra.boya.mvc.controller.WifiControlActivity;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.mvc.model.VersionInfo;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.DownLoadManager;
import com.telratra.boya.util.Static;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RelevantFragment extends BaseFragment{
	private static final String TAG = RelevantFragment.class.getSimpleName();
	/**
	 * Single shared instance handed out by getInstance and dropped by clear().
	 */
	private static RelevantFragment _instance;
	private View mView;
	/**
	 * Both dialogs are built on their first tap and then reused for every later tap.
	 */
	private Dialog dialogCache,logOutDialog;
	private CustomTitleBar mTitleBar;
	private LinearLayout spinner;
	private RelativeLayout relaQrcard, relaPeople, relaNoLogin, relaVenus, relaWin, relaPhoto, 
		relaLocation, relaVersion, relaWifi, relaScore, relaMessage, relaCoupon,relaUserAgreement, relaClearCache, relaFeedBack;

	private Button btnLogin, btnQuit;
	private TextView tvUserName,tvMsgNumDouble,tvMsgNumSingle;
	private ImageView imgUser,imgHasCard;
	/**
	 * Guards the version row so that only one upgrade check runs at a time. It is set on tap and
	 * cleared in CheckVersonQry.showSuggestMsg.
	 */
	private boolean isUpdating;
	/**
	 * One loading dialog shared by the clear-cache, location and version flows. Each flow replaces
	 * it with a new dialog and later dismisses whatever dialog it holds at that time.
	 */
	private Dialog mDialog;
	/**
	 * Unread counts from the last message_count reply. Both stay 0 until a reply arrives, and
	 * CheckCouponQry reads them as well.
	 */
	private int privateNum;
	private int systemNum;
	/**
	 * Coupon mark from the last coupon_getMark reply. CheckMessageQry also reads it when it
	 * decides the tab dot.
	 */
	private boolean flagCard;

	/**
	 * Avatar options: the more_avatar drawable is shown for an empty URI and on failure, the image
	 * is cached in memory and on disk, it is scaled exactly, and EXIF orientation is honoured.
	 */
	private DisplayImageOptions optionsUser = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.more_avatar).showImageOnFail(R.drawable.more_avatar)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.imageScaleType(ImageScaleType.EXACTLY)
	.considerExifParams(true)
	.build();

	/**
	 * Filled by LotteryNumQry and saved to the push preferences. They default to 0.
	 */
	private int lotteryNum = 0,userScore = 0;
	/**
	 * Set in initView so that the first onResume after the view is built skips the queries.
	 * initData already runs them for a logged-in user.
	 */
	private boolean flagFirst;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private CheckMessageQry mCheckMsgQry;
	private CheckCouponQry mCouponQry;
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RelevantFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RelevantFragment"); //统计页面
		
		// Later resumes refresh the badges, for example after the user returns from the message or
		// coupon screens. This happens only when uname is non-empty.
		if(!flagFirst && !"".equals(User.getCurrentUser().uname)){
		mCheckMsgQry.doQuery();
		mCouponQry.doQuery();
	}
	
		// Clearing the flag here makes every resume after the first one run the refresh above.
		if(flagFirst){
			flagFirst =false;
		}
		
	}
	/**
	 * Creates the instance lazily on first call. There is no synchronization, so it is meant to be
	 * called from the main thread.
	 */
	public static RelevantFragment getInstance(){
		if(_instance==null){
			_instance= new RelevantFragment();
		}
		return _instance;
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container) {
		// Registration is paired with the unregister in onDestroy. Without it, the login and
		// location events never reach this fragment.
		EventBus.getDefault().register(this);
		flagFirst = true;
		isUpdating = false;
		mView = inflater.inflate(R.layout.fragment_relevant, container, false);

		imgUser = (ImageView)mView.findViewById(R.id.imgAuthor);
		tvUserName = (TextView)mView.findViewById(R.id.tvUserName);
		spinner = (LinearLayout)mView.findViewById(R.id.loading);
		mTitleBar = (CustomTitleBar)mView.findViewById(R.id.widget_custom_titlebar);
		relaQrcard = (RelativeLayout)mView.findViewById(R.id.relaQrcard);
		relaPeople = (RelativeLayout)mView.findViewById(R.id.relaPeople);
		relaNoLogin = (RelativeLayout)mView.findViewById(R.id.relaPeopleNoLogin);
		btnLogin = (Button)mView.findViewById(R.id.btnLogin);
		relaVenus = (RelativeLayout)mView.findViewById(R.id.relaVenus);
		relaWin = (RelativeLayout)mView.findViewById(R.id.relaWin);
		relaPhoto = (RelativeLayout)mView.findViewById(R.id.relaPhoto);
		relaLocation = (RelativeLayout)mView.findViewById(R.id.relaLocation);
		relaVersion = (RelativeLayout)mView.findViewById(R.id.relaVersion);
		btnQuit = (Button)mView.findViewById(R.id.btnQuit);
		relaWifi = (RelativeLayout)mView.findViewById(R.id.relaWifi);
		relaScore = (RelativeLayout)mView.findViewById(R.id.relaScore);
		relaMessage = (RelativeLayout)mView.findViewById(R.id.relaMessage);
		relaUserAgreement = (RelativeLayout)mView.findViewById(R.id.relaUserAgreement);
		relaClearCache = (RelativeLayout)mView.findViewById(R.id.relaClearCache);
		relaCoupon = (RelativeLayout)mView.findViewById(R.id.relaCoupon);
		tvMsgNumSingle = (TextView)mView.findViewById(R.id.tvMsgNumSingle);
		imgHasCard = (ImageView)mView.findViewById(R.id.imgHasCard);
		tvMsgNumDouble = (TextView)mView.findViewById(R.id.tvMsgNumDouble);
		relaFeedBack = (RelativeLayout)mView.findViewById(R.id.relaFeedback);

		// The query objects are created here, once per view, because onResume, initData and the
		// login event all reuse them.
		mCheckMsgQry = new CheckMessageQry();
		mCouponQry = new CheckCouponQry();
		return mView;
	}

	@Override
	public void initData() {
		// The login button opens LoginActivity with NEW_TASK and CLEAR_TOP, the same flags every
		// logged-out row uses.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(mContext, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		// An empty uname is the only test for logged-out state throughout this class. The branch
		// chooses which card and whether the quit button is visible.
		User user = User.getCurrentUser();
		if(!"".equals(user.uname)){
			relaPeople.setVisibility(View.VISIBLE);
			// The listener shows the spinner while the avatar loads and hides it again on both
			// failure and completion.
			imageLoader.displayImage(user.userIcon, imgUser, optionsUser, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
			relaNoLogin.setVisibility(View.GONE);
			btnQuit.setVisibility(View.VISIBLE);
		}else{
			relaPeople.setVisibility(View.GONE);
			relaNoLogin.setVisibility(View.VISIBLE);
			btnQuit.setVisibility(View.GONE);
		}

		tvUserName.setText(user.uname);
		// The badge and coupon queries are sent only for a logged-in user, because a logged-out
		// user has nothing to count.
		if(!"".equals(user.uname)){
			mCheckMsgQry.doQuery();
			mCouponQry.doQuery();
		}
		mTitleBar.setCenterTitle(R.string.personal_title);
		relaQrcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user is read again at tap time, not captured at initData, so a login or
				// logout after the page was built is honoured.
				User user = User.getCurrentUser();
				if(!"".equals(user.uname)){
					Log.d(TAG, "card======"+user.schoolCard);
					// A school card counts as bound unless it is "" or "0". A bound card opens the
					// edit screen, otherwise the binding screen opens.
					if(!user.schoolCard.equals("") && !user.schoolCard.equals("0")){
						Intent intent = new Intent(mContext, MycardEditActivity.class);
						startActivity(intent);
					}else{
						Intent mIntent = new Intent(mContext,MyStudycardActivity.class);
						startActivity(mIntent);
					}
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});

		relaPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = User.getCurrentUser();
				Log.d(TAG, "user.bindpassport=====>"+user.bindpassport);
				// This row is only visible when the user is logged in. bindpassport equal to 1
				// opens the edit screen, and any other value opens the binding screen.
				if(user.bindpassport == 1){
					Intent intent = new Intent(mContext, BandEditActivity.class);
					startActivity(intent);
				}else{
					Intent mIntent = new Intent(mContext,BandPassPortActivity.class);
					startActivity(mIntent);
				}
			}
		});
		relaVenus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(User.getCurrentUser().uname)){
					Intent intent = new Intent(mContext,MyPavilionActivity.class);
					// The "type" extra tells MyPavilionActivity which list to show, here
					// "pavilion".
					intent.putExtra("type", "pavilion");
					startActivity(intent);
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});

		relaWin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(User.getCurrentUser().uname)){
					Intent intent = new Intent(mContext,MyWinActivity.class);
					startActivity(intent);
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});
		relaMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(User.getCurrentUser().uname)){
					Intent pushIntent = new Intent(mContext,MyPushActivity.class);
					startActivity(pushIntent);
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});

		relaUserAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pushIntent = new Intent(mContext,UserAgreementActivity.class);
				startActivity(pushIntent);
			}
		});

		relaClearCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog is built once. Its Cancel button only dismisses, and its
				// clear-cache button starts the clearing below.
				if(dialogCache==null){
					dialogCache = new AlertDialog.Builder(mContext)
					.setMessage(mContext.getResources()
							.getString(R.string.msg_if_clearcache))
							.setPositiveButton(R.string.common_cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

										}
									})
									.setNegativeButton(R.string.common_clear_cache,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// A loading dialog is shown, both ImageLoader caches
													// are wiped, and message 1 is posted 2000 ms later.
													// mHandler then dismisses the dialog and shows the
													// success toast, so the dialog stays up for at least
													// two seconds.
													mDialog= Util
															.createLoadingDialog(
																	mContext,
																	mContext.getResources().getString(R.string.msg_clearing));
													mDialog.show();
													ImageLoader.getInstance().clearMemoryCache();
													ImageLoader.getInstance().clearDiskCache();
													mHandler.sendEmptyMessageDelayed(1, 2000);

												}
											}).create();
				}
				dialogCache.show();
			}
		});

		relaScore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(User.getCurrentUser().uname)){
					Intent eventIntent = new Intent(mContext,MyScoreActivity.class);
					startActivity(eventIntent);
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});

		relaPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(User.getCurrentUser().uname)){
					Intent photoIntent = new Intent(mContext,MyPhotoActivity.class);
					startActivity(photoIntent);
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});

		relaLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays open until onEventMainThread(ActionLocation) gets a type-5
				// event. The argument 5 passed to getLocation matches that type check.
				mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
				mDialog.show();
				YibanApp.getInstance().getLocation(5);
			}
		});

		relaVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap while a check is pending does nothing, because isUpdating stays
				// true until the reply is handled.
				if(!isUpdating){
					isUpdating = true;
					mDialog = Util.createLoadingDialog(mContext,mContext.getResources().getString(R.string.msg_loading));
					mDialog.show();
					// The installed version name is sent so that the server can decide whether a
					// newer build exists.
					CheckVersonQry versionQry = new CheckVersonQry(getActivity(), Static.getVersionName(getActivity()));
					versionQry.doQuery();
				}
			}
		});
		relaWifi.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent wifiIntent = new Intent(mContext,WifiControlActivity.class);
				startActivity(wifiIntent);
			}
		});

		relaCoupon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(!"".equals(User.getCurrentUser().uname)){
					Intent intent = new Intent(mContext,MyCouponActivity.class);
					startActivity(intent);
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});

		btnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logout confirmation is built once and reused. Cancel only dismisses it.
				if(logOutDialog == null){
					logOutDialog = new AlertDialog.Builder(mContext)
					.setMessage(mContext.getString(R.string.msg_logout))
					.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout order: end the analytics profile, flag the event and pavilion
							// lists for refresh, mark the quit, and clear the saved user and push
							// data. Then hide every badge, clear the tab dot, turn auto-login on
							// in its preferences, and switch to the logged-out card.
							dialog.dismiss();
							MobclickAgent.onProfileSignOff();
							YibanApp.getInstance().setFlagRefreshEvent(true);
							YibanApp.getInstance().setFlagRefreshPavi(true);
							YibanApp.getInstance().setFlagQuti(true);
							YibanApp.getInstance().clearShareUser();
							YibanApp.getInstance().clearSharePush();
							tvMsgNumDouble.setVisibility(View.GONE);
							tvMsgNumSingle.setVisibility(View.GONE);
							imgHasCard.setVisibility(View.GONE);
							// Index 3 is the tab whose dot this page controls. The same index is
							// used by both queries below.
							FragmentIndicatior.flagMoreMsg(3, false);
							SharedPreferences shareAutoLogin = YibanApp.getInstance().getShareAutoLogin();
							SharedPreferences.Editor editorAuto = shareAutoLogin.edit();
							editorAuto.putBoolean(YibanApp.getInstance().AUTO_LOGIN, true); 
							editorAuto.commit();
							
							btnQuit.setVisibility(View.GONE);
							relaPeople.setVisibility(View.GONE);
							relaNoLogin.setVisibility(View.VISIBLE);
						}
					})
					.setNeutralButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
				}
				logOutDialog.show();
			}
		});

		relaFeedBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(User.getCurrentUser().uname)){
					Intent intent = new Intent(mContext,FeedBackActivity.class);
					startActivity(intent);
				}else{
					Intent mIntent = new Intent(getActivity(),LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});
	}

	/**
	 * Drops the shared instance so that the next getInstance call builds a new fragment.
	 */
	public void clear(){
		_instance = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This must match the register call in initView so that the bus stops delivering events to
		// a destroyed fragment.
		EventBus.getDefault().unregister(this);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ActionEvent action){
		// 19: login succeeded
		if(action.getType() == 19){
			Log.d("RelevantFragment", "EVENTBUS_LOGIN_SUCCE");
			// After login, the lottery/score, message and coupon queries all run, and the card is
			// rebuilt with the new user's name and avatar, mirroring the logged-in branch of
			// initData.
			LotteryNumQry lotteryNumQry = new LotteryNumQry();
			lotteryNumQry.doQuery();
			mCheckMsgQry.doQuery();
			mCouponQry.doQuery();
			User user = User.getCurrentUser();
			tvUserName.setText(user.uname);
			relaPeople.setVisibility(View.VISIBLE);
			relaNoLogin.setVisibility(View.GONE);
			btnQuit.setVisibility(View.VISIBLE);
			imageLoader.displayImage(user.userIcon, imgUser, optionsUser, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
		}
	}

	public void onEventMainThread(ActionLocation action){
		Log.d("RelevantFragment","ActionLocation");
		// 5: location request issued from this page
		if(action.getType() == 5){
			// The loading dialog opened by the location row is closed first, whatever the address
			// turns out to be.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			StringBuffer sb = new StringBuffer(256);
			// The coordinates are sent even when no address came back. SubmitLocation reads them
			// from YibanApp, not from this event.
			SubmitLocation submitLocation = new SubmitLocation();
			submitLocation.doQuery();
			// A null address becomes "", and an empty address skips the dialog. For example,
			// getAddr() returning null shows nothing, while any text is shown in a dialog with a
			// single confirm button.
			sb.append(action.getAddr() == null ? "" : action.getAddr());
			if(!sb.toString().equals("")){
				new AlertDialog.Builder(mContext)
				.setPositiveButton(R.string.common_confirm,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();

					}
				})
				.setMessage(sb.toString())
				.create().show();
			}
		}
	}

	/**
	 * 提交位置
	 */
	final class SubmitLocation implements Qry {

		@Override
		public void doQuery() {
			// Longitude and latitude are read from YibanApp when the request is sent. The reply is
			// ignored, and only errors reach the user as a toast.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("longitude", YibanApp.getInstance().getLongitude());
			params.put("latitude", YibanApp.getInstance().getLatitude());
			YibanAsyTask request = new YibanAsyTask(getActivity(), this);
			request.execute(new HttpQry("user_location", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}


	/**
	 * Handles only the delayed message from clear-cache and ignores msg.what. It dismisses the
	 * loading dialog if it is still showing and confirms with a toast.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			Toast.makeText(mContext, R.string.msg_clear_success, Toast.LENGTH_SHORT).show();
		}
	};


	final class CheckVersonQry implements Qry {
		/**
		 * Version name of the installed app, sent as the "version" parameter.
		 */
		private String CurrentVersion;
		private Activity act;
		public CheckVersonQry(Activity act,String CurrentVersion) {
			this.CurrentVersion = CurrentVersion;
			this.act = act;
		}

		@Override
		public void doQuery() {
			// The request is sent as "common_upgrade" with os fixed to "android" and the installed
			// version.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("os", "android");
			params.put("version", CurrentVersion);
			YibanAsyTask request = new YibanAsyTask(act, this);
			request.execute(new HttpQry("common_upgrade", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// The loading dialog is closed before the reply is examined, so it closes even when
			// the response code is not 1.
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			// Only response 1 is parsed. If parsing yields a VersionInfo, isnew starts the
			// download, otherwise a dialog says the version is current. A null VersionInfo does
			// nothing.
			if (result.response == 1) {
				VersionInfo versioninfo = new VersionInfo();
				versioninfo = VersionInfo.getVersionInfoFromJson(result.jsonData);
				if (versioninfo != null) {
					DownLoadManager downloadmanager = new DownLoadManager(act, versioninfo);
					if (versioninfo.isnew) {
						downloadmanager.startUpdata();
					} else {
						downloadmanager.showVersionIsNewDialog();
					}
				}
			}
			// Cleared on every reply that reaches this method, so the version row accepts taps
			// again.
			isUpdating = false;
			// Returning false here, as every other query in this class does, is the value the Qry
			// interface receives from showSuggestMsg.
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
		}

		@Override
		public void showError(int errCode, String msg) {
		}
	}

	/**
	 * 获取抽奖次数和积分
	 */
	final class LotteryNumQry implements Qry {

		@Override
		public void doQuery() {
			// Sends an empty parameter map. The request names only the endpoint.
			Map<String, Object> params = new HashMap<String, Object>();
			YibanAsyTask request = new YibanAsyTask(getActivity(), this);
			request.execute(new HttpQry("user_scorecnt", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj!=null){
				// optInt yields 0 for a missing key, so a reply without cnt or scores stores 0.
				// Both values are saved to the push preferences under lotteryNum and userScore.
				lotteryNum = jsonObj.optInt("cnt");
				userScore = jsonObj.optInt("scores");

				SharedPreferences mPrefs = YibanApp.getInstance().getSharePush();
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt("lotteryNum", lotteryNum);
				editor.putInt("userScore", userScore);
				editor.commit();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
		}
	}

	/**
	 * 查询消息个数
	 */
	final class CheckMessageQry implements Qry {
		@Override
		public void doQuery() {
			// Requests the unread counts with no parameters. The reply is handled in showResult or
			// showError.
			Map<String, Object> params = new HashMap<String, Object>();
			YibanAsyTask request = new YibanAsyTask(getActivity(), this);
			request.execute(new HttpQry("message_count", params));
		}
		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// A null reply hides both badges and leaves the stored counts and the tab dot
			// unchanged.
			if(jsonObj == null){
				tvMsgNumSingle.setVisibility(View.GONE);
				tvMsgNumDouble.setVisibility(View.GONE);
			}else{
				// optInt returns 0 for missing keys. The counts are saved before they are summed,
				// so other code can read them from the push preferences.
				systemNum = jsonObj.optInt("system");
				privateNum = jsonObj.optInt("private");

				SharedPreferences mPrefs = YibanApp.getInstance().getSharePush();
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt("systemNum", systemNum);
				editor.putInt("privateNum", privateNum);
				editor.commit();

				// Two badge views fit different widths. For example, system 3 and private 4 give
				// 7, which shows in the single badge. System 3 and private 8 give 11, which shows
				// in the double badge. A sum of 0 hides both.
				int sumNum = systemNum+privateNum;
				if(sumNum != 0){
					if(sumNum < 10){
						tvMsgNumSingle.setVisibility(View.VISIBLE);
						tvMsgNumDouble.setVisibility(View.GONE);
						tvMsgNumSingle.setText(""+sumNum);
					}else{
						tvMsgNumSingle.setVisibility(View.GONE);
						tvMsgNumDouble.setVisibility(View.VISIBLE);
						tvMsgNumDouble.setText(""+sumNum);
					}
				}else{
					tvMsgNumSingle.setVisibility(View.GONE);
					tvMsgNumDouble.setVisibility(View.GONE);
				}
				// The tab dot is cleared only when there is no coupon mark and no unread message.
				// Because CheckCouponQry makes the same decision, whichever reply arrives last
				// sets the dot.
				if(!flagCard && sumNum==0){
					FragmentIndicatior.flagMoreMsg(3, false);
				}else{
					FragmentIndicatior.flagMoreMsg(3, true);
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// On error both badges are hidden, while the stored counts and the tab dot keep their
			// previous values.
			tvMsgNumSingle.setVisibility(View.GONE);
			tvMsgNumDouble.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取抵用券标志
	 */
	final class CheckCouponQry implements Qry {
		@Override
		public void doQuery() {
			// The request is sent as "coupon_getMark" with no parameters and yields a single
			// boolean mark.
			Map<String, Object> params = new HashMap<String, Object>();
			YibanAsyTask request = new YibanAsyTask(getActivity(), this);
			request.execute(new HttpQry("coupon_getMark", params));
		}
		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj != null){
				// optBoolean returns false when "mark" is missing, which hides the coupon icon.
				// The value is saved under "mark" in the push preferences.
				flagCard = jsonObj.optBoolean("mark");

				SharedPreferences mPrefs = YibanApp.getInstance().getSharePush();
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean("mark", flagCard);
				editor.commit();

				if(flagCard == true){
					imgHasCard.setVisibility(View.VISIBLE);
				}else{
					imgHasCard.setVisibility(View.GONE);
				}

				// This uses the counts left by the last message reply, or 0 if none has arrived
				// yet. For example, mark false with system 0 and private 2 still sets the dot.
				if(!flagCard && systemNum==0 && privateNum==0){
					FragmentIndicatior.flagMoreMsg(3, false);
				}else{
					FragmentIndicatior.flagMoreMsg(3, true);
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// On error only the coupon icon is hidden. flagCard and the tab dot keep their
			// previous values.
			imgHasCard.setVisibility(View.GONE);
		}
	}
}
