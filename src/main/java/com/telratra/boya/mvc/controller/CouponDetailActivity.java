/*
 * Shows one coupon of the pavilion passed in the intent, chosen by the "index" extra: the
 * pavilion's name, address, first phone number and image, plus the coupon dates and two
 * descriptions that can be expanded and collapsed. The download button sends "coupon_addCoupon"
 * through SendCouponMsg for a logged-in user, with a loading dialog and a flag that blocks repeat
 * taps. On the result it toasts the server message, opens MyCouponActivity and closes this screen.
 * A user with an empty name is sent to LoginActivity instead, with the coupon id. Both expand
 * states are static and are reset to collapsed in initView.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Coupon;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 优惠券详情界面
public class CouponDetailActivity extends BaseActivity {
	/** 宣传描述One **/
	private TextView tvCouponContent;
	/** 宣传描述Two **/
	private TextView tvPaviContent;
	/** 下载按钮 **/
	private TextView imgDownload;
	/** 图片加载进度 **/
	private LinearLayout spinner;
	/**
	 * Holds the coupon "more" toggle; it is shown only when the coupon text fills exactly 5 lines.
	 */
	private LinearLayout linearDescMore;
	/** 更多宣传信息 **/
	private LinearLayout linearPaviMore;

	/** 优惠开始结束日期 **/
	private TextView tvCouponDate;
	/** More图标 **/
	private ImageView imgCouponMore;
	/** More图标 **/
	private ImageView imgPaviMore;
	/** 场馆图片 **/
	private ImageView imgPavilion;
	/** 当前优惠券 **/
	private Coupon mCoupon;
	/** 传递参数 :优惠->场馆 **/
	private Pavilion mPavilion;
	/** 发送优惠券上报 **/
	private SendCouponMsg mCouponMsg;
	/** 优惠券下标，默认 0 **/
	private int coupIndex;
	/** 场馆名称 **/
	private TextView tvPavilionName;
	/** 场馆地址 **/
	private TextView tvPavilionAddress;
	/** 场馆电话 **/
	private TextView tvPavilionPhone;
	/**
	 * The activity itself, set in initView.
	 */
	private Context mContext;
	/** 加载Dialog 请稍候 **/
	private Dialog msgDialog;
	private CustomTitleBar mTitleBar;
	/** 限制连续点击 **/
	private boolean flagCard;
	/** 收起状态 **/
	private static final int COUPONSHRINK_UP_STATE = 1;
	/** 展开状态 **/
	private static final int COUPONSPREAD_STATE = 2;
	/** 更多状态 **/
	private static int mCouponState = COUPONSHRINK_UP_STATE;

	/** 收起状态 **/
	private static final int PAVISHRINK_UP_STATE = 1;
	/** 展开状态 **/
	private static final int PAVISPREAD_STATE = 2;
	/** 更多状态 **/
	private static int mPaviState = PAVISHRINK_UP_STATE;
	/**
	 * A no-argument Handler uses the Looper of the thread that first initializes the class; here
	 * it only posts the delayed line-count checks.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * One placeholder covers loading, empty URIs and failures; RGB_565 uses 2 bytes per pixel
	 * instead of 4, and images are cached both in memory and on disk.
	 */
	private DisplayImageOptions optionsCoupon = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.pavi_detail_nopic)
			.showImageForEmptyUri(R.drawable.pavi_detail_nopic)
			.showImageOnFail(R.drawable.pavi_detail_nopic)
			.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
			.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
			.considerExifParams(true).build();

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
		// The index must fall inside the pavilion's coupon list, or get throws; index 0 picks the
		// first coupon.
		coupIndex = intent.getIntExtra("index", 0);
		mPavilion = (Pavilion) intent.getSerializableExtra("pavilion");
		// Without a pavilion, mCoupon stays null and the coupon fields and download button do
		// nothing.
		if (mPavilion != null) {
			mCoupon = mPavilion.getCoupon().get(coupIndex);
		}
		mCouponMsg = new SendCouponMsg();
	}

	private void initBar() {
		mTitleBar.setCenterTitle(getResources().getString(R.string.coupon_title));
		mTitleBar.setActivity(this);
		mTitleBar.displayRightItem(false);
		mTitleBar.displayBackBtn(true);
		mTitleBar.displayRightBtn(false);
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_coupon_detail);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		mContext = this;
		// The states are static and shared by all instances, so each new screen starts collapsed
		// here.
		mCouponState = COUPONSHRINK_UP_STATE;
		mPaviState = PAVISHRINK_UP_STATE;
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		initBar();
		imgPavilion = (ImageView) findViewById(R.id.iv_image);
		spinner = (LinearLayout) findViewById(R.id.loading);
		tvPavilionName = (TextView) findViewById(R.id.tv_pavilion_name);
		tvPavilionAddress = (TextView) findViewById(R.id.tv_coupon_location);
		tvPavilionPhone = (TextView) findViewById(R.id.tv_coupon_telephone);
		tvCouponContent = (TextView) findViewById(R.id.tv_coupondetail_content);
		tvPaviContent = (TextView) findViewById(R.id.tv_couponpavi_content);
		tvCouponDate = (TextView) findViewById(R.id.tv_coupondetail_date);
		imgDownload = (TextView) findViewById(R.id.img_coupon_download);
		imgDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Nothing to download when no coupon was resolved from the intent.
				if (mCoupon == null) {
					return;
				}
				// An empty user name counts as logged out and leads to the login branch.
				if (!"".equals(User.getCurrentUser().uname)) {
					// Set until SendCouponMsg.showSuggestMsg clears it, so repeat taps send only
					// one request.
					if (!flagCard) {
						flagCard = true;
						mCouponMsg.doQuery();
						// The dialog is built once and reused on later taps.
						if (msgDialog == null) {
							msgDialog = Util.createLoadingDialog(mContext,
									mContext.getResources().getString(
											R.string.msg_loading));
						}
						msgDialog.show();
					}
				} else {
					Intent mIntent = new Intent(getActivity(),
							LoginActivity.class);
					// Login type 104 and the coupon id go with the login request.
					mIntent.putExtra("loginType",
							104);
					mIntent.putExtra("couponId", mCoupon.getId());
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
			}
		});

		linearDescMore = (LinearLayout) findViewById(R.id.linearDescMore);
		imgCouponMore = (ImageView) findViewById(R.id.imgCouponMore);
		imgCouponMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles between 5 lines with the down icon and unlimited lines with the up icon;
				// from collapsed, one tap sets Integer.MAX_VALUE lines and the state becomes
				// spread.
				if (mCouponState == COUPONSPREAD_STATE) {
					tvCouponContent.setMaxLines(5);
					tvCouponContent.requestLayout();
					imgCouponMore.setImageResource(R.drawable.bt_desc_down);
					mCouponState = COUPONSHRINK_UP_STATE;
				} else if (mCouponState == COUPONSHRINK_UP_STATE) {
					tvCouponContent.setMaxLines(Integer.MAX_VALUE);
					tvCouponContent.requestLayout();
					imgCouponMore.setImageResource(R.drawable.bt_desc_up);
					mCouponState = COUPONSPREAD_STATE;
				}
			}
		});

		linearPaviMore = (LinearLayout) findViewById(R.id.linearPaviMore);
		imgPaviMore = (ImageView) findViewById(R.id.imgPaviMore);
		imgPaviMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same toggle as the coupon text, for the pavilion description.
				if (mPaviState == PAVISPREAD_STATE) {
					tvPaviContent.setMaxLines(5);
					tvPaviContent.requestLayout();
					imgPaviMore.setImageResource(R.drawable.bt_desc_down);
					mPaviState = PAVISHRINK_UP_STATE;
				} else if (mPaviState == PAVISHRINK_UP_STATE) {
					tvPaviContent.setMaxLines(Integer.MAX_VALUE);
					tvPaviContent.requestLayout();
					imgPaviMore.setImageResource(R.drawable.bt_desc_up);
					mPaviState = PAVISPREAD_STATE;
				}
			}
		});
	}

	@Override
	public void setViewStatus() {
		if (mPavilion != null) {
			// Empty name, address or phone values show the "no data" string instead.
			if ("".equals(mPavilion.getPname())) {
				tvPavilionName.setText(mContext.getResources().getString(
						R.string.xlistview_footer_hint_nodata));
			} else {
				tvPavilionName.setText(mPavilion.getPname());
			}

			if ("".equals(mPavilion.getAddress())) {
				tvPavilionAddress.setText(mContext.getResources().getString(
						R.string.xlistview_footer_hint_nodata));
			} else {
				tvPavilionAddress.setText(mPavilion.getAddress());
			}

			// Only the first phone number is shown; an empty list or an empty first entry shows
			// "no data".
			if (mPavilion.getPhone().size() > 0) {
				if (mPavilion.getPhone().get(0).equals("")) {
					tvPavilionPhone.setText(mContext.getResources().getString(
							R.string.xlistview_footer_hint_nodata));
				} else {
					tvPavilionPhone.setText(mPavilion.getPhone().get(0));
				}
			} else {
				tvPavilionPhone.setText(mContext.getResources().getString(
						R.string.xlistview_footer_hint_nodata));
			}
			// An image URL containing "nopic" is not loaded; the local placeholder is set at once.
			if (!mPavilion.getImage().contains("nopic")) {
				imageLoader.displayImage(mPavilion.getImage(), imgPavilion,
						optionsCoupon, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// The spinner is visible only while loading and hidden on both
								// failure and completion.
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
				imgPavilion.setImageResource(R.drawable.pavi_detail_nopic);
			}
		}

		if (mCoupon != null) {
			// Shown as the begin date, then the coupon_dateword string, then the end date.
			tvCouponDate.setText(new StringBuilder().append(
					mCoupon.getBeginDate()).append(
					getResources().getString(R.string.coupon_dateword))
					.append(mCoupon.getEndDate()).toString());
			tvCouponContent.setText(mCoupon.getContent());
			// getLineCount returns 0 until the TextView has been laid out, so the check waits 500
			// ms; the "more" row appears only when the count is exactly 5.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (tvCouponContent.getLineCount() == 5) {
						linearDescMore.setVisibility(View.VISIBLE);
					} else {
						linearDescMore.setVisibility(View.GONE);
					}
				}
			}, 500);
			tvPaviContent.setText(mCoupon.getExtra());
			// Same delayed check for the pavilion text and its "more" row.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (tvPaviContent.getLineCount() == 5) {
						linearPaviMore.setVisibility(View.VISIBLE);
					} else {
						linearPaviMore.setVisibility(View.GONE);
					}
				}
			}, 500);
		}
	}

	final class SendCouponMsg implements Qry {
		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			// The click handler returns early on a null coupon, so mCoupon is set here.
			params.put("couponId", mCoupon.getId());
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(
					"coupon_addCoupon", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Clears the repeat-tap guard and the dialog, whether or not the request succeeded.
			flagCard = false;
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// The toast text comes from the message field inside the response's data object.
			Toast.makeText(
					mContext,
					"" + jsonObj.optJSONObject("data").optString("message"),
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(mContext, MyCouponActivity.class);
			startActivity(intent);
			CouponDetailActivity.this.finish();
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}
}
