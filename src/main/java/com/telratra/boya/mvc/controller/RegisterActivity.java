/*
 * Collects account, password, phone, email and sex for a new user, checks them locally, and sends
 * a user_register request through YibanAsyTask, which reports back through the Qry callbacks
 * implemented here. A loading dialog is shown in doQuery and dismissed in showSuggestMsg. On a
 * response of 1 the returned user becomes the current user, the typed credentials are stored
 * through YibanApp, two ActionEvents are posted on the default EventBus and the screen closes. The
 * activity stays registered on the EventBus from onCreate until onDestroy.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.InnerScrollView;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册画面
 */
public class RegisterActivity extends BaseActivity implements Qry{

	 private EditText regist_account;
	 private EditText regist_pwd;
     private EditText regist_phone_num;
     private EditText regist_email;
     private ImageView btn_register_right_now;
     private ImageView btn_male;
     private ImageView btn_female;
     /**
      * Sent as the sex parameter: "1" after tapping the male button, "0" after the female button;
      * it starts as "1" to match the male image that init shows as selected.
      */
     private String flagSex = "1"; //選択されたフラグ

     private ScrollView scrollView;//外側のスクロールビュー
     private InnerScrollView innerScrollView;//スクロールコンテナ

     private Dialog mDialog; //dialog
	 private CustomTitleBar mTitleBar ;


	@Override
	public void initIntentParam(Intent data) {

	}

	/**
	 * Starts page and session timing for analytics; onPagePause ends both, so the two must stay
	 * paired.
	 */
	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG); //统计页面
		MobclickAgent.onResume(getActivity());          //统计时长
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG);
	    MobclickAgent.onPause(getActivity());
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        //注册事件总线
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
		// The loading dialog is built once here and reused by every doQuery call.
		mDialog = Util.createLoadingDialog(this, "注册中...");
		setContentView(R.layout.activity_register);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		init();
	}

	@Override
	protected void onDestroy() {
		//注销事件总线
		EventBus.getDefault().unregister(this);
		// Unregistering drops the reference the EventBus took in onCreate; without it the bus
		// would keep holding and delivering to the destroyed activity.
		super.onDestroy();
	}

    private void init() {

		scrollView = (ScrollView) findViewById(R.id.scrollParent);
		innerScrollView = (InnerScrollView) findViewById(R.id.scrollCompany);
		innerScrollView.setParentView(scrollView);
		
    	regist_account = (EditText) findViewById(R.id.regist_account);
        regist_pwd = (EditText) findViewById(R.id.regist_pwd);

		//文字数制限、空白を除去
		regist_account.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new InputFilter() {
			// Removes every space from inserted text. For input "a b" the copy loop fills result
			// with 'a', 'b' and one unused '\0', and trim() drops that trailing '\0', giving "ab".
			// Returning null for empty input keeps the change as typed. The LengthFilter placed
			// before it caps the field at 20 characters.
			public CharSequence filter(CharSequence src, int arg1, int arg2, Spanned arg3, int arg4, int arg5) {
				if (src.length() >= 1) {
					char[] chars = src.toString().toCharArray();
					char[] result = new char[chars.length];
					int ii = 0;
					for (int i = 0; i < chars.length; i++) {

						if (chars[i] != ' ') {
							result[ii++] = chars[i];
						}

					}
					return String.valueOf(result).trim();
				} else {
					return null;
				}
			}
		}});

		// Same space-removing filter and 20-character cap as the account field.
		regist_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new InputFilter() {
			public CharSequence filter(CharSequence src, int arg1, int arg2, Spanned arg3, int arg4, int arg5) {
				if (src.length() >= 1) {
					char[] chars = src.toString().toCharArray();
					char[] result = new char[chars.length];
					int iii = 0;
					for (int i = 0; i < chars.length; i++) {

						if (chars[i] != ' ') {
							result[iii++] = chars[i];
						}

					}
					return String.valueOf(result).trim();
				} else {
					return null;
				}
			}
		}});

		regist_phone_num = (EditText) findViewById(R.id.regist_phone_num);
		regist_email = (EditText) findViewById(R.id.regist_email);
		btn_register_right_now = (ImageView) findViewById(R.id.btn_register_right_now);
		btn_male = (ImageView) findViewById(R.id.btn_male);
		// Male is shown selected at start, matching the initial flagSex.
		btn_male.setImageResource(R.drawable.male_focus);
		btn_female = (ImageView) findViewById(R.id.btn_female);

		btn_male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagSex = "1";
				btn_male.setImageResource(R.drawable.male_focus);
				btn_female.setImageResource(R.drawable.female_default);


			}
		});
		btn_female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagSex = "0";
				btn_male.setImageResource(R.drawable.male_default);
				btn_female.setImageResource(R.drawable.female_focus);

			}
		});


		btn_register_right_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The checks short-circuit in order, so only the first failing field is reported,
				// and the request is sent only when all four pass. By the bounds given to Util,
				// the account must be 4 to 14 characters and the password 6 to 16.
				if(Util.isTextLengthValid(regist_account, 4, 14, R.string.common_text_length_loginname_min)
						&& Util.isPasswordVaild(regist_pwd,6,16)
						&& Util.isInputPhoneNumValid(regist_phone_num)
						&& Util.isTextEmailFormat(regist_email)
						){
					doQuery();
				}



			}
		});

    	initBar();
	}


	private void initBar(){
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.page_register_title));
		mTitleBar.setActivity(this);
		mTitleBar.displayRightItem(false);
		mTitleBar.displayBackBtn(true);
		mTitleBar.displayRightBtn(false);
	}



	 //发送注册请求
	@Override
	public void doQuery() {
		// The dialog stays up until showSuggestMsg dismisses it.
		mDialog.show();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uname", regist_account.getText().toString());
		params.put("pwd", regist_pwd.getText().toString());
		params.put("mail", regist_email.getText().toString());
		params.put("phone", regist_phone_num.getText().toString());
		params.put("sex", flagSex);
		// Area is always sent as "1"; nothing on this screen lets the user choose it.
		params.put("area", "1");

		//请求参数
		new YibanAsyTask(this, this).execute(new HttpQry("user_register", params));
	}

	@Override
	public boolean showSuggestMsg(Jresp result) {
		//隐藏Dialog
		if(null != mDialog && mDialog.isShowing()){
			mDialog.dismiss();
		}

		// The dialog is dismissed before the response is checked, so it closes for any result
		// delivered here; only response 1 changes any state.
		if(result.response == 1){

			showToast(result.message);

			//如果指登录了的话则清除登录信息
			YibanApp.getInstance().clearShareUser();


			// The current user is replaced only when jsonData is non-null and non-empty; otherwise
			// the existing User.getCurrentUser() value is used for the analytics sign-in below.
			if ( null != result.jsonData && result.jsonData.toString().length() > 0) {
				User user = User.getUserFromLoginJson(result.jsonData);
				User.setCurrentUser(user);

			}

			User mUser= User.getCurrentUser();
			MobclickAgent.onProfileSignIn(mUser.uname);

			// Stores the account and password as they are typed, read again from the fields once
			// the request has succeeded.
			YibanApp.getInstance().setShareApp(
					regist_account.getText().toString(),
					regist_pwd.getText().toString());

			//通知其他页面刷新
			EventBus.getDefault().post(new ActionEvent(18));
			EventBus.getDefault().post(new ActionEvent(19));

			finish();

		}




		// Returns false on both the success and failure paths.
		return false;
	}

	@Override
	public void showResult(JSONObject jsonObj) {

	}

	@Override
	public void showError(int errCode, String msg) {

		showToast(msg);
	}


	//订阅位置回掉事件
	@SuppressWarnings("unused")
	public void onEventMainThread(ActionLocation action){
		// EventBus calls this on the main thread for each posted ActionLocation, and it only logs
		// the type. The method is found by its name under EventBus's convention rather than called
		// directly, which is why the unused warning is suppressed.
		Log.d(TAG, action.getType()+"");

	}



}
