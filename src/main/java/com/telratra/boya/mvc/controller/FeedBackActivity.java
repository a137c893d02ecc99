/*
 * The text box updates a live character counter, and the submit button checks that the text is not
 * blank and that no send is running. It then shows a loading dialog and posts the text through
 * SendFeedBack on YibanAsyTask. The reply clears the dialog and lets the user send again; a
 * success toasts and closes the screen, while an error toasts the server's message and leaves the
 * text in place.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
 * 意见反馈
 * A logged-in user (RelevantFragment sends guests to the login screen) writes a text of at most
 * 200 characters and sends it with user_feedback; on success the screen closes.
 */
public class FeedBackActivity extends BaseActivity {
	/**
	 * Used only for the counter text; nothing in this class stops input at this length.
	 */
	private static final int MAX_LENGTH = 200;

	/** Guards against sending twice: cleared when a send starts, set again by the reply. */
	private boolean isBack = true;
	private CustomTitleBar mTitleBar;
	private EditText etContent;
	private TextView mLimitText;
	private Button btnSubmit;
	private Dialog mDialog;
	private SendFeedBack sendFeedBack;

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
	public void initView() {
		setContentView(R.layout.activity_feedback);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.title_more_feedback));
		mTitleBar.setActivity(this);
		etContent = (EditText) findViewById(R.id.et_comment_content);
		mLimitText = (TextView) findViewById(R.id.tv_text_limit);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
	}

	@Override
	public void setViewStatus() {
		// A single query object, reused for every send.
		sendFeedBack = new SendFeedBack();
		etContent.setHint(R.string.feedback_hint);
		etContent.addTextChangedListener(watcher);
		mLimitText.setText("0/" + MAX_LENGTH);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed only for this check, so text of spaces alone is rejected.
				// The text sent keeps its surrounding spaces.
				if ("".equals(etContent.getText().toString().trim())) {
					showToast("请输入反馈内容");
				} else if (isBack) {
					// Taps made while a send is in progress fall through both branches and do
					// nothing.
					isBack = false;
					showLoading();
					sendFeedBack.doQuery();
				}
			}
		});
	}

	/**
	 * Created as the object is built, so it already exists when setViewStatus attaches it.
	 */
	final TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The length of the whole text, for example "37/200" after 37 characters.
			mLimitText.setText(s.length() + "/" + MAX_LENGTH);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	final class SendFeedBack implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("content", etContent.getText().toString());
			// This object is the callback: the task posts the user_feedback method with the
			// content parameter and reports the result back to the methods below.
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("user_feedback", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Called for each reply: it reopens the send guard and removes the dialog. What the
			// false return tells the task is decided in YibanAsyTask.
			isBack = true;
			hideLoading();
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			showToast("感谢您的反馈");
			// Closes the screen on success, so nothing can be sent twice.
			finish();
		}

		@Override
		public void showError(int errCode, String msg) {
			// The screen stays open with the text kept, so the user can try again.
			showToast(msg);
		}
	}

	private void showLoading() {
		// Each send builds a new dialog and replaces the reference; hideLoading closes only the
		// latest one.
		mDialog = Util.createLoadingDialog(this, getResources().getString(R.string.msg_submiting));
		mDialog.show();
	}

	private void hideLoading() {
		// The null check covers a reply arriving when no dialog was ever shown.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
