/*
 * Shows the user agreement as a web page in a WebView inside the app. initView configures the
 * WebView and attaches a client that keeps navigation in the view. setViewStatus loads the page
 * built from Static.USER_AGREEMENT_URL, and it relies on initView having created wVUsrAgreement.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.util.Static;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

/**
 * 用户协议
 * */
public class UserAgreementActivity extends BaseActivity {
    
    private CustomTitleBar mTitleBar;
    private WebView wVUsrAgreement;
    
    @Override
    public void onPageResume() {
        super.onPageResume();
        MobclickAgent.onPageStart(TAG);  //统计页面
        MobclickAgent.onResume(getActivity());
    }
    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd(TAG); //保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(getActivity());
    }
    
    @Override 
    protected void onDestroy() { 
      super.onDestroy();
    }
    
    @Override
    public void initIntentParam(Intent intent) {
    	super.initIntentParam(intent);
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }
    
    @Override
    public void initView() {

        setContentView(R.layout.activity_useragreement);
        /**
         * 设置系统颜色
         * */
        SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
        Util.systemBarTint(systemBarTintManager,R.color.navi_green);
        
        mTitleBar = (CustomTitleBar)findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setActivity(this);
        mTitleBar.setCenterTitle(getResources().getString(R.string.page_user_agreement));
        
        
        wVUsrAgreement = (WebView) this.findViewById(R.id.webViewUseragreement);
        // A cached copy is used even if expired, and the network only when nothing is cached, so a
        // previously cached copy can open without a network.
        wVUsrAgreement.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wVUsrAgreement.getSettings().setJavaScriptEnabled(true);
        // SINGLE_COLUMN lays text out to the view width, so the agreement reads without horizontal
        // scrolling.
        wVUsrAgreement.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        
        
        // With a client set, links open inside this WebView rather than leaving the app.
        wVUsrAgreement.setWebViewClient(new MyWebViewClient());
        
    }
    
    @Override
    public void setViewStatus() {
        // The fixed path is appended to the base address. The load works only once initView has
        // set up the WebView.
        wVUsrAgreement.loadUrl(Static.USER_AGREEMENT_URL + "/dianping/app/xieyi.html");
    }
    
    private class MyWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // JavaScript is switched on again before each page starts, matching the setting made
            // in initView.
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load failures are only logged, and the page shows whatever the WebView displays for
            // the error.
            Log.d(TAG,description+"");
        }
    }

    
}
