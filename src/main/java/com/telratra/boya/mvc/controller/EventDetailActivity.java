/*
 * Shows one event's detail page and the actions on it. The event comes from the launching intent,
 * or from an "active_activeGet" request when an event id is passed. showUi then fills the text
 * fields and cover image and loads the first page of photos. Each server call is an inner Qry
 * class: doQuery posts a request through YibanAsyTask, and its callbacks dismiss the shared
 * msgDialog and update activity fields. Joining runs CheckUserLevel, then eventSignOperate; an
 * ActionEvent of type 1 received over EventBus then runs applySuccess and CheckCoupon. Cancelling
 * runs CheckCancelAct, then CancelAct. On leaving, back() posts the changed state and count
 * together with the caller's list index.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.BaseImageAdapter;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.Screening;
import com.telratra.boya.mvc.model.SignPerson;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.mvc.model.UserPhoto;
import com.telratra.boya.mvc.view.EcoGallery;
import com.telratra.boya.mvc.view.EcoGalleryAdapterView;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.MyGridView;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailActivity extends BaseActivity {
	private CustomTitleBar mTitleBar;
	private Context mContext;
	private TextView mEventTitle,mEventDate,mEventDateTwo,mLocation,mAppliedNum,mEventContent;
	private ImageView mEventImage,imgJoin,imgMore;
	private Event mEvent;
	/**
	 * index is the caller's list position and is echoed back in the ActionEvent posted by back().
	 * An eventId of -1 means no id was passed, so the Event from the intent is shown without a
	 * request.
	 */
	private int index,eventId;
	private CheckCancelAct mCheckCancel;
	/**
	 * isResult becomes true after a successful join and false after a successful cancel.
	 * flagCancel becomes true once a cancel succeeds. back() reads both to choose which
	 * ActionEvent to post.
	 */
	private boolean isResult,flagCancel;
	/**
	 * msgDialog is a single loading-dialog reference shared by every request. Each new request
	 * replaces it, and the callbacks dismiss whichever dialog is current.
	 */
	private Dialog msgDialog,cardDialog,cardGetDialog;
	private PersonAdapter personAdapter;
	private AlertDialog mUploadDialog;
	/**
	 * isUploading keeps a second photo upload or a second cancel from starting while one is
	 * pending. flagCard does the same for the coupon claim. isQuery stops the gallery from asking
	 * for another page before the last one answers.
	 */
	private boolean isUploading,flagNetting,flagCard,isQuery;
	//报名人员
	private ImageView imgPavilion,imgSign,imgPerson,imgPersonMore;
	private LinearLayout linearPerson,spinner;
	private MyGridView gvPerson;
	/**
	 * mPerson holds the applicants currently bound to the grid, either the first four or all of
	 * them. mData holds the full list last returned by the server.
	 */
	private List<SignPerson> mPerson;
	private MySignPerson mSignPerson;
	private List<SignPerson> mData;
	private EventPhotoQuery mPhotoQuery;
	//画廊相册
	private EcoGallery mGallery;
	private ImageAdapter mImageAdapter;
	private TextView userLevelDesTextView;
	private ScrollView svMain;
	protected DisplayImageOptions optionsEventDetail = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.event_detail_nopic) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.event_detail_nopic) // 设置图片加载/解码过程中错误时候显示的图片
			.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true) // 加载图片时会在内存中
																		// 加载缓存
			.cacheOnDisk(true)// 加载图片时会在硬盘中加载缓存
			.imageScaleType(ImageScaleType.EXACTLY) // 设置图片以如何的编码方式显示
			.considerExifParams(true) // 设置图片可以旋转角度
			.build();// 构建完成
	//多相机使用
	private static final int FROM_PHOTO = 1,FROM_LOCAL=2;
	//上传照片窗口相关
	private ImageView imgPhoto;
	/**
	 * This is the path of the photo to upload. An empty value means no photo has been chosen yet.
	 */
	private String photoName="";
	private Bitmap photoBmp;
	/**
	 * Captured photos and recompressed picked photos are written to this directory. The upload
	 * dialog's buttons create it when it is missing.
	 */
	private String picPath = Environment.getExternalStorageDirectory()+ "/boya";
	/**
	 * These are the gallery photos. A refresh replaces the list and a load-more appends to it.
	 */
	private List<UserPhoto> mList;
	private static final int MODE_REFRESH = 0;
	private static final int MODE_MORE = 1;
	/**
	 * This is the page size for the photo list. The gallery's load-more check uses the same
	 * number, 10, as a literal.
	 */
	private static final int limit = 10;
	/**
	 * offset is the start index of the next photo page: 0 on a refresh and mList.size() on a
	 * load-more. currentMode tells showResult whether to replace the list or append to it.
	 */
	private int offset = 0, currentMode;
	/**
	 * Each instance holds its own expand/collapse state for the description. The
	 * arrow click reads it to pick the next step.
	 */
	private int mState = SHRINK_UP_STATE;
	/**
	 * These are the two values used by both mState and activeTimeState.
	 */
	private static final int SHRINK_UP_STATE = 1;
	private static final int SPREAD_STATE = 2;
	/**
	 * Holds this instance's expand/collapse state of the screening times, separate
	 * from mState.
	 */
	private int activeTimeState = SHRINK_UP_STATE;

	
	/**
	 * The handler is used only to post Runnables. These are the 500 ms layout checks in showUi and
	 * the dialog updates from the compression thread. Incoming messages are ignored.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

		};

	};
	
	//判断是否有登录
	private boolean flagLogin;
	// 是否展开了人员报名
	private Boolean flagPerson=false,flagMorePerson=false;
	//活动时间
	private String activeTime = "";
	private ImageView imgActiveTimeMore;

	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(getActivity());
	}
	@Override
	public void initIntentParam(Intent intent) {
		// Both ints default to -1 when missing. An eventId of -1 later makes setViewStatus render
		// the serialized Event directly.
		mEvent = (Event) intent.getSerializableExtra("event");
		index = intent.getIntExtra("index", -1);
		eventId = intent.getIntExtra("eventId", -1);
		Log.d(TAG, "eventId = " + eventId);
	}
	final CustomTitleBar.OnTitleBarBackListener onTitleBarBackListener = new CustomTitleBar.OnTitleBarBackListener() {
		@Override
		public void onBtnBackPressed() {
			// The title-bar back arrow goes through the same back() path as the hardware key, so
			// the result event is posted either way.
			back();
		}
	};
	@Override
	public void initView() {
		flagLogin = false;
		// Registering here lets both onEventMainThread overloads receive events. onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_event);
		// 设置顶部状态栏颜色
		Util.systemBarTint(new SystemBarTintManager(this),
				R.color.navi_green);
		mContext = this;
		ShareSDK.initSDK(this);
		ShareSDK.setConnTimeout(5000);
		ShareSDK.setReadTimeout(10000);
		mCheckCancel = new CheckCancelAct();
		mPerson = new ArrayList<SignPerson>();
		mSignPerson = new MySignPerson();
		mData = new ArrayList<SignPerson>();
		mPhotoQuery = new EventPhotoQuery();
		mList = new ArrayList<UserPhoto>();
		mImageAdapter = new ImageAdapter();
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this, onTitleBarBackListener);
		mTitleBar.setCenterTitle(getResources().getString(
				R.string.page_event_detail_title));
		mTitleBar.displayRightItem(true);
		mTitleBar.displayRightBtn(true);
		mTitleBar.setRightBtnIcon(R.drawable.icon_share);
		
		mEventTitle = (TextView) findViewById(R.id.tv_event_title);
		mEventDate = (TextView) findViewById(R.id.tv_event_date);
		mEventDateTwo = (TextView) findViewById(R.id.tv_eventdate_two);
		svMain = (ScrollView) findViewById(R.id.svMain);
		// The scroll content stays hidden until showUi receives an event with a nonzero id.
		svMain.setVisibility(View.GONE);
		spinner = (LinearLayout) findViewById(R.id.loading);
		mLocation = (TextView) findViewById(R.id.tv_location);
		mAppliedNum = (TextView) findViewById(R.id.tv_join_num);
		userLevelDesTextView = (TextView) findViewById(R.id.userlevel_des_textview);
		mEventImage = (ImageView) findViewById(R.id.iv_image);
		mEventContent = (TextView) findViewById(R.id.tv_desc);
		//相册
		mGallery = (EcoGallery) findViewById(R.id.gallery);
		mGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(EcoGalleryAdapterView<?> parent,
					View view, int position, long id) {
				// Load-more fires when the selection reaches the last item and at least 10 photos
				// are loaded. For example, with 10 photos, selecting position 9 asks for offset
				// 10. isQuery blocks repeats until EventPhotoQuery.showSuggestMsg clears it.
				if (mGallery.getCount() >= 10 && position == mGallery.getCount()-1 && !isQuery) {
					isQuery = true;
					mPhotoQuery.queryMore();
				}
			}
			@Override
			public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

			}
		});
		mGallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(EcoGalleryAdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent(mContext,EventPhotoActivity.class);
				// The whole list and the tapped position are passed so the next screen can page
				// through every loaded photo.
				mIntent.putExtra("photoList", (Serializable)mList);
				mIntent.putExtra("index", position);
				startActivity(mIntent);
			}
		});
		mGallery.setSpacing(20);
		mGallery.setAdapter(mImageAdapter);
		imgJoin = (ImageView) findViewById(R.id.img_icon_join);
		imgJoin.setOnClickListener(onClickListener);
		imgMore = (ImageView) findViewById(R.id.imgMore);
		//导游和报名
		imgPavilion = (ImageView) findViewById(R.id.imgPavi);
		imgSign = (ImageView) findViewById(R.id.imgSign);
		imgPavilion.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// A placeId of 0 means the event has no pavilion, so a toast replaces the request.
				if(mEvent.getPlaceId() == 0){
					Toast.makeText(mContext, R.string.no_pavilion, Toast.LENGTH_SHORT).show();
				}else{
					msgDialog = Util.createLoadingDialog(
							mContext,
							mContext.getResources().getString(
									R.string.msg_loading));
					msgDialog.show();
					QueryPavilion queryPavilion = new QueryPavilion();
					queryPavilion.doQuery();
				}
			}
		});
		imgSign.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// An empty uname is treated as a visitor. A signed-in user requests location type
				// 8, which returns in onEventMainThread(ActionLocation) and starts SignEvent.
				// SignEvent then dismisses this loading dialog.
				if (!"".equals(User.getCurrentUser().uname)) {
					msgDialog = Util.createLoadingDialog(mContext, mContext
							.getResources().getString(R.string.msg_loading));
					msgDialog.show();
					YibanApp.getInstance().getLocation(8);
				} else {// 游客模式
					flagLogin = true;
					// loginType 105 is passed to the login screen. An ActionEvent of type 105
					// received later reloads the event through MyEventInfo.
					Intent mIntent = new Intent(getActivity(),
							LoginActivity.class);
					mIntent.putExtra("loginType", 105);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});
		imgPerson = (ImageView) findViewById(R.id.imgPerson);
		imgPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel only responds when the event has sign-ups. Opening it clears both
				// lists and refetches the first 10 applicants, so it reflects the server each
				// time. Closing it only hides the panel.
				if(mEvent.getSigup_num() != 0){
					flagPerson = !flagPerson;
					if(flagPerson){
						msgDialog = Util.createLoadingDialog(mContext,
								mContext.getResources().getString(
										R.string.msg_loading));
						msgDialog.show();
						//清空数据，刷新
						mData.clear();
						mPerson.clear();
						mSignPerson.doQuery();
					}else{
						linearPerson.setVisibility(View.GONE);
					}						
				}
			}
		});
		linearPerson = (LinearLayout) findViewById(R.id.linearPerson);
		//用户Gridview
		gvPerson = (MyGridView) findViewById(R.id.gvPerson);
		personAdapter = new PersonAdapter();
		imgPersonMore = (ImageView) findViewById(R.id.imgPersonMore);
		imgPersonMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap alternates between the full list and the first four.
				flagMorePerson = !flagMorePerson;
				if (flagMorePerson) {
					showAllPerson();
				} else {
					showFourPerson();
				}
			}
		});
		tvScore = (TextView) findViewById(R.id.tv_score);
	}
	private TextView tvScore;
	/**
	 * 1 = 已报名 2 = 可报名 3= 已过期 4= 未开始 5= 报名已满 6 = 活动结束  
	 */
	private void applySuccess(){
		// State 1 means signed up, and the count rises by one locally. isResult is set so back()
		// reports the change to the caller.
		mEvent.setState(1);
		mEvent.setSigup_num(mEvent.getSigup_num()+1);
		setAppliedBtnState();//设置报名按钮状态
		isResult = true;
		mAppliedNum.setText(""+mEvent.getSigup_num());
		// The existing loading dialog is reused when present. CheckCoupon.showSuggestMsg dismisses
		// it.
		if (msgDialog == null) {
			msgDialog = Util.createLoadingDialog(mContext,
					mContext.getResources().getString(R.string.msg_loading));
		}
		msgDialog.show();
		//报名成功，则抽奖券
		CheckCoupon checkCoupon = new CheckCoupon();
		checkCoupon.doQuery();
	}
	@Override
	protected void onDestroy() {
		// Teardown unregisters from EventBus, stops the share SDK and frees the decoded upload
		// bitmap.
		EventBus.getDefault().unregister(this);
		ShareSDK.stopSDK(mContext);
		if(photoBmp != null && !photoBmp.isRecycled()){
			photoBmp.recycle();
			photoBmp = null;
		}
		super.onDestroy();
	}
	@Override
	public void setViewStatus() {
		// The loading dialog is shown first. With no eventId, showUi renders the intent's event at
		// once; otherwise MyEventInfo fetches it and calls showUi.
		msgDialog = Util.createLoadingDialog(mContext,
				mContext.getResources().getString(R.string.msg_loading));
		msgDialog.show();
		if (eventId == -1) {
			showUi();
		} else {
			MyEventInfo mEventInfo = new MyEventInfo();
			mEventInfo.doQuery();
		}
	}

	private void showUi() {
		if (mEvent != null) {
			// The content is revealed and the dialog dismissed only for a nonzero eid.
			if(mEvent.getEid() != 0){
				svMain.setVisibility(View.VISIBLE);
				if (msgDialog != null && msgDialog.isShowing()) {
					msgDialog.dismiss();
				}
			}
			userLevelDesTextView.setText(mEvent.getUserLevel() + "");
			tvScore.setText("报名需消耗学分：" + mEvent.getEventScore());
			// The share button needs a signed-in user. It requests location type 7, and
			// onEventMainThread(ActionLocation) then builds the share sheet.
			mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!"".equals(User.getCurrentUser().uname)) {
						msgDialog = Util.createLoadingDialog(mContext,
								mContext.getResources().getString(
										R.string.msg_loading));
						msgDialog.show();
						YibanApp.getInstance().getLocation(7);
					} else {// 游客模式
						flagLogin = true;
						Intent mIntent = new Intent(getActivity(),
								LoginActivity.class);
						mIntent.putExtra("loginType", 105);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
					}
				}
			});// 设置分享按钮监听器
			mEventTitle.setText(mEvent.getTitle());
			// With screenings, each one adds a line formatted from page_event_time2 with its start
			// and end times, so three screenings give three lines. Without screenings, one range
			// is built from the event's own date and time fields.
			if (mEvent.getScreening() != null
					&& mEvent.getScreening().size() != 0) {
				for (int i = 0; i < mEvent.getScreening().size(); i++) {
					String startTime = ((Screening) mEvent.getScreening().get(i))
							.getAcTime();
					String endTime = ((Screening) mEvent.getScreening().get(i))
							.getAcEndTime();
					activeTime += getResources().getString(
							R.string.page_event_time2, startTime, endTime);
					activeTime = activeTime + "\n";
				}
				mEventDate.setText(activeTime);
				activeTime = "";
			} else {
				mEventDate.setText(getResources().getString(
						R.string.page_event_time2,
						mEvent.getTime() + " " + mEvent.getAc_time_time(),
						mEvent.getEndtime() + " "
								+ mEvent.getAc_endtime_time()));
			}
			// This second date line shows the sign-up window from siguptime to regtime.
			mEventDateTwo.setText(getResources().getString(
					R.string.page_event_time2,
					mEvent.getSiguptime() + " "
							+ mEvent.getAc_siguptime_time(), mEvent.getRegtime()
							+ " " + mEvent.getRegtimeOther()));

			// An empty or null address shows the no-data string instead.
			if (!"".equals(mEvent.getAddress())
					&& mEvent.getAddress() != null) {
				mLocation.setText(mEvent.getAddress());
			} else {
				mLocation.setText(mContext.getResources().getString(
						R.string.xlistview_footer_hint_nodata));
			}
			mAppliedNum.setText(String.valueOf(mEvent.getSigup_num()));
			mEventContent.setText(mEvent.getDesc());
			// The line count is read after 500 ms, once the text has been laid out. The arrow
			// appears only when the description measures exactly 5 lines, the height it is clamped
			// to when collapsed.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mEventContent.getLineCount() == 5) {
						imgMore.setVisibility(View.VISIBLE);
					} else {
						imgMore.setVisibility(View.GONE);
					}
				}
			}, 500);
			imgMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collapsing restores the 5-line limit and expanding removes it. requestLayout
					// makes the ScrollView remeasure.
					if(mState == SPREAD_STATE ){
						mEventContent.setMaxLines(5);
						mEventContent.requestLayout();
						imgMore.setImageResource(R.drawable.bt_desc_down);
						mState = SHRINK_UP_STATE;
					}else if(mState == SHRINK_UP_STATE){
						mEventContent.setMaxLines(Integer.MAX_VALUE);
						mEventContent.requestLayout();
						imgMore.setImageResource(R.drawable.bt_desc_up);
						mState = SPREAD_STATE;
					}
				}
			});
			setAppliedBtnState();//设置报名按钮状态
			// Image URLs containing "nopic" use the local placeholder without a network load.
			// Otherwise the spinner is visible only while the load runs.
			if (!mEvent.getImage().contains("nopic")) {
				imageLoader.displayImage(mEvent.getImage(), mEventImage,
						optionsEventDetail, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								spinner.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}

						});
			} else {
				mEventImage.setImageResource(R.drawable.event_detail_nopic);
			}
			// Paging is reset so the first photo page replaces any earlier list.
			currentMode = MODE_REFRESH;
			offset = 0;
			mPhotoQuery.doQuery();
		}
		// This runs even when mEvent is null, so the time arrow's listener is always attached.
		imgActiveTimeMore = (ImageView) findViewById(R.id.imgactivetimemore);
		Log.e(TAG, "mEventDate = " + mEventDate.getLineCount());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "mEventDate = " + mEventDate.getLineCount());
				// More than 3 screenings shows the arrow. Collapsing clamps the date text to 3
				// lines, matching that threshold.
				if (mEvent != null && mEvent.getScreening() != null
						&& mEvent.getScreening().size() > 3) {
					imgActiveTimeMore.setVisibility(View.VISIBLE);
				} else {
					imgActiveTimeMore.setVisibility(View.GONE);
				}
			}
		}, 500);
		imgActiveTimeMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activeTimeState == SPREAD_STATE) {
					mEventDate.setMaxLines(3);
					mEventDate.requestLayout();
					imgActiveTimeMore.setImageResource(R.drawable.bt_desc_down);
					activeTimeState = SHRINK_UP_STATE;
				} else if (activeTimeState == SHRINK_UP_STATE) {
					mEventDate.setMaxLines(Integer.MAX_VALUE);
					mEventDate.requestLayout();
					imgActiveTimeMore.setImageResource(R.drawable.bt_desc_up);
					activeTimeState = SPREAD_STATE;
				}
			}
		});
	}
	//设置报名按钮的状态
	private void setAppliedBtnState(){
		Log.d(TAG, "STATE====="+mEvent.getState());
		// Only states 1 (cancel) and 2 (join) leave the button clickable. Any unlisted state
		// leaves the button as it was.
		switch (mEvent.getState()) {
		case 1://已报名
			imgJoin.setClickable(true);
			imgJoin.setImageResource(R.drawable.btn_act_cancel);
			break;
		case 2://可报名
			imgJoin.setClickable(true);
			imgJoin.setImageResource(R.drawable.btn_act_join);
			break;
		case 3://已过期
			imgJoin.setClickable(false);
			imgJoin.setImageResource(R.drawable.btn_act_overdue);
			break;
		case 4://未开始
			imgJoin.setClickable(false);
			imgJoin.setImageResource(R.drawable.btn_act_nostart);
			break;
		case 5://满员
			imgJoin.setClickable(false);
			imgJoin.setImageResource(R.drawable.btn_act_full);
			break;
		case 6://已结束
			imgJoin.setClickable(false);
			imgJoin.setImageResource(R.drawable.btn_act_end);
			break;

		default:
			break;
		}
	}
	final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Visitors are sent to login. A signed-in user in state 1 starts the cancel check, and
			// in state 2 starts the level check. Other states do nothing here.
			if (!"".equals(User.getCurrentUser().uname)) {
				if (mEvent.getState() == 1) {
					msgDialog = Util.createLoadingDialog(mContext, mContext
							.getResources().getString(R.string.msg_loading));
					msgDialog.show();
					mCheckCancel.doQuery();
				} else if (mEvent.getState() == 2) {//点击报名多操作
					CheckUserLevel checkUserLevel = new CheckUserLevel();
					checkUserLevel.doQuery();
				}
			} else {// 游客模式
				flagLogin = true;
				Intent mIntent = new Intent(getActivity(), LoginActivity.class);
				mIntent.putExtra("loginType", 105);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
		}
	};

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		Log.d(TAG, "EventDetailActivity isResult===="+isResult);
		// After a join, the event carries flagResult true. After a cancel with no later join, it
		// carries flagCancel. For example, cancel then rejoin leaves both flags true, and the
		// first branch wins without the cancel flag. With neither flag set, nothing is posted.
		if (isResult) {
			ActionEvent actionEvent = new ActionEvent(2);
			actionEvent.setIndex(index);
			actionEvent.setSign(mEvent.getSigup_num());
			actionEvent.setState(mEvent.getState());
			actionEvent.setFlagResult(isResult);
			EventBus.getDefault().post(actionEvent);
		} else if(flagCancel){
			ActionEvent actionEvent = new ActionEvent(2);
			actionEvent.setIndex(index);
			actionEvent.setSign(mEvent.getSigup_num());
			actionEvent.setState(mEvent.getState());
			actionEvent.setFlagResult(isResult);
			actionEvent.setFlagCancel(flagCancel);
			EventBus.getDefault().post(actionEvent);
		}
		// ActionEvent 106 is posted at most once per visitor login prompt.
		if(flagLogin){
			flagLogin = false;
			EventBus.getDefault().post(new ActionEvent(106));
		}
		finish();
	}

	/**
	 * This query pages through the event's photos using the shared offset, limit and currentMode
	 * fields.
	 */
	final class EventPhotoQuery implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			params.put("offset", offset);
			params.put("limit", limit);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_photoList", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Clearing isQuery here, on every response, lets the gallery request the next page.
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			isQuery =false;
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// An empty or null page leaves the list untouched, so reaching the end just stops
			// growth. After a refresh, the gallery is centred. For example, with 10 photos it
			// selects position 5.
			if(jsonObj != null) {
				JSONArray jsonArray = jsonObj.optJSONArray("photoList");
				List<UserPhoto> mData = UserPhoto.getUserPhotoListFromJsonObj(jsonArray);
				if (mData != null && mData.size() != 0) {
					if (currentMode == MODE_REFRESH) {
						mList = mData;
					} else if (currentMode == MODE_MORE) {
						if (mList == null) {
							mList = mData;
						} else {
							mList.addAll(mList.size(), mData);
						}
					}
					mImageAdapter.notifyDataSetChanged();
					if (currentMode == MODE_REFRESH) {
						mGallery.setSelection(mGallery.getCount() / 2);
					}
				}
			}

		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
		/**
		 * The next page starts at the current size. For example, with 10 photos loaded it requests
		 * offset 10 and limit 10.
		 */
		public void queryMore() {
			currentMode = MODE_MORE;
			offset = mList.size();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			params.put("offset", offset);
			params.put("limit", limit);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_photoList", params));
		}
	}

	/**
	 * Only the first 10 applicants are ever requested, so "show all" means up to ten.
	 */
	final class MySignPerson implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", mEvent.getEid());
			params.put("offset", 0);
			params.put("size", 10);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_applicants", params));

		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj != null) {
				// The server list replaces mData, and the grid then starts in its four-item view.
				mData = SignPerson.getSignPersonListFromJsonObj(jsonObj.optJSONArray("users"));
				showFourPerson();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}

	}

	/**
	 * More than 4 applicants shows the first four with the expand arrow; for example, 6 applicants
	 * show 4. Between 1 and 4 applicants shows them all and hides the arrow. An empty list leaves
	 * mPerson empty and binds no adapter. flagMorePerson is reset so the next arrow tap expands.
	 */
	private void showFourPerson() {
		flagMorePerson = false;
		if (mData != null) {
			imgPersonMore.setImageResource(R.drawable.bt_desc_down);
			linearPerson.setVisibility(View.VISIBLE);
			mPerson.clear();
			if (mData.size() > 4) {
				for (int i = 0; i < 4; i++) {
					mPerson.add(mData.get(i));
				}
				imgPersonMore.setVisibility(View.VISIBLE);
			} else if(mData.size() > 0 && mData.size() <= 4){
				mPerson.addAll(mData);
				imgPersonMore.setVisibility(View.GONE);
			}
			if(mPerson.size() != 0){
				// Setting the adapter again rebinds the grid to the refilled mPerson.
				gvPerson.setAdapter(personAdapter);
			}
		} 
	}

	/**
	 * This copies every fetched applicant into the bound list and refreshes the grid in place.
	 */
	private void showAllPerson() {
		imgPersonMore.setImageResource(R.drawable.bt_desc_up);
		mPerson.clear();
		mPerson.addAll(mData);
		personAdapter.notifyDataSetChanged();
	}

	/**
	 * Sign-in sends the app's last known coordinates with the event id. Its only feedback is a
	 * toast of the server message.
	 */
	final class SignEvent implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("longitude", YibanApp.getInstance().getLongitude());
			params.put("latitude", YibanApp.getInstance().getLatitude());
			params.put("activeid", mEvent.getEid());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_sign", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			showToast(result.message);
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
	 * 获取优惠卷信息
	 * 
	 *
	 */
	final class CheckCoupon implements Qry {

		@Override
		public void doQuery() {
			// The coupon check sends no parameters.
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("Coupon_isEmpty", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj != null){
				// A true data.result offers the coupon. The dialog is built once and reused. It is
				// not cancelable, so only its two buttons close it.
				boolean flagGet  = jsonObj.optJSONObject("data").optBoolean("result");
				if(flagGet){
					if(cardDialog == null){
						View cardView = LayoutInflater.from(mContext).inflate(R.layout.dialog_card, null);
						ImageView imgGet = (ImageView) cardView.findViewById(R.id.imgGetCard);
						ImageView imgCancel = (ImageView) cardView.findViewById(R.id.imgNoCard);
						//领取优惠券
						imgGet.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// flagCard blocks a second claim until GetMyCard.showSuggestMsg
								// resets it.
								if(!flagCard){
									flagCard = true;
									GetMyCard mGetMyCard = new GetMyCard();
									mGetMyCard.doQuery();
								}
							}
						});
						//取消领取优惠券
						imgCancel.setOnClickListener(new View.OnClickListener() {		
							@Override
							public void onClick(View v) {
								cardDialog.dismiss();
							}
						});
						cardDialog = new AlertDialog.Builder(mContext).setView(cardView).create();
						cardDialog.setCancelable(false);//屏蔽掉返回键
					}
					cardDialog.show();
				} 
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}

	}
	/**
	 * 领取优惠券
	 * 
	 *
	 */
	final class GetMyCard implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("activeId", mEvent.getEid());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("coupon_addCoupon", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Every response clears the claim guard and closes the offer dialog.
			flagCard = false;
			if (cardDialog != null && cardDialog.isShowing()) {
				cardDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj != null){
				// A toast shows the server message. The result dialog is built once and reused.
				Toast.makeText(mContext, ""+jsonObj.optJSONObject("data").optString("message"), Toast.LENGTH_SHORT).show();
				if(cardGetDialog == null){
					View cardView = LayoutInflater.from(mContext).inflate(R.layout.dialog_card_get, null);
					TextView tvCard = (TextView) cardView.findViewById(R.id.tvCard);
					ImageView imgClose = (ImageView) cardView.findViewById(R.id.imgClose);
					tvCard.setText(""+jsonObj.optJSONObject("data").optString("title"));
					ImageView imgDetail = (ImageView) cardView.findViewById(R.id.imgDetail);
					
					//关闭窗口
					imgClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cardGetDialog.dismiss();
						}
					});
					imgDetail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {						
							cardGetDialog.dismiss();
							//跳转至我的优惠券
							Intent intent = new Intent(mContext, MyCouponActivity.class);
							startActivity(intent);
						}
					});
					cardGetDialog = new AlertDialog.Builder(mContext).setView(cardView).create();
				}
				// The title is set again after show because a reused dialog would otherwise keep
				// the first result's title.
				cardGetDialog.show();
				((TextView) cardGetDialog.findViewById(R.id.tvCard)).setText(""+jsonObj.optJSONObject("data").optString("title"));
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}

	}
	/**
	 * A bindpassport value of 1 goes straight to AppliedActivity. Otherwise a dialog offers
	 * binding (BandPassPortActivity with type 1) or continuing to AppliedActivity without binding.
	 */
	private void eventSignOperate() {
		User user = User.getCurrentUser();
		Log.d(TAG, "user.bindpassport=====>" + user.bindpassport);
		if (user.bindpassport == 1) {// 已绑定护照，直接报名
			Intent intent = new Intent(EventDetailActivity.this,
					AppliedActivity.class);
			intent.putExtra("index", index);
			intent.putExtra("event", mEvent);
			startActivity(intent);
		} else {// 未绑定，要先提示绑定护照
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.info_nopassport)
					.setPositiveButton(
							mContext.getResources().getString(
									R.string.info_bind),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent mIntent = new Intent(
											EventDetailActivity.this,
											BandPassPortActivity.class);
									mIntent.putExtra("event", mEvent);
									mIntent.putExtra("type", 1);
									startActivity(mIntent);
								}
							})
					.setNegativeButton(
							mContext.getResources().getString(
									R.string.info_unbind),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											EventDetailActivity.this,
											AppliedActivity.class);
									intent.putExtra("index", index);
									intent.putExtra("event", mEvent);
									startActivity(intent);
								}
							});
			builder.show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FROM_PHOTO means the camera wrote to the photoName chosen before launch, which needs
		// mounted storage. FROM_LOCAL resolves the picked URI to a file path. Both paths then go
		// to compressImageToFile.
		String sdStatus = Environment.getExternalStorageState();
		switch (requestCode) {
		case FROM_PHOTO:
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {// 检测sd是否可用
				Toast.makeText(mContext, "SD卡读取错误！", Toast.LENGTH_SHORT).show();
				return;
			}
			Log.d(TAG, "photoName111======>"+photoName);
			compressImageToFile(false);
			break;
		case FROM_LOCAL:
			if (data != null) {
				Uri uri = data.getData();
				photoName = getAbsoluteImagePath(uri);
				Log.d(TAG, "photoName222======>"+photoName);
				compressImageToFile(true);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The photo is decoded at 1/4 size in each dimension; for example, 4000x3000 becomes 1000x750.
	 * It is then shown in the dialog, and tag "1" marks it ready. If decoding fails, the dialog
	 * closes and the tag stays "0".
	 */
	private void compressImageToFile(final boolean isLocal) {
		if (photoName != null && !"".equals(photoName)) {
			msgDialog = Util.createLoadingDialog(mContext, mContext
					.getResources().getString(R.string.msg_loading));
			msgDialog.show();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			photoBmp = BitmapFactory.decodeFile(photoName, options);
			if (photoBmp == null) {
				if (msgDialog != null && msgDialog.isShowing()) {
					msgDialog.dismiss();
				}
			} else {
				imgPhoto.setImageBitmap(photoBmp);
				imgPhoto.setTag("1");
				if(isLocal){
					// A picked gallery image is written to a new timestamped JPEG file under
					// picPath. The source file is never overwritten.
					photoName = picPath + "/" + System.currentTimeMillis() + ".jpg";
				}
				//图片压缩成文件
				new Thread(){
					public void run() {
						// The JPEG is written off the main thread at quality 100. Both outcomes
						// post their dialog and tag changes back through mHandler, because views
						// must change on the UI thread.
						FileOutputStream outputStream = null;
						try {
							outputStream = new FileOutputStream(photoName);
							photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (msgDialog != null && msgDialog.isShowing()) {
										msgDialog.dismiss();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Tag "0" makes the upload button refuse, since no file was
									// written.
									imgPhoto.setTag("0");
									if (msgDialog != null && msgDialog.isShowing()) {
										msgDialog.dismiss();
									}
								}
							});
						} finally {
							if (outputStream != null) {
								try {
									outputStream.flush();
									outputStream.close();
								} catch (Exception e) {
									e.printStackTrace();
								} 
							} 
						}
					};
				}.start();
			}
		}
	}
	/**
	 * 从本地获取图片路径
	 */
	private String getAbsoluteImagePath(Uri uri) {
		// The picked URI is queried for its MediaStore DATA column, and the first row's value is
		// returned as the file path.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	/**
	 * 上传凭证图片
	 * 
	 *
	 */
	final class UploadPhoto implements Qry {

		@Override
		public void doQuery() {
			// The event id and local file path are sent. Every response resets the tag, path and
			// guard and closes both dialogs, so the dialog must be reopened for another upload.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			params.put("path", photoName);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_uploadPhoto", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			imgPhoto.setTag("0");
			photoName = "";
			showToast(result.message);
			isUploading = false;
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			if (mUploadDialog != null && mUploadDialog.isShowing()) {
				mUploadDialog.dismiss();
			}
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
	 * 验证是否可以上传图片
	 * 
	 *
	 */
	final class ValidUpload implements Qry {

		@Override
		public void doQuery() {
			// This asks the server whether this event accepts photos. Only a successful result
			// builds the upload dialog.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_uploadPhotoCheck", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// flagNetting is cleared on every response.
			flagNetting = false;
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			View mView = LayoutInflater.from(mContext).inflate(
					R.layout.dialog_upload_pic, null);
			Button btnPhoto = (Button) mView.findViewById(R.id.btnPhoto);
			Button btnLocal = (Button) mView.findViewById(R.id.btnLocal);
			imgPhoto = (ImageView) mView.findViewById(R.id.imgPhoto);
			// Tag "0" means no photo yet; compressImageToFile sets "1".
			imgPhoto.setTag("0");
			btnPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent photoIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// A timestamped name is chosen before launching the camera. EXTRA_OUTPUT makes
					// the camera write the full image to that file. The directory is created first
					// so the write can succeed.
					photoName = picPath + "/" + System.currentTimeMillis()
							+ ".jpg";
					File file = new File(picPath);
					if (!file.exists()) {
						file.mkdir();
					}
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(photoName)));
					photoIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(photoIntent, FROM_PHOTO);
				}
			});
			btnLocal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File file = new File(picPath);
					if (!file.exists()) {
						file.mkdir();
					}
					Intent localIntent = new Intent(
							"android.intent.action.PICK", null);
					localIntent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					// The picked image is handled in onActivityResult under FROM_LOCAL.
					startActivityForResult(localIntent, FROM_LOCAL);
				}
			});
			mUploadDialog = new AlertDialog.Builder(mContext)
					.setView(mView)
					.setPositiveButton(R.string.photo_upload_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Upload proceeds only once a photo has been decoded and
									// marked with tag "1". isUploading blocks repeated taps.
									if(String.valueOf(imgPhoto.getTag()).equals("0")){
										Toast.makeText(mContext, R.string.photo_null_info, Toast.LENGTH_SHORT).show();
									}else{
										if(!isUploading){//正在上传的时候不让点击
											isUploading = true;
											msgDialog = Util.createLoadingDialog(
													mContext,
													mContext.getResources()
															.getString(
																	R.string.upload_photo_ing));
											msgDialog.show();
											UploadPhoto mUploadPhoto = new UploadPhoto();
											mUploadPhoto.doQuery();
										}							
									}
								}
							})
					.setNegativeButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			mUploadDialog.show();
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}

	}
	/**
	 * 参加活动
	 * 
	 *
	 */
	final class CheckUserLevel implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("activeid", mEvent.getEid());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_checkUserLevel", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			// Response 211 sends the user to login and shows the message. Response 1 continues to
			// eventSignOperate. Any other response only closes the dialog.
			if (result.response == 211) {// sesioid 失效
				Intent mIntent = new Intent(getActivity(), LoginActivity.class);
				mIntent.putExtra("loginType", 105);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
				showToast(result.message);
			} else if (result.response == 1) {
				eventSignOperate();
			}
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
	 * 取消报名前确认
	 * 
	 *
	 */
	final class CheckCancelAct implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ac_id", mEvent.getEid());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_removeCheck", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj != null){
				// The server's message becomes the confirmation text. OK starts CancelAct, guarded
				// by isUploading, the same flag the photo upload uses. Cancel or the first
				// back-key press just closes the dialog.
				String validMsg = jsonObj.optString("msg");
				Dialog dialog = new AlertDialog.Builder(mContext).setMessage(validMsg)
						.setPositiveButton(R.string.common_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {// 确定
										if (!isUploading) {// 正在上传的时候不让点击
											isUploading = true;
											dialog.dismiss();
											msgDialog = Util.createLoadingDialog(
													mContext,
													mContext.getResources()
															.getString(
																	R.string.msg_loading));
											msgDialog.show();
											CancelAct cancelAct = new CancelAct();
											cancelAct.doQuery();
										}
									}
								})
						.setNeutralButton(R.string.common_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK
										&& event.getRepeatCount() == 0) {
									dialog.dismiss();
									return true;
								}
								return false;
							}
						}).create();
				dialog.show();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}

	}

	final class CancelAct implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ac_id", mEvent.getEid());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_remove", params));
		}

		/**
		 * isUploading is cleared on every response so another cancel can start.
		 */
		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			isUploading = false;
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// A cancel resets the event to state 2, re-enables the join button and lowers the
			// count by one, for example 12 to 11. It clears isResult and sets flagCancel for
			// back().
			if(jsonObj != null){
				flagCancel = true;
				String validMsg = jsonObj.optString("msg");
				Log.d(TAG, "validMsg===="+validMsg+"---mEvent.getSigup_num()==="+mEvent.getSigup_num());
				showToast(validMsg);
				imgJoin.setImageResource(R.drawable.btn_act_join);
				imgJoin.setClickable(true);
				mEvent.setState(2);
				mEvent.setSigup_num(mEvent.getSigup_num()-1);
				isResult = false;
				mAppliedNum.setText(""+mEvent.getSigup_num());
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// A failed cancel clears flagCancel so back() does not report it.
			flagCancel = false;
			showToast(msg);
		}

	}

	public void onEventMainThread(ActionEvent action) {

		Log.d("EventDetailActivity", "EventDetailActivity");
		// Type 1 records a successful join. Type 105 reloads the event, taking the id from mEvent
		// when none was passed. Type 109 clears the pending login flag.
		if(action.getType() == 1){
			applySuccess();			
		}else if(action.getType() == 105){
			msgDialog = Util.createLoadingDialog(mContext, mContext
					.getResources().getString(R.string.msg_loading));
			msgDialog.show();
			if(eventId == -1){
				eventId = mEvent.getEid();
			}
			MyEventInfo mEventInfo = new MyEventInfo();
			mEventInfo.doQuery();
		}else if(action.getType() == 109){
			flagLogin = false;
		}
	}
	public void onEventMainThread(ActionLocation action) {

		Log.d("EventDetailActivity", "ActionLocation");
		// Type 7 is the share request and opens the share sheet with the event's text, links,
		// image and current coordinates. Type 8 is the sign-in request and sends SignEvent.
		if (action.getType() == 7) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			OnekeyShare oks = new OnekeyShare();

			oks.setShareContent(mEvent.getShareContent());
			oks.setMobileShareContent(mEvent.getMobileShareContent());
			oks.setNotification(R.drawable.push, "Boya");
			oks.setTitle(mEvent.getTitle());
			oks.setTitleUrl(mEvent.getShareUrl());

			oks.setImageUrl(mEvent.getImage());
			oks.setUrl(mEvent.getMobileShareUrl());

			oks.setSiteUrl(mEvent.getShareUrl());

			oks.setText(mEvent.getShareContent());
			oks.setComment("boya");
			oks.setSite("app");
			oks.setLatitude((float) YibanApp.getInstance()
					.getLatitude());
			oks.setLongitude((float) YibanApp
					.getInstance().getLongitude());
			oks.setSilent(false);

			oks.setTheme(OnekeyShareTheme.CLASSIC);
			oks.show(mContext);

		} else if (action.getType() == 8) {
			SignEvent mSignEvent = new SignEvent();
			mSignEvent.doQuery();
		}

	}

	/**
	 * This holder caches the one ImageView of a gallery item.
	 */
	class ViewHolder {

		ImageView imgPic;

	}

	/**
	 * This holder caches an applicant cell's avatar, divider, name and client views.
	 */
	private class PersonHolder {

		ImageView imgIcon, imgLine;
		TextView tvName, tvClient;
	}

	/**
	 * PersonAdapter renders mPerson, not mData, so the grid shows whichever subset was last copied
	 * in.
	 */
	private class PersonAdapter extends BaseImageAdapter {
		public LayoutInflater mInflater;

		public PersonAdapter() {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mPerson.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PersonHolder mHolder;
			if (convertView == null) {
				mHolder = new PersonHolder();
				convertView = mInflater.inflate(R.layout.event_person, null);
				mHolder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgPersonIcon);
				mHolder.tvName = (TextView) convertView
						.findViewById(R.id.tvPersonName);
				mHolder.tvClient = (TextView) convertView
						.findViewById(R.id.tvPersonClient);
				mHolder.imgLine = (ImageView) convertView
						.findViewById(R.id.imgPersonLine);
				convertView.setTag(mHolder);
			} else {
				mHolder = (PersonHolder) convertView.getTag();
			}
			// A single item hides its divider. An even count hides it on the last two positions;
			// for example, 4 items hide it at 2 and 3. An odd count hides it only on the last; for
			// example, 3 items hide it at 2.
			if (mPerson.size() == 1) {
				mHolder.imgLine.setVisibility(View.GONE);
			} else if (mPerson.size() % 2 == 0) {
				if (position == mPerson.size() - 1
						|| position == mPerson.size() - 2) {
					mHolder.imgLine.setVisibility(View.GONE);
				} else {
					mHolder.imgLine.setVisibility(View.VISIBLE);
				}
			} else {
				if (position == mPerson.size() - 1) {
					mHolder.imgLine.setVisibility(View.GONE);
				} else {
					mHolder.imgLine.setVisibility(View.VISIBLE);
				}
			}
			imageLoader.displayImage(mPerson.get(position).getHead(),
					mHolder.imgIcon, optionsComment, animateFirstListener);
			mHolder.tvName.setText(mPerson.get(position).getName());
			mHolder.tvClient.setText(mPerson.get(position).getClient());
			return convertView;
		}
	}

	/**
	 * ImageAdapter renders thumbnails from mList, so notifyDataSetChanged after a page load shows
	 * the new photos.
	 */
	private class ImageAdapter extends BaseImageAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.event_pic_item, null);
				mHolder = new ViewHolder();
				mHolder.imgPic = (ImageView) convertView
						.findViewById(R.id.imgPic);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(mList.get(position).getThumbUrl(),
					mHolder.imgPic, options, animateFirstListener);
			return convertView;
		}
	}

	final class MyEventInfo implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", eventId);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_activeGet", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			Log.e(TAG, "jsonObj = " + jsonObj);
			if(jsonObj == null){
				if (msgDialog != null && msgDialog.isShowing()) {
					msgDialog.dismiss();
				}
			}else{
				mEvent = Event.getEventFromJsonObj(jsonObj.optJSONObject("active"));
				showUi();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			showToast(msg);
		}

	}
	
	final class QueryPavilion implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("place_id", mEvent.getPlaceId());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("place_placeGet", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj == null) {
				showToast(mContext.getResources().getString(
						R.string.pavi_not_get));
			} else {
				Pavilion pavilion = Pavilion
						.getPavilionFromJsonObj(jsonObj.optJSONObject("place"));
				if (pavilion != null) {
					Intent intent = new Intent(EventDetailActivity.this, PavilionDetailActivity.class);
					intent.putExtra("pavilion", pavilion);
					startActivity(intent);
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}

}
