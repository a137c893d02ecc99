/*
 * Lets the user write a comment on the Information item passed in the intent and post it to the
 * news_addComment endpoint. The text watcher keeps comContent and the counter label in step with
 * the input field. The title bar's send button checks the text and then posts through
 * QueryComment, with isBack making sure only one request is in flight at a time. When a non-null
 * result arrives, the parsed comment goes back to the caller under "InfoComment" with RESULT_OK,
 * and the activity finishes.
 */
package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.InfoComment;
import com.telratra.boya.mvc.model.Information;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InfoCommentActivity extends BaseActivity {
	private Information mInformation;
	private Dialog mDialog;
	/**
	 * True while no request is pending. The send handler sets it to false before posting, and
	 * showSuggestMsg sets it back, so repeated taps during a request do not post twice.
	 */
	private boolean isBack = true;
	private EditText mCommentText;
	/**
	 * Holds the latest text from the watcher. It is null until the first edit, and it is what
	 * Util.validContent checks.
	 */
	private CharSequence comContent;
	private TextView mLimitText;
	private QueryComment mCommentQuery;
	private CustomTitleBar mTitleBar;
	final TextWatcher watcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			comContent = s;
			// Replaces the initial "0/140" with the count that Util.caucalContent computes for the
			// current text.
			mLimitText
					.setText(getResources().getString(
							R.string.page_pavilion_comment_limit,
							Util.caucalContent(s)));
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(
				R.string.title_addcomment));
		mTitleBar.setActivity(this);
		mTitleBar.displayRightItem(true);
		mTitleBar.displayBackBtn(true);
		mTitleBar.displayRightBtn(true);
		mTitleBar.setRightBtnIcon(R.drawable.icon_send);
		mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The empty check trims the text first, so input of only spaces counts as empty.
				// hideLoading only dismisses a dialog that is showing.
				if ("".equals(mCommentText.getText().toString().trim())) {
					hideInputKeyboard();
					hideLoading();
					Toast.makeText(
							InfoCommentActivity.this,
							InfoCommentActivity.this.getResources().getString(
									R.string.comment_isnull),
							Toast.LENGTH_SHORT).show();
				} else if (!Util.validContent(comContent)) {
					hideInputKeyboard();
					Toast.makeText(
							InfoCommentActivity.this,
							InfoCommentActivity.this.getResources().getString(
									R.string.comment_tooshort),
							Toast.LENGTH_SHORT).show();
				} else {
					if (isBack) {
						isBack = false;
						showLoading();
						mCommentQuery.doQuery();
					}

				}
			}
		});
	}

	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(getActivity()); // 统计（Session）时长

	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(getActivity()); // 统计时长
	}

	@Override
	public void initIntentParam(Intent intent) {
		// The extra key is "infomation" exactly, and the caller must use the same spelling. The
		// extra must be present, because doQuery calls getmId on it.
		mInformation = (Information) intent.getSerializableExtra("infomation");
	}

	@Override
	public void beforeInitView() {
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_infocomment);
		SystemBarTintManager manager = new SystemBarTintManager(this);
		Util.systemBarTint(manager, R.color.navi_green);
		mLimitText = (TextView) findViewById(R.id.tv_text_limit);
		mCommentText = (EditText) findViewById(R.id.et_comment_content);
		initBar();
	}

	@Override
	public void setViewStatus() {
		// Must run after initView, which looks up mCommentText and mLimitText.
		mCommentQuery = new QueryComment();
		mCommentText.addTextChangedListener(watcher);
		mLimitText.setText("0/140");
	}

	private void showLoading() {/* 页面加载 */
		mDialog = Util.createLoadingDialog(this, getResources().getString(
				R.string.msg_submiting));
		mDialog.show();
	}

	private void hideLoading() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private void hideInputKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
	}

	final class QueryComment implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", mInformation.getmId());
			// The untrimmed field text is what gets sent.
			params.put("content", mCommentText.getText().toString());
			new YibanAsyTask(getActivity(), QueryComment.this)
					.execute(new HttpQry("news_addComment", params));
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// A null result leaves the screen open. Otherwise the "comment" object is parsed and
			// returned to the caller.
			if (jsonObj != null) {
				InfoComment mInfoComment = InfoComment
						.getInfoCommentFromJsonObj(jsonObj
								.optJSONObject("comment"));
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("InfoComment", mInfoComment);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Re-enables sending and hides the loading dialog whatever the response was; returning
			// false adds no handling of its own.
			isBack = true;
			hideLoading();
			return false;
		}

		@Override
		public void showError(int errCode, String msg) {
			// Shows the server or transport message as a toast.
			showToast(msg);
		}
	}

}
