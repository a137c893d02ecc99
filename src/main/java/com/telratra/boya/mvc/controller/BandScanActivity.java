/*
 * Collects a parent's name, address, phone number and passport code, then registers them with the
 * server in two chained requests. Tapping submit validates the fields, and AddParentQry posts them
 * as "Passport_addparent"; its success callback starts AutoBindQry, which sends "Passport_isbind".
 * Both queries share one lazily created loading dialog in msgDialog, which each failure callback
 * dismisses before toasting the server message. When the bind check returns result 2, passport
 * values are cached in the app's shared user settings, the current user is reloaded, and the
 * success screen replaces this one; result 1 just closes the screen.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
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

public class BandScanActivity extends BaseActivity {

	private Context mContext;
	private CustomTitleBar mTitleBar;
	private Button btnSubmit;
	private User user;
	/**
	 * Form inputs that AddParentQry reads when it builds the request; a request is sent only after
	 * all four pass validation.
	 */
	private EditText etParentName,etParentPhone,etParentAddr,etPassport;

	//菊花态
	private Dialog msgDialog;

	@Override
	public void onPageResume() {
		super.onPageResume();
		// 统计页面
		MobclickAgent.onPageStart(TAG);
		// 统计时长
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

	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_port_extra);
		mContext = this;
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		initBar();

		// The current user is captured once here, and AddParentQry sends its uid with every add
		// request.
		user = User.getCurrentUser();

		etParentName = (EditText) findViewById(R.id.etParentName);
		etParentPhone = (EditText) findViewById(R.id.etParentPhone);
		etParentAddr = (EditText) findViewById(R.id.etParentAddr);
		etPassport=(EditText)findViewById(R.id.etPassport);

		btnSubmit=(Button) findViewById(R.id.btnSubmit);

	}

	@Override
	public void setViewStatus() {
		super.setViewStatus();

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run left to right and && stops at the first failure, so fields after
				// a failing one are not checked. The phone field uses the phone-number check
				// rather than the empty check.
				if (Util.isEmptyValid(etParentName, "家长姓名")
						&&Util.isEmptyValid(etParentAddr,"家长地址")
						&&Util.isInputPhoneNumValid(etParentPhone)
						&&Util.isEmptyValid(etPassport,"护照编码")
						) {
					AddParentQry addParentQry = new AddParentQry();
					addParentQry.doQuery();
				}
			}
		});
	}
	
	private void initBar(){
		mTitleBar = (CustomTitleBar)findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.port_scan));
		mTitleBar.setActivity(this);
	}

	final class AddParentQry implements Qry {

		public void doQuery() {

			// The dialog is created on first use and then shared by both queries, so it is one
			// instance no matter which query shows it.
			if (msgDialog == null) {
				msgDialog = Util.createLoadingDialog(
						mContext,
						mContext.getResources().getString(R.string.msg_loading)
				);
			}
			msgDialog.show();

			// The form has no inputs for birth_date, relation or work_unit, so these are always
			// sent as empty strings.
			Map<String, Object> params = new HashMap<>();
			params.put("uid", user.uid);
			params.put("mobile", "" + etParentPhone.getText().toString());
			params.put("parent_name", "" + etParentName.getText().toString());
			params.put("code", "" + etPassport.getText().toString());
			params.put("birth_date", "");
			params.put("relation", "");
			params.put("work_unit", "");
			params.put("address", "" + etParentAddr.getText().toString());

			// The request runs asynchronously, and this query object is passed along as the
			// callback target for its outcome.
			new YibanAsyTask(BandScanActivity.this,this).execute(new HttpQry("Passport_addparent", params));
		}

		/*
		 * 如果有错误，弹出Toast提示。
		 */
		public boolean showSuggestMsg(final Jresp result) {

			Log.d(TAG, "result.response=====" + result.response);
			// The shared loading dialog is dismissed before the server's message is toasted, so
			// the spinner does not stay up after a failed add.
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			Toast.makeText(mContext, result.message, Toast.LENGTH_SHORT).show();

			return false;
		}

		/**
		 * The loading dialog is left showing here; the bind check calls show() on the same
		 * instance and continues the flow.
		 */
		public void showResult(JSONObject jsonObj) {

			AutoBindQry autoBindQry =new AutoBindQry();
			autoBindQry.doQuery();

		}

		public void showError(int cmd, String errMsg) {

		}

	}

	final class AutoBindQry implements Qry {

		public void doQuery() {

			if (msgDialog == null) {
				msgDialog = Util.createLoadingDialog(
						mContext,
						mContext.getResources().getString(R.string.msg_loading)
				);
			}
			msgDialog.show();

			Map<String, Object> params = new HashMap<>();

			// The bind check sends an empty parameter map.
			new YibanAsyTask(BandScanActivity.this,this).execute(new HttpQry("Passport_isbind", params));

		}

		public boolean showSuggestMsg(final Jresp result) {

			Log.d(TAG, "result.response=====" + result.response + "---result.message===="+ result.message);
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
				Toast.makeText(mContext, result.message, Toast.LENGTH_SHORT).show();

			return false;
		}

		public void showResult(JSONObject jsonObj) {

			// Trace: {"result":2,"passport":{...}} caches the passport values, reloads User and
			// opens BandSuccessActivity. Result 2 without a passport object still opens it but
			// skips caching. Result 1 closes this screen. Any other value, or a null object,
			// leaves the screen as it is.
			if (jsonObj != null) {
				Log.d(TAG, "jsonObj=====" + jsonObj);
				int result = jsonObj.optInt("result");
				JSONObject passport = jsonObj.optJSONObject("passport");
				if (result == 2) {
					if (passport != null) {
						// bindpassport is set to 1, and the five string values are copied with
						// optString, which gives an empty string for any missing key.
						YibanApp.getInstance().setShareUser("bindpassport", 1);
						YibanApp.getInstance().setShareUser("passportnum", passport.optString("passportsn"));
						YibanApp.getInstance().setShareUser("address", passport.optString("address"));
						YibanApp.getInstance().setShareUser("parentname", passport.optString("parent_name"));
						YibanApp.getInstance().setShareUser("parentphone", passport.optString("parent_phone"));
						YibanApp.getInstance().setShareUser("sncode", passport.optString("sncode"));

						// This must come after the writes above so that the reloaded current user
						// sees the new passport values.
						User.setCurrentUserFromSharePreference();
					}
					Intent intent = new Intent(mContext, BandSuccessActivity.class);
					startActivity(intent);
					// Finishing removes the form from the back stack, so going back from the
					// success screen does not return here.
					finish();
				} else if (result == 1) {
					finish();
				}
			}
		}

		public void showError(int cmd, String errMsg) {

		}

	}
}
