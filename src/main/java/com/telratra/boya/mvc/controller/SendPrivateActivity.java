/*
 * Composes and sends a private message. The recipient box may be prefilled from the "replyname"
 * extra, and a counter tracks the content length. The title bar's send button posts both fields as
 * a "message_send" request through YibanAsyTask, with SendPush as the callback, and the isBack
 * flag blocks a second send until that request succeeds or fails. On success the content is
 * returned to the caller as "replyMsg" with RESULT_OK and the screen closes; on error a toast
 * shows the message and sending is allowed again.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
 * 写私信
 */
public class SendPrivateActivity extends BaseActivity {
	/**
	 * True when no send is in flight; cleared on tap, and set back by showResult or showError.
	 */
	private boolean isBack = true;
	private EditText etSendContent, etSendTo;
	private TextView mLimitText;
	private SendPush sendPush;
	private Dialog mDialog;
	private CustomTitleBar mTitleBar;
	private String replyName;

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		replyName = intent.getStringExtra("replyname");
	}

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
	public void beforeInitView() {
		super.beforeInitView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_sendpush);
		Util.systemBarTint(new SystemBarTintManager(SendPrivateActivity.this), R.color.navi_green);
		sendPush = new SendPush();
		etSendTo = (EditText) findViewById(R.id.et_sendto);
		etSendContent = (EditText) findViewById(R.id.et_send_content);
		mLimitText = (TextView) findViewById(R.id.tv_text_limit);
	}

	@Override
	public void setViewStatus() {
		super.setViewStatus();
		initBar();
		// Uses views found in initView, so setViewStatus must run after it.
		etSendContent.addTextChangedListener(watcher);
		// Starting text before any input; afterwards onTextChanged formats the count through
		// et_sendpush_limit.
		mLimitText.setText("0/500");
		if (!TextUtils.isEmpty(replyName))
			etSendTo.setText(replyName);
	}

	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.title_push_send));
		mTitleBar.setActivity(this);
		mTitleBar.displayRightItem(true);
		mTitleBar.displayBackBtn(true);
		mTitleBar.displayRightBtn(true);
		mTitleBar.setRightBtnIcon(R.drawable.icon_send);
		mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送私信内容
				if (isBack) {
					// Cleared before the request, so repeated taps while loading send nothing.
					isBack = false;

					showLoading();
					// 发送私信
					sendPush.doQuery();

				}
			}
		});
	}

	/**
	 * 监听文本框中的内容变化
	 */
	final TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Counts the characters of the whole content after each change, e.g. 12 for a
			// 12-character message.
			mLimitText.setText(getResources().getString(R.string.et_sendpush_limit,s.length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};


	final class SendPush implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			// An empty msg_id is sent with each message.
			params.put("msg_id", "");
			params.put("name", etSendTo.getText());
			params.put("content", etSendContent.getText());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("message_send", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			showToast(result.message);
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			replyName = "";
			isBack = true;
			hideLoading();
			Intent intent = new Intent();
			// Reads the content before finish, so the caller gets the text that was sent.
			intent.putExtra("replyMsg", etSendContent.getText().toString());
			setResult(RESULT_OK, intent);
			Log.d(TAG, "===="+etSendContent.getText());
			finish();
		}

		@Override
		public void showError(int errCode, String msg) {
			isBack = true;
			hideLoading();
			showToast(msg);
		}

	}

	private void showLoading() {
		mDialog = Util.createLoadingDialog(SendPrivateActivity.this,
				getResources().getString(R.string.msg_submiting));
		mDialog.show();
	}

	/**
	 * Does nothing when no dialog was created or it is already closed.
	 */
	private void hideLoading() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
