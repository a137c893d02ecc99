/*
 * Shows a result screen whose message text comes from the "msg" string extra of the launching
 * intent, with a button that closes the screen. initIntentParam stores the extra in a field, and
 * initView inflates the layout and looks up the views. setViewStatus then fills the title and the
 * message, so it relies on initView having already found tvSuccessMsg. Page resume and pause are
 * reported to Umeng analytics as paired start and end calls.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

public class SignPaviSuccessActivity extends BaseActivity{

    private Button btnShow;
    private TextView tvSuccessMsg;
    /**
     * Stays null when the intent has no extras or no "msg" entry.
     */
    private String msg;
    private CustomTitleBar mTitleBar;

    @Override
    public void onPageResume() {
        super.onPageResume();
        // These start and resume calls must stay paired with the end and pause calls in
        // onPagePause so the page's visible time is measured.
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
            msg = intent.getStringExtra("msg");
        }
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_signpavi);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);//状态栏背景
        btnShow = (Button) findViewById(R.id.btnShow);
        btnShow.setOnClickListener(new View.OnClickListener() {//设置按钮事件
            @Override
            public void onClick(View v) {
                SignPaviSuccessActivity.this.finish();
            }
        });
        tvSuccessMsg = (TextView) findViewById(R.id.tvSuccessMsg);
    }

    @Override
    public void setViewStatus() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setActivity(this);
        mTitleBar.setCenterTitle(getResources().getString(R.string.title_scan));
        // Concatenating with an empty string turns a null msg into the text "null" instead of
        // throwing.
        tvSuccessMsg.setText(""+msg);
    }
}
