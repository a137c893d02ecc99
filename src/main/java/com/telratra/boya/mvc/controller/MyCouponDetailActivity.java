/*
 * Shows one coupon's details and fetches its redemption code from the server. initIntentParam
 * stores the coupon and list position from the intent, and initView inflates the layout and binds
 * the views. setViewStatus needs both of those first: it fills the views from the coupon, starts
 * the icon load, and runs a DownLoadCard query behind a loading dialog. The query's callbacks
 * dismiss that dialog, then write the returned code into tvCode or toast the error message. When
 * the intent carries no coupon, setViewStatus does nothing and the layout stays at its defaults.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Coupon;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * Title: MyCouponDetailActivity
 * </p>
 * <p>
 * Description: 优惠券信息详情
 * </p>
 */
public class MyCouponDetailActivity extends BaseActivity {
    private Coupon coupon;
    private CustomTitleBar mTitleBar;
    private TextView tvTitle;
    private TextView tvCode;
    private TextView tvDate;
    private TextView tvExtra;
    private TextView tvAddress;
    private TextView tvPhone;
    private ImageView imgIcon;
    private ImageView imgRight;
    private LinearLayout spinner;
    private LinearLayout linearPrice;
    private TextView tvPrice;
    private TextView tvFree;
    private TextView tvPriceTag;

    private Context mContext;
    /**
     * Placeholder text from resources, shown when the title, address or phone is empty.
     */
    private String noData;
    /**
     * Created lazily in setViewStatus and dismissed only from DownLoadCard.showSuggestMsg.
     */
    private Dialog msgDialog;
    /**
     * List position read from the "pos" extra (default 0). It only picks the colour of the corner
     * badge.
     */
    private int position;

    /**
     * The same placeholder drawable covers loading, empty URI and failure. RGB_565 uses two bytes
     * per pixel, and the image is cached in both memory and disk.
     */
    private DisplayImageOptions optionsCard = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.card_details_noicon)
            .showImageForEmptyUri(R.drawable.card_details_noicon).showImageOnFail(R.drawable.card_details_noicon)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).build();

    /**
     * Title bar shows the card title and a back button, with both right-side items hidden.
     */
    private void initBar() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.card_title));
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(false);
        mTitleBar.displayBackBtn(true);
        mTitleBar.displayRightBtn(false);
    }

    @Override
    public void onPageResume() {
        super.onPageResume();
        // Paired with onPageEnd/onPause in onPagePause, so analytics sees matching start and end
        // calls for each visible period.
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
        super.initIntentParam(intent);
        // Null if the extra is absent. setViewStatus checks for that before touching any field.
        coupon = (Coupon) intent.getSerializableExtra("coupon");
        position = intent.getIntExtra("pos", 0);

    }

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_mycoupon_detail);
        mContext = this;
        noData = mContext.getResources().getString(R.string.xlistview_footer_hint_nodata);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);

        initBar();
        tvCode = (TextView) findViewById(R.id.tvCode);
        tvFree = (TextView) findViewById(R.id.tvFree);
        tvPriceTag = (TextView) findViewById(R.id.tvPriceTag);
        linearPrice = (LinearLayout) findViewById(R.id.linearPrice);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvExtra = (TextView) findViewById(R.id.tvExtra);
        tvAddress = (TextView) findViewById(R.id.tv_coupon_location);
        tvPhone = (TextView) findViewById(R.id.tv_coupon_telephone);
        tvDate = (TextView) findViewById(R.id.tvOffDate);
        imgIcon = (ImageView) findViewById(R.id.imgCard);
        imgRight = (ImageView) findViewById(R.id.imgRight);
        spinner = (LinearLayout) findViewById(R.id.loading);

    }

    @Override
    public void setViewStatus() {
        super.setViewStatus();
        if(coupon!=null){
            // Reuses one dialog if setViewStatus runs more than once, rather than building a new
            // one each time.
            if (msgDialog == null) {
                msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
            }
            msgDialog.show();

            // The download runs asynchronously. The views below are filled immediately, and tvCode
            // is set later in showResult.
            DownLoadCard downLoadCard = new DownLoadCard();
            downLoadCard.doQuery();


            //设置优惠图标
            if (!coupon.getIcon().contains("nopic")) {
                // Icon URLs containing "nopic" skip the network and use a local drawable.
                // Otherwise the spinner is visible from load start until completion or failure.
                imageLoader.displayImage(coupon.getIcon(), imgIcon, optionsCard, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                    }
                });
            } else {
                imgIcon.setImageResource(R.drawable.card_details_image);
            }

            //价格
            if (coupon.getPrice() > 0) {
                // A price above zero shows the price block. Zero or a negative value shows the
                // free label instead.
                tvFree.setVisibility(View.GONE);
                tvPriceTag.setVisibility(View.VISIBLE);
                linearPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(coupon.getPrice() + "");
            } else {
                tvFree.setVisibility(View.VISIBLE);
                tvPriceTag.setVisibility(View.GONE);
                linearPrice.setVisibility(View.GONE);
            }

            //右上角图标
            if (position % 3 == 0) {
                // The position cycles yellow, blue, green. For example, pos 4 gives 4 % 3 = 1, so
                // blue. A negative position gives a negative remainder and reaches the final
                // yellow branch.
                imgRight.setImageResource(R.drawable.card_details_yellow);
            } else if (position % 3 == 1) {
                imgRight.setImageResource(R.drawable.card_details_blue);
            } else if (position % 3 == 2) {
                imgRight.setImageResource(R.drawable.card_details_green);
            } else {
                imgRight.setImageResource(R.drawable.card_details_yellow);
            }

            //标题
            if (!"".equals(coupon.getTitle())) {
                // Only the empty string falls back to noData. Any other value is shown as given.
                tvTitle.setText("" + coupon.getTitle());
            } else {
                tvTitle.setText(noData);
            }

            //地址
            if (!"".equals(coupon.getPaviAddress())) {
                tvAddress.setText("" + coupon.getPaviAddress());
            } else {
                tvAddress.setText(noData);
            }
            //Phone
            Log.d(TAG, "11======" + coupon.getPhone().size());
            // Only the first phone number is displayed. An empty list, or an empty first entry,
            // shows noData.
            if (coupon.getPhone().size() > 0) {
                if ("".equals(coupon.getPhone().get(0))) {
                    tvPhone.setText(noData);
                } else {
                    tvPhone.setText("" + coupon.getPhone().get(0));
                }
            } else {
                tvPhone.setText(noData);
            }

            // Begin and end dates are joined with "-" and placed into the coupon_offdate format
            // string.
            tvDate.setText(mContext.getResources().getString(R.string.coupon_offdate, coupon.getBeginDate() + "-" + coupon
                    .getEndDate()));

            //extra
            tvExtra.setText(mContext.getResources().getString(R.string.card_extra, "" + coupon.getContent()));
        }

    }

    final class DownLoadCard implements Qry {
        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            // The request carries an empty mobile value plus the coupon's mark id, and goes to the
            // "place_couponDownload" query.
            params.put("mobile", "");
            params.put("couponSms_id", coupon.getMarkId());

            // The task receives this Qry as its callback target, so the methods below handle its
            // outcome.
            YibanAsyTask task = new YibanAsyTask(getActivity(), this);
            task.execute(new HttpQry("place_couponDownload", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            // Dismisses the loading dialog opened in setViewStatus, guarded in case it was never
            // shown or is already closed.
            if (msgDialog != null && msgDialog.isShowing()) {
                msgDialog.dismiss();
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {

            // Reads "code" from the "data" object. optString yields an empty string when the key
            // is missing, leaving tvCode blank.
            tvCode.setText("" + jsonObj.optJSONObject("data").optString("code"));
        }

        @Override
        public void showError(int errCode, String msg) {
            // The server's message is shown to the user as a toast.
            showToast(msg);
        }
    }
}
