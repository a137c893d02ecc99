/*
 * Shows the login screen, checks the typed name and password, and sends a "user_login" request
 * through YibanAsyTask with the activity itself as the Qry callback. When the reply succeeds it
 * stores the current user, the remember-password choice and the saved credentials, and posts event
 * 19. It then branches on the loginType extra read in initIntentParam: types 101 to 104 start a
 * follow-up request from one of the inner Qry classes, while 105 and 108 post their own event and
 * finish. The inner classes share the activity's mDialog, content and couponId fields, and their
 * callbacks open result screens or finish the activity. The activity registers with EventBus in
 * initView and unregisters in onDestroy; event 18 closes it.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.Prize;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * login
 */
public class LoginActivity extends BaseActivity implements Qry {

	private CustomTitleBar mTitleBar;

	private ImageView btn_login;

	private ImageView btn_register;

	private EditText et_login_name;

	private EditText et_login_pwd;
	
	private CheckBox cb_save;
	
	// 忘记密码
	private TextView tv_forget_pwd;

	/**
	 * True while a login request is in flight; the login button ignores clicks while it is set,
	 * and showSuggestMsg clears it when the reply arrives.
	 */
	private boolean loginQry = false;

	/**
	 * Loading dialog used by the login request and by QuerySignScore, QuerySignIn and
	 * SendCouponMsg, each of which overwrites it; AutoBindQry keeps its own.
	 */
	private Dialog mDialog;
	/**
	 * Read from the "loginType" extra and 0 when absent; showSuggestMsg switches on 101 to 105 and
	 * 108, and any other value just finishes.
	 */
	private int loginType;		// 登陆之后跳入下个界面的类型
	
	/**
	 * Coupon id from the intent extra, 0 when absent; sent by SendCouponMsg.
	 */
	private int couponId;
	/**
	 * Scanned code string from the "content" extra, null when the extra is missing; QuerySignScore
	 * and QuerySignIn send it as the "code" parameter.
	 */
	private String content;

	/**
	 * Preference store holding the AUTO_LOGIN flag; the editor below writes to it and is created
	 * once, when the activity is constructed.
	 */
	private SharedPreferences shareAutoLogin = YibanApp.getInstance()
			.getShareAutoLogin();

	SharedPreferences.Editor editor = shareAutoLogin.edit();


	/**
	 * Shared exit path for the system back key and the title-bar back button: it posts event 109
	 * before finishing, so subscribers are told even though no login happened.
	 */
	private void back() {
		EventBus.getDefault().post(new ActionEvent(109));
		finish();
	}

	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(getActivity()); // 统计时长
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onBackPressed() {
		back();
	}
	

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		// Missing extras give 0 for both ints and null for content.
		loginType = intent.getIntExtra("loginType", 0);
		content = intent.getStringExtra("content");
		couponId = intent.getIntExtra("couponId", 0);
		
	}

	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}
	
	private void initBar(){
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this, new CustomTitleBar.OnTitleBarBackListener() {
			
			@Override
			public void onBtnBackPressed() {
				back();
			}
		});
		mTitleBar.setCenterTitle("登录");
	}

	@Override
	public void initView() {
		// Pairs with the unregister in onDestroy; onEventMainThread receives events from this
		// point on.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_login);
		Util.systemBarTint(new SystemBarTintManager(this),R.color.navi_green);
		
		initBar();
	}


	@Override
	public void setViewStatus() {
		// init must run first because it binds cb_save; when the stored flag is true, setChecked
		// changes the state and fires the listener, which commits the same value back.
		init();
		cb_save.setChecked(YibanApp.getInstance().getShareAutoLogin().getBoolean(YibanApp.getInstance().AUTO_LOGIN, false));
	}
	
	

	private void init() {
		btn_login = (ImageView) findViewById(R.id.btn_login);
		btn_register = (ImageView) findViewById(R.id.btn_register);
		et_login_name = (EditText) findViewById(R.id.et_login_name);
		et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
		cb_save = (CheckBox) findViewById(R.id.cb_save);
		tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_pwd);
		
		// The length filter caps input at 20 characters, and the second filter removes spaces from
		// each inserted chunk. Example: pasting "a b" fills result with {'a','b','\0'}, and trim
		// drops the trailing '\0' because it sorts below ' ', so "ab" is inserted. Returning null
		// keeps an empty source as it is.
		et_login_name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20), new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if(source.length() >= 1){
					char[] temp = source.toString().toCharArray();
					char[] result  = new char[temp.length];
					int j = 0;
					for(int i = 0; i < temp.length; i ++){
						if(temp[i] != ' '){
							result[j] = temp[i];
							j ++;
						}
					}
					return String.valueOf(result).trim();
				}
				return null;	
			}
		
		}});
		// Same space-removing filter as the name field, which keeps spaces out of the password.
		et_login_pwd.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20), new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if(source.length() >= 1){
					char[] temp = source.toString().toCharArray();
					char[] result  = new char[temp.length];
					int j = 0;
					for(int i = 0; i < temp.length; i ++){
						if(temp[i] != ' '){
							result[j] = temp[i];
							j ++;
						}
					}
					return String.valueOf(result).trim();
				}
				return null;	
			}
		
		}});
		// With remember-password on, both fields are refilled from the app preferences that
		// setShareApp wrote after the last login, each falling back to "" when its key is missing.
		if (shareAutoLogin.getBoolean(
				YibanApp.getInstance().AUTO_LOGIN, false)) {
			et_login_name.setText(YibanApp
					.getInstance()
					.getShareApp()
					.getString(
							YibanApp.getInstance().USER_NAME, ""));
			et_login_pwd.setText(YibanApp
					.getInstance()
					.getShareApp()
					.getString(
							YibanApp.getInstance().PASS_WORD,
							""));

		}
		
		cb_save = (CheckBox) findViewById(R.id.cb_save);
		// Each toggle commits AUTO_LOGIN at once, whether or not a login later succeeds.
		cb_save.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean ischecked) {
				editor.putBoolean(YibanApp
						.getInstance().AUTO_LOGIN, ischecked);
				editor.commit();
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops repeated taps while a request is pending.
				if (loginQry)
					return;
				String loginname = et_login_name.getText().toString();
				String loginpwd = et_login_pwd.getText().toString();
				// The name must be non-blank after trimming, and the password length must pass
				// Util.lengthValid with bounds 6 and 16; otherwise a toast is shown and no request
				// is sent.
				if (loginname.trim().length() <= 0) {
					Toast.makeText(
							LoginActivity.this,
							getResources()
									.getString(
											R.string.username_null),
							Toast.LENGTH_SHORT).show();
				} else if (!Util.lengthValid(loginpwd, 6, 16)) {
					Toast.makeText(
							LoginActivity.this,
							getResources()
									.getString(
											R.string.password_null),
							Toast.LENGTH_SHORT).show();
				} else {
					// The keyboard is hidden for both fields before the loading dialog appears.
					InputMethodManager imm = (InputMethodManager) LoginActivity.this
							.getSystemService(getActivity().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							et_login_name.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(
							et_login_pwd.getWindowToken(), 0);
					// 用户登录之前先清空之前绑定相关的信息
					YibanApp.getInstance().clearShareUser();
					
					doQuery();
				}
			}
		});

		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
						RegisterActivity.class);
				startActivity(intent);
			}
		});

		tv_forget_pwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ResetMyPWDActivity.class);
				startActivity(intent);
				
			}
		});
	}

	// 登录
	@Override
	public void doQuery() {
		// Set before the dialog and the request so the button guard blocks a second login until
		// showSuggestMsg resets it.
		loginQry = true;
		mDialog = Util.createLoadingDialog(this, this
				.getResources().getString(R.string.msg_logining));
		mDialog.show();
		// Credentials are sent as typed, under the keys "uname" and "pwd", to the "user_login"
		// action.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uname", et_login_name.getText()
				.toString());
		params.put("pwd", et_login_pwd.getText()
				.toString());
		new YibanAsyTask(this, this).execute(new HttpQry(
				"user_login", params));
	}

	@Override
	public boolean showSuggestMsg(Jresp result) {
		// The in-flight flag and the dialog are cleared whatever the response code, so a failed
		// login can be retried.
		loginQry = false;
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Only response 1 is treated as success; any other code leaves the screen open with the
		// fields intact.
		if (result.response == 1) {
			showToast(result.message);
			editor.putBoolean(YibanApp
					.getInstance().AUTO_LOGIN,
					cb_save.isChecked());
			editor.commit();
			// The user is rebuilt from the reply only when it carries data; otherwise
			// User.getCurrentUser returns whatever was already stored.
			if (result.jsonData != null && result.jsonData.toString().length() > 0) {
				User user = User.getUserFromLoginJson(result.jsonData);
				User.setCurrentUser(user);
			}
			
			User mUser = User.getCurrentUser();
			MobclickAgent.onProfileSignIn(mUser.uname);

			// The password is saved only when remember is checked; otherwise an empty string is
			// saved with the name, and init reads that back.
			String pwd = "";
			if (cb_save.isChecked()) {
				pwd = et_login_pwd.getText()
						.toString();
			}
			YibanApp.getInstance().setShareApp(
					et_login_name.getText()
							.toString(), pwd);
			EventBus.getDefault().post(new ActionEvent(19));
			YibanApp.getInstance().setFlagRefreshEvent(true);
			YibanApp.getInstance().setFlagRefreshPavi(true);
			// Types 101 to 103 start a follow-up request and post event 20 right away, without
			// waiting for its reply; 104 starts the coupon request alone; 105 and 108 echo their
			// type as an event and finish; any other value just finishes.
			if( loginType == 101){
				CheckParentQry checkParentQry = new CheckParentQry();
				checkParentQry.doQuery();
				EventBus.getDefault().post(new ActionEvent(20));
			} else if(loginType == 102){
				QuerySignScore querySignScore = new QuerySignScore();
				querySignScore.doQuery();
				EventBus.getDefault().post(new ActionEvent(20));
			}else if(loginType == 103){
				QuerySignIn querySignIn = new QuerySignIn();
				querySignIn.doQuery();
				EventBus.getDefault().post(new ActionEvent(20));
			}else if(loginType == 104){
				SendCouponMsg sendCouponMsg = new SendCouponMsg();
				sendCouponMsg.doQuery();
			}else if(loginType == 105){
				EventBus.getDefault().post(new ActionEvent(105));
				finish();
			} else if(loginType == 108){
				EventBus.getDefault().post(new ActionEvent(108));
				finish();
			}else{
				finish();
			}
		}

		return false;
	}

	@Override
	public void showResult(JSONObject jsonObj) {
	}

	@Override
	public void showError(int errCode, String msg) {
		// Shows the message as a toast and keeps the screen open.
		showToast(msg);
	}

	/**
	 * 销毁，清除登录类型，取消事件监听
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loginType = 0;
		EventBus.getDefault().unregister(this);
	}
	
	
	/* 销毁当前界面 */
	public void onEventMainThread(ActionEvent action) {
		Log.d(TAG, "" + action.getType());
		// Event type 18 posted elsewhere closes this screen.
		if (action.getType() == 18) {
			finish();
		}
	}
	
	
	/********************************************内部类*****************************************/
	/**
	 * 检测家长是否添加
	 */
	final class CheckParentQry implements Qry {

		@Override
		public void doQuery() {

			// Sends "Passport_isaddparent" with no parameters and shows no loading dialog.
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(LoginActivity.this, this).execute(new HttpQry(
					"Passport_isaddparent", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			Log.d(TAG, "result.response=====" + result.response + "----result.message====="
					+ result.message);
			// Any response other than 1 opens SignFailesActivity with the server message and
			// closes login.
			if (result.response != 1) {
				Intent intent = new Intent(LoginActivity.this, SignFailesActivity.class);
				intent.putExtra("msg", result.message);
				startActivity(intent);
				finish();
				return false;
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// Reads data.result: true chains into AutoBindQry and false opens BandScanActivity. A
			// reply without a data object does nothing and leaves the screen open.
			if (jsonObj != null && jsonObj.optJSONObject("data") != null) {
				boolean flagParent = jsonObj.optJSONObject("data").optBoolean("result");
				// 如果有父母信息则进行自动绑定
				if (flagParent) {
					AutoBindQry autoBindQry = new AutoBindQry();
					autoBindQry.doQuery();
				} else {
					Intent intent = new Intent(LoginActivity.this, BandScanActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// Errors show a toast and close the screen.
			showToast(msg);
			finish();
		}
	}

	/**
	 * 自动绑定
	 */

	final class AutoBindQry implements Qry {
		/**
		 * Its own dialog, separate from the activity's mDialog, so dismissing one does not touch
		 * the other.
		 */
		private Dialog mDialog;

		@Override
		public void doQuery() {
			mDialog = Util.createLoadingDialog(LoginActivity.this, "加载中...");
			mDialog.show();
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(LoginActivity.this, this)
					.execute(new HttpQry("Passport_isbind", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			Log.d(TAG, "result.response=====" + result.response);
			// The server message is shown as a toast whether or not the bind succeeded.
			Toast.makeText(LoginActivity.this, result.message, Toast.LENGTH_SHORT).show();
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				Log.d(TAG, "jsonObj=====" + jsonObj);
				// Result 2 means bound: the passport fields are copied into the user preferences
				// and User is reloaded from them before BandSuccessActivity opens. Result 1 means
				// not bound and just finishes. Other values leave the screen open.
				int result = jsonObj.optInt("result");
				JSONObject passport = jsonObj.optJSONObject("passport");
				Log.d(TAG, "result=====" + result);
				// 2,绑定成功
				if (result == 2) {
					if (passport != null) {
						YibanApp.getInstance().setShareUser("bindpassport", 1);
						YibanApp.getInstance().setShareUser("passportnum", passport.optString("passportsn"));
						YibanApp.getInstance().setShareUser("address", passport.optString("address"));
						YibanApp.getInstance().setShareUser("parentname", passport.optString("parent_name"));
						YibanApp.getInstance().setShareUser("parentphone", passport.optString("parent_phone"));
						YibanApp.getInstance().setShareUser("sncode", passport.optString("sncode"));
						User.setCurrentUserFromSharePreference();
					}
					Intent intent = new Intent(LoginActivity.this, BandSuccessActivity.class);
					startActivity(intent);
					finish();
				} else if (result == 1) { // 1 未绑定
					finish();
				}
			}
		}
		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
			finish();
		}
	}	
	
	/**
	 * 查询签到积分
	 */
	final class QuerySignScore implements Qry {

		@Override
		public void doQuery() {
			// Overwrites the shared mDialog, which the login reply has already dismissed.
			mDialog = Util.createLoadingDialog(LoginActivity.this, "加载中...");
			mDialog.show();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("code", content);
			new YibanAsyTask(LoginActivity.this, this).execute(new HttpQry("active_hbqrcode", params));

		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// A null object counts as success without a score; otherwise data.scores is parsed as
			// an int and passed to SignSuccessActivity.
			if (jsonObj == null) {
				showToast(getResources().getString(R.string.sign_success));
				setResult(RESULT_OK);
				finish();
			} else {
				// 扫描得到的得分
				int score = Integer.parseInt(jsonObj.optJSONObject("data").optString("scores"));
				Log.d(TAG, "score===" + score);
				Intent intent = new Intent(LoginActivity.this, SignSuccessActivity.class);
				intent.putExtra("score", score);
				startActivity(intent);
				finish();
			}

		}

		@Override
		public void showError(int errCode, String msg) {
			// Errors go to the same failure screen as a failed parent check.
			Intent intent = new Intent(LoginActivity.this, SignFailesActivity.class);
			intent.putExtra("msg", msg);
			startActivity(intent);
			finish();
		}
	}

	/**
	 *
	 * 二维码签到
	 *
	 *
	 */

	final class QuerySignIn implements Qry {
		/**
		 * Server message kept from showSuggestMsg for the result screens.
		 */
		private String msgString;

		@Override
		public void doQuery() {
			mDialog = Util.createLoadingDialog(LoginActivity.this, "加载中...");
			mDialog.show();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("code", content);
			new YibanAsyTask(LoginActivity.this, this).execute(new HttpQry("passport_sign", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			Log.d(TAG, "code====" + result.response + "-----msgString====" + result.message
					+ "---result.data====" + result.data);
			msgString = result.message;
			// 二维码签到成功
			if ((result.response == 2) || (result.response == 5)) {
				Intent intent = new Intent(LoginActivity.this, SignPaviSuccessActivity.class);
				intent.putExtra("msg", msgString);
				startActivity(intent);
			} else if (result.response == 1) {
				if (result.data != null) {
					try {
						JSONObject jsonObj = new JSONObject(result.data);
						int gap = jsonObj.optInt("gap");
						int signNum =  jsonObj.optInt("signNo");
						//  根据反馈来显示，  gap == 0 表示有奖励
						if (gap == 0) {
							Prize prize = Prize.getPrizeFromJsonObj(jsonObj.optJSONObject("prize"));
							if (prize != null) {
								Intent intent = new Intent(LoginActivity.this, TreasureActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("prize", prize);
								intent.putExtras(bundle);
								intent.putExtra("signNum", signNum);
								startActivity(intent);
							} else {
								Intent intent = new Intent(LoginActivity.this, SignPaviSuccessActivity.class);
								intent.putExtra("msg", "奖品已经发完了");
								startActivity(intent);
							}
						} else { // 没有奖励，显示还差几次才可以获得奖励
							Intent intent = new Intent(LoginActivity.this, SignPaviTreasureActivity.class);
							intent.putExtra("num", gap);
							startActivity(intent);
						}
					} catch (JSONException e) {
						// Data that cannot be parsed falls back to the same screen as a missing
						// prize.
						Intent intent = new Intent(LoginActivity.this, SignPaviSuccessActivity.class);
						intent.putExtra("msg", "奖品已经发完了");
						startActivity(intent);
						e.printStackTrace();
					}

				} else {
					Intent intent = new Intent(LoginActivity.this, SignPaviSuccessActivity.class);
					intent.putExtra("msg", msgString);
					startActivity(intent);
				}
			} else {
				// Any other code shows the failure screen.
				Intent intent = new Intent(LoginActivity.this, SignFailesActivity.class);
				intent.putExtra("msg", msgString);
				startActivity(intent);

			}
			// Login closes after every branch of this reply.
			finish();
			return false;
		}

		/**
		 * The outcome is decided in showSuggestMsg, so this method and showError leave the screen
		 * as it is.
		 */
		@Override
		public void showResult(JSONObject jsonObj) {

		}

		@Override
		public void showError(int errCode, String msg) {
		}
	}



	/**
	 *
	 * 领取优惠券
	 *
	 */

	final class SendCouponMsg implements Qry {

		@Override
		public void doQuery() {
			mDialog = Util.createLoadingDialog(LoginActivity.this, "加载中...");
			mDialog.show();
			Map<String, Object> params = new HashMap<String, Object>();
			// couponId is the intent value, 0 when the extra was missing.
			params.put("couponId", couponId);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(
					"coupon_addCoupon", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// Shows data.message from the reply, then opens MyCouponActivity and closes login.
			Toast.makeText(LoginActivity.this,"" + jsonObj.optJSONObject("data").optString("message"), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(LoginActivity.this, MyCouponActivity.class);
			startActivity(intent);
			finish();
		}

		@Override
		public void showError(int errCode, String msg) {
			// Errors show a toast and finish, so login does not stay open after a failed claim.
			showToast(msg);
			finish();
		}
	}
}
