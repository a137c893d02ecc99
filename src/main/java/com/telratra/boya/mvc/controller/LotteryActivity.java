/*
 * Runs a prize-wheel screen where tapping the pointer starts a looping spin, asks the server for a
 * draw, then lands the wheel on the sector for the awarded points and shows a win or lose dialog.
 * Free spin count and user score are loaded from shared preferences in setViewStatus and written
 * back after each draw. flagLottery is the spin lock: it is set on the tap, cleared when the
 * result dialog appears or the request fails, and it blocks the back key, the title back button,
 * sharing and a second tap. A timer wiggles the share icon every few seconds through mHandler.
 * Tapping share requests a location, and the matching location event opens a share panel that is
 * handed mHandler, through which messages 3 and 4 update the spin count and resume the wiggle.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Static;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LotteryActivity extends BaseActivity {

	/**
	 * Period in milliseconds between share-icon wiggles; the first wiggle comes after a 1000 ms
	 * delay.
	 */
	private static final long ADV_DELAY = 3 * 1000;
	/**
	 * Points charged for a spin once free spins are used up; deducted locally before the request
	 * and added back if it fails.
	 */
	private static final int OFFSCORE = 10;
	private static final String SHARE_URL_FIX = "/dianping/app/share.html";
	private static final String SHARE_URL_PIC_FIX = "/dianping/www/mobile/weixin_share_20141212.png";
	private static final String SHARE_CONTENT = "\u5b66\u5206\u8d62\u4e0d\u505c";
	private static final String SHARE_URL_PIC = Static.LOTTERY_SHARE_URL+SHARE_URL_PIC_FIX;
	private static final String SHARE_URL = Static.LOTTERY_SHARE_URL+SHARE_URL_FIX;
	/**
	 * flagNeedScore makes the first tap without free spins show only a warning; flagWin is derived
	 * from score in message 2; flagPause stops the share wiggle while the share panel is open.
	 */
	private boolean flagNeedScore=true,flagLottery = false,flagWin,
			flagPause;
	/**
	 * fromDegree holds the wheel's resting angle so each spin starts where the previous one
	 * stopped.
	 */
	private int fromDegree = 0, toDegree, score, userScore = 0,lotteryNum;
	private ImageView imgRules,imgRotate,imgPoint,imgShare;
	private Animation translateAnimation,operatingAnim;
	private DecelerateInterpolator interpolator;
	private RotateAnimation rewardAnim;
	private LotteryQuery lotteryQuery;
	private Dialog loseDialog, winDialog,msgDialog,mRuleDialog;
	private View loseView, winView;
	private CustomTitleBar mTitleBar;
	private TextView tvUserScore,tvLotteryNum;

	private Timer timer;
	private TimerTask task;

	private Context mContext;

	/**
	 * Message codes: 1 is a timer tick, 2 lands the wheel after a successful draw, 3 carries a new
	 * spin count in arg1, 4 resumes the share wiggle.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(!flagPause){
					imgShare.startAnimation(translateAnimation);
				}
				break;
			// Posted 3 s after a successful response; replaces the looping spin with a
			// decelerating turn to the prize sector.
			case 2:
				imgRotate.clearAnimation();
				Log.d(TAG, "score======" + score);
				// Zero points is a loss and any other value a win; values not listed below land on
				// the same angle as zero.
				if (score == 0) {
					flagWin = false;
				} else {
					flagWin = true;
				}

				switch (score) {
				case 0:
					toDegree = 315;
					break;
				case 10:
					toDegree = 180;
					break;
				case 20:
					toDegree = 135;
					break;
				case 50:
					toDegree = 225;
					break;
				case 100:
					toDegree = 270;
					break;
				case 150:
					toDegree = 45;
					break;
				case 500:
					toDegree = 90;
					break;
				default:
					toDegree = 315;
					break;
				}
				// The wheel always turns forward: from 270 to 45 it rotates 270 to 405, a 135
				// degree turn; from 90 to 90 it rotates 90 to 810, two full turns so it still
				// visibly moves; from 45 to 180 it turns directly.
				if (fromDegree > toDegree) {
					rewardAnim = new RotateAnimation(fromDegree, toDegree + 360,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				} else if (fromDegree == toDegree) {
					rewardAnim = new RotateAnimation(fromDegree, toDegree + 720,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				} else {
					rewardAnim = new RotateAnimation(fromDegree, toDegree,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				}
				// fillAfter keeps the wheel drawn at the final angle after the animation ends,
				// which is what lets fromDegree start the next spin there.
				rewardAnim.setDuration(3000);
				rewardAnim.setRepeatCount(0);
				rewardAnim.setFillAfter(true);
				rewardAnim.setInterpolator(interpolator);
				rewardAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// negative counts are shown as zero
						if(lotteryNum>=0){
							tvLotteryNum.setText(lotteryNum+"");
						}else{
							tvLotteryNum.setText("0");
						}
						if (flagWin) {
							tvUserScore.setText(userScore + "");
							winView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (winDialog != null && winDialog.isShowing()) {
										winDialog.dismiss();
									}
								}
							});
							TextView tvWin=(TextView)winView.findViewById(R.id.tvWin);
							tvWin.setText(score+"");
							// Both result dialogs are built once and reused; onPageDestroy drops
							// them only if they are showing.
							if (winDialog == null) {
								winDialog = new Dialog(mContext,R.style.dialog);
								winDialog.setContentView(winView);
							}
							winDialog.show();
						} else {
							loseView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (loseDialog != null && loseDialog.isShowing()) {
										loseDialog.dismiss();
									}
								}
							});
							if (loseDialog == null) {
								loseDialog = new Dialog(mContext,R.style.dialog);
								loseDialog.setContentView(loseView);
							}
							loseDialog.show();
						}
						// The resting angle is stored and the lock released only after the wheel
						// stops, so the whole animation runs under the spin lock.
						fromDegree = toDegree;
						flagLottery = false;
					}
				});
				imgRotate.startAnimation(rewardAnim);
				break;
			case 3:
				// Count comes from arg1 and is persisted so setViewStatus restores it on the next
				// visit.
				lotteryNum=msg.arg1;
				SharedPreferences.Editor editor=YibanApp.getInstance().getSharePush().edit();
				editor.putInt("lotteryNum", lotteryNum);
				editor.commit();
				if(lotteryNum>=0){
					tvLotteryNum.setText(lotteryNum+"");
				}else{
					tvLotteryNum.setText("0");
				}
				break;
			case 4:
				// resume the periodic share hint animation
				flagPause = false;
				break;
			}
		}
	};

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		Log.d(TAG,"onPageDestroy");
		EventBus.getDefault().unregister(this);
		ShareSDK.stopSDK(mContext);
		if (timer != null) {
			timer.cancel();
		}
		mHandler.removeCallbacksAndMessages(null);
		if (mRuleDialog != null && mRuleDialog.isShowing()) {
			mRuleDialog.dismiss();
		}
		if (msgDialog != null && msgDialog.isShowing()) {
			msgDialog.dismiss();
		}
		if (winDialog != null && winDialog.isShowing()) {
			winDialog.dismiss();
			winDialog = null;
		}
		if (loseDialog != null && loseDialog.isShowing()) {
			loseDialog.dismiss();
			loseDialog = null;
		}
	}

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
	public void initIntentParam(Intent data) {
		super.initIntentParam(data);
	}

	@Override
	public void beforeInitView() {
		super.beforeInitView();

	}

	/**
	 * While a spin is running the back key is consumed and a toast shown instead; a Toast duration
	 * of 0 is the short duration.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag=false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& flagLottery) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.lottery_process), 0).show();
			flag=true;
		}else{
			flag=super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
	@Override
	public void initView() {
		// Registered here so onEventMainThread receives location events; unregistered in
		// onPageDestroy.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_lottery);
		Util.systemBarTint(new SystemBarTintManager(this),R.color.navi_green);
		mContext = this;

		ShareSDK.initSDK(mContext);
		ShareSDK.setConnTimeout(5000);
		ShareSDK.setReadTimeout(10000);

		winView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_lottery_win, null);
		loseView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_lottery_lose, null);

		// Moves the icon up to 10 px diagonally; the cycle interpolator repeats it five times
		// within the 1 s duration, giving a shake.
		translateAnimation = new TranslateAnimation(0.0f, 10.0f, 0f, 10.0f);
		translateAnimation.setInterpolator(new CycleInterpolator(5f));
		translateAnimation.setDuration(1000);
		imgShare=(ImageView)findViewById(R.id.imgShare);
		// Share first shows a loading dialog and requests a location with type 10; the share panel
		// opens only when the matching event reaches onEventMainThread.
		imgShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(flagLottery){
					Toast.makeText(mContext, "\u6b63\u5728\u62bd\u5956\u4e2d\u3002\u3002\u3002", Toast.LENGTH_SHORT).show();
				}else{
					if (msgDialog == null) {
						msgDialog = Util.createLoadingDialog(
								mContext,
								mContext.getResources()
										.getString(R.string.msg_loading));
					}
					msgDialog.show();
					YibanApp.getInstance().getLocation(10);
				}
			}
		});

		imgRules=(ImageView)findViewById(R.id.imgRules);
		imgRules.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new rules dialog is inflated on each tap and replaces the field, which
				// onPageDestroy dismisses.
				View mView=LayoutInflater.from(mContext).inflate(R.layout.dialog_lottery, null);
				ImageView imgRule=(ImageView)mView.findViewById(R.id.imgRule);
				imgRule.setImageResource(R.drawable.lottery_rulemsg);
				imgRule.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mRuleDialog != null && mRuleDialog.isShowing()) {
							mRuleDialog.dismiss();
						}
					}
				});
				mRuleDialog = new Dialog(mContext, R.style.dialog);
				mRuleDialog.setContentView(mView);
				mRuleDialog.show();
			}
		});
		
		imgRotate = (ImageView) findViewById(R.id.imgRotate);
		imgPoint = (ImageView) findViewById(R.id.imgPoint);
		lotteryQuery = new LotteryQuery();

		interpolator = new DecelerateInterpolator();
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(
				R.string.title_lottery));
		// The title back button does nothing while a spin is running.
		mTitleBar.setActivityNotClose(this,
				new CustomTitleBar.OnTitleBarBackListener() {
					@Override
					public void onBtnBackPressed() {
						if(!flagLottery){
							finish();
						}
					}
				});
		tvLotteryNum = (TextView) findViewById(R.id.tvLotteryNum);
		tvUserScore = (TextView) findViewById(R.id.tvLotteryScore);

		// Plays while the draw request is pending; it is cleared in message 2 or when the request
		// fails.
		operatingAnim = AnimationUtils.loadAnimation(mContext,
				R.anim.lottery_first);
		operatingAnim.setInterpolator(new LinearInterpolator());
		operatingAnim.setFillAfter(false);
		// With free spins left the spin starts at no cost; without them the first tap only warns
		// and the next taps cost points, e.g. with 25 points a tap shows 15 and starts the spin,
		// and below 10 points a toast appears and nothing spins.
		imgPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!flagLottery) {
					flagLottery = true;
					if (lotteryNum > 0) {
						imgRotate.clearAnimation();
						if (operatingAnim != null) {
							imgRotate.startAnimation(operatingAnim);
							lotteryQuery.doQuery();
						}
					} else {
						if(flagNeedScore){
							flagNeedScore=false;
							// No spin starts on the warning tap, so the lock is released at once.
							flagLottery = false;
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mContext);
							builder.setMessage("\u514d\u8d39\u62bd\u5956\u673a\u4f1a\u5df2\u7528\u5b8c\uff0c\u6bcf\u6b21\u62bd\u5956\u5c06\u6263\u9664"+OFFSCORE+"\u5b66\u5206\uff01\uff08\u6b64\u6b21\u62bd\u5956\u4e0d\u518d\u8fdb\u884c\u63d0\u793a\uff09");
							builder.setPositiveButton(mContext.getResources().getString(R.string.common_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int arg1) {
											dialog.dismiss();
										}
									});
							builder.show();
						}else{
							// The deduction is local and shown immediately; the server's total
							// replaces it in showResult.
							if (userScore >= OFFSCORE) {
								userScore -= OFFSCORE;
								tvUserScore.setText(userScore + "");
								imgRotate.clearAnimation();
								if (operatingAnim != null) {
									imgRotate.startAnimation(operatingAnim);
									lotteryQuery.doQuery();
								}
							} else {
								flagLottery = false;
								Toast.makeText(mContext,R.string.lottery_notten_error, 0).show();
							}
						}
					}
				}
			}
		});
		
	}

	@Override
	public void setViewStatus() {
		// Counts restored from preferences default to 0 when never saved.
		lotteryNum =YibanApp.getInstance().getSharePush().getInt("lotteryNum", 0);
		userScore = YibanApp.getInstance().getSharePush().getInt("userScore", 0);
		tvLotteryNum.setText(lotteryNum + "");
		tvUserScore.setText(userScore + "");
		imgShare.clearAnimation();
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		};
		// The timer thread cannot touch views, so each tick goes through mHandler as message 1.
		timer.schedule(task, 1000, ADV_DELAY);
	}
	
	/**
	 * EventBus calls this on the main thread; only type 10, the code used by the share tap, opens
	 * the share panel.
	 */
	public void onEventMainThread(ActionLocation action) {
		Log.d(TAG, "ActionLocation");
		if(action.getType() == 10) {
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			// Stops the share wiggle while the panel is open; message 4 clears it.
			flagPause=true;
			OnekeyShare oks = new OnekeyShare();
			oks.setFlagLottery(true);
			// The panel receives mHandler, which is how messages 3 and 4 can reach this screen.
			oks.setHandler(mHandler);
			oks.setShareContent(SHARE_CONTENT+SHARE_URL);
			oks.setMobileShareContent(SHARE_CONTENT);
			oks.setNotification(R.drawable.push, "Boya");
			oks.setTitle(SHARE_CONTENT);
			oks.setTitleUrl(SHARE_URL);
			oks.setText(SHARE_CONTENT);
			oks.setImageUrl(SHARE_URL_PIC);

			oks.setUrl(SHARE_URL);

			oks.setComment("111111111111111111");
			oks.setSite("app");
			oks.setSiteUrl(SHARE_URL);

			// location info
			oks.setLatitude((float)YibanApp.getInstance().getLatitude());
			oks.setLongitude((float)YibanApp.getInstance().getLongitude());
			oks.setSilent(false);
			oks.setTheme(OnekeyShareTheme.CLASSIC);
			oks.show(mContext);
		}
	}
	
	/**
	 * Qry callbacks for the draw request, sent through YibanAsyTask as "user_scoreLottery" with no
	 * parameters.
	 */
	private final class LotteryQuery implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this).execute(new HttpQry[] { new HttpQry("user_scoreLottery", params) });
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// A null response is handled like a failure; lotteryNum still holds the pre-spin count
			// here, so a value of 0 or less means the spin was paid and the 10 points are added
			// back.
			if (jsonObj == null) {
				if (lotteryNum <= 0) {
					userScore += OFFSCORE;
				}
				tvUserScore.setText(userScore + "");
				imgRotate.clearAnimation();
				flagLottery = false;
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.baidu_locate_error), 0).show();
			} else {
				// score is only overwritten when scoresInfo is present.
				if(jsonObj.optJSONObject("scoresInfo")!=null) {
					score = jsonObj.optJSONObject("scoresInfo").optInt("scores");
				}
				// Server totals replace the local ones, including the locally deducted score;
				// optInt yields 0 for a missing key.
				userScore=jsonObj.optInt("scores");
				lotteryNum=jsonObj.optInt("cnt");
				SharedPreferences.Editor editor=YibanApp.getInstance().getSharePush().edit();
				editor.putInt("userScore", userScore);
				editor.putInt("lotteryNum", lotteryNum);
				editor.commit();
				// Delaying message 2 by 3 s keeps the looping spin on screen at least that long
				// before the wheel lands.
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessageDelayed(msg, 3000);
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// Add back the points taken before a paid spin's request so the shown score matches
			// the pre-spin value (a free spin took none).
			if (lotteryNum <= 0) {
				userScore += OFFSCORE;
			}
			tvUserScore.setText(userScore + "");
			imgRotate.clearAnimation();
			flagLottery=false;
			// The lock was cleared just above, so the user can tap again after the failure
			// message.
			showToast(msg);
		}

	}

}
