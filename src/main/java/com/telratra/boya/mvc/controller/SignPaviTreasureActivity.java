/*
 * Shows a count passed in the "num" int extra on a result screen, with an image that closes the
 * screen when tapped. initIntentParam reads the extra into num, and initView inflates the layout
 * and wires the image's click listener. setViewStatus sets the title and writes num into tvCount,
 * which initView must already have found. Page resume and pause are reported to Umeng analytics.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

public class SignPaviTreasureActivity extends BaseActivity{

    private ImageView imgKnow;
    private TextView tvCount;
    /**
     * Stays 0 when the intent has no extras; getIntExtra also falls back to 0 when only the "num"
     * entry is absent.
     */
    private int num;
    private CustomTitleBar mTitleBar;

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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initIntentParam(Intent intent) {
        if(intent.getExtras() != null){
            num = intent.getIntExtra("num",0);
        }
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_portsign);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);//状态栏背景
        imgKnow = (ImageView) findViewById(R.id.imgKnow);
        // Tapping the image only finishes this screen and returns to whatever screen opened it.
        imgKnow.setOnClickListener(new View.OnClickListener() {//设置按钮事件
            @Override
            public void onClick(View v) {
                SignPaviTreasureActivity.this.finish();
            }
        });
        tvCount= (TextView) findViewById(R.id.tvScoreNum);
    }

    @Override
    public void setViewStatus() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setActivity(this);
        mTitleBar.setCenterTitle(getResources().getString(R.string.title_scan));
        // Printed as-is, so a negative count keeps its minus sign, e.g. -3 shows as "-3".
        tvCount.setText(num+"");
    }

}
