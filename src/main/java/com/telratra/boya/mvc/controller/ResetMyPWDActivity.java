/*
 * Sends a password-reset request for an account name and email after local checks, through
 * YibanAsyTask with this activity as the Qry callback. On response 1 it shows a confirmation
 * dialog whose OK button closes both the dialog and the screen. Errors are shown as toasts. No
 * EventBus or loading dialog is used here.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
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
 * パスワードリセット画面
 *
 */
public class ResetMyPWDActivity extends BaseActivity implements Qry{

    private EditText et_user_account,et_user_email;

    private ImageView btn_continue;
    private CustomTitleBar mTitleBar ;


    /**
     * Analytics page and session timing; onPagePause must end what this starts.
     */
    @Override
    public void onPageResume() {
        super.onPageResume();
        //统计页面
        MobclickAgent.onPageStart(TAG);
        //統計時間
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPagePause() {
        super.onPagePause();
        //简单统计页面
        MobclickAgent.onPageEnd(TAG);
        //简单统计时长
        MobclickAgent.onPause(getActivity());
    }

    private void initBar(){

        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.page_verifycode_title));
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(false);
        mTitleBar.displayBackBtn(false);
        // With the back button hidden, the left slot shows a cancel label instead.
        mTitleBar.setLeftTitle("取消");
        mTitleBar.displayRightBtn(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_my_pwd);
        Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void init() {

        btn_continue = (ImageView) findViewById(R.id.btnSubmit);

        et_user_account = (EditText) findViewById(R.id.et_user_account);
        et_user_email = (EditText) findViewById(R.id.et_user_email);

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the bounds given to Util, the account length must be 4 to 12, and it is
                // checked before the email format. The request goes out only when both pass.
                if(Util.isTextLengthValid(et_user_account, 4, 12, true)
                    && Util.isTextEmailFormat(et_user_email)
                        ){
                    doQuery();
                }
            }
        });

        initBar();
    }

    @Override
    public void doQuery() {

        // Only the account name and email are sent; the server response decides whether the reset
        // succeeds.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uname",et_user_account.getText().toString());
        params.put("mail",et_user_email.getText().toString());

        //请求参数
        new YibanAsyTask(this, this).execute(new HttpQry("user_resetPwd", params));

    }

    @Override
    public boolean showSuggestMsg(Jresp result) {
        // Only response 1 opens the dialog; any other value returns without feedback from this
        // method.
        if(result.response == 1){

            final Dialog dialog =   new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_reset_pwd))
                    .setMessage("初始化密码已发送至您的邮箱，请注意查收!")
                    .setPositiveButton(
                            getString(R.string.common_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // OK cancels the dialog and then finishes the activity.
                                    dialog.cancel();

                                    ResetMyPWDActivity.this.finish();

                                }
                            })

                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {
                            // Keys other than back return true and are consumed, so they don't
                            // close the dialog; repeated back events are consumed as well. On the
                            // first back press the dialog is cancelled, and returning false lets
                            // normal back handling continue. Unlike the OK button, this path
                            // doesn't finish the activity.
                            boolean isReturn = true;
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getRepeatCount() == 0) {
                                dialog.cancel();
                                isReturn = false;
                            }
                            return isReturn;

                        }
                    }).create();
            dialog.show();

        }
        // Returns false in both cases.
        return false;
    }

    @Override
    public void showResult(JSONObject jsonObj) {

    }

    @Override
    public void showError(int errCode, String msg) {

        // Errors from the request are shown only as a toast, and the screen stays open for another
        // attempt.
        showToast(msg);
    }

}
