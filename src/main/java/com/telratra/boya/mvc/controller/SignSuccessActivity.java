/*
 * Confirms a credit change whose signed amount arrives in the "score" int extra, showing a gain or
 * deduction message and the absolute amount. initIntentParam must run before initView, because
 * initView, not setViewStatus, reads scores to fill both text views. The button opens
 * MyScoreActivity and then finishes this screen, so going back from the score page does not return
 * here. Page resume and pause are reported to Umeng analytics.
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

public class SignSuccessActivity extends BaseActivity {

    private Button btnShow;
    private TextView tvScoreMsg;
    private TextView tvScore;
    /**
     * Signed credit change: positive for a gain, negative for a deduction, and 0 when the intent
     * has no extras or no "score" entry.
     */
    private int scores;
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
            scores = intent.getIntExtra("score",0);
        }
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_signsuccess);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);//状态栏背景
        btnShow = (Button) findViewById(R.id.btnShow);
        btnShow.setOnClickListener(new View.OnClickListener() {//设置按钮事件
            @Override
            public void onClick(View v) {
                // The score page is started before finish() so the user lands on it instead of on
                // the screen below this one.
                Intent intent = new Intent(getBaseContext(),MyScoreActivity.class);
                startActivity(intent);
                SignSuccessActivity.this.finish();
            }
        });
        tvScore = (TextView) findViewById(R.id.tvScore);
        tvScoreMsg = (TextView) findViewById(R.id.tvScoreMsg);
        // Zero counts as a gain. A score of -5 shows the deduction message and the text "5", while
        // a score of 5 shows the gain message and "5".
        if(scores>=0)
            tvScoreMsg.setText("学分获取成功！");
        else
            tvScoreMsg.setText("学分扣除成功！");
        tvScore.setText(Math.abs(scores)+"");
    }

    @Override
    public void setViewStatus() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setActivity(this);
        mTitleBar.setCenterTitle(getResources().getString(R.string.title_scan));


    }
}
