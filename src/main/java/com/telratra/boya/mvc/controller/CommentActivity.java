/*
 * Lets the user write a text comment with a whole-star rating for the pavilion passed in the
 * intent, and send it either as a plain comment or, when the "flagsign" extra is true, as a
 * sign-in tagged with the device location. The send button first checks that the text is not blank
 * and passes Util.validContent. The plain path sends "place_addComment" at once through
 * QueryComment. The sign path shows a loading dialog, asks YibanApp for a location of type 9, and
 * waits for the matching ActionLocation event on EventBus before SignPavilion sends
 * "Place_newSignWithLocation". On success each path posts an ActionPdetail event and closes the
 * screen.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.ActionPdetail;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

	private CustomTitleBar mTitleBar;
	private EditText mCommentText;
	private TextView mLimitText;
	private RatingBar mRatingBar; 
	private Pavilion mPavilion;
	/**
	 * Guards against duplicate comment requests: cleared when QueryComment starts a request and
	 * set again when the answer reaches showSuggestMsg, so taps in between are ignored.
	 */
	private boolean isBack = true;
	/**
	 * Last text seen by the watcher; validation reads this rather than the EditText, and only
	 * after the blank check has passed, so text has been typed by then.
	 */
	private CharSequence comContent;
	private Dialog mDialog;

	/**
	 * Chooses which send path the title-bar button takes.
	 */
	private boolean flagSign;
	private QueryComment mCommentQuery;

	@Override
	public void initIntentParam(Intent intent) {
		// May be null if the extra is absent; QueryComment then sends nothing.
		mPavilion = (Pavilion) intent.getSerializableExtra("pavilion");
		flagSign = intent.getBooleanExtra("flagsign", false);
	}

	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}

	/** 评论字数限制 **/
	final TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			comContent = s;
			// The counter shows Util.caucalContent(s) formatted into the limit string, replacing
			// the "0/140" set in setViewStatus.
			mLimitText.setText(getResources().getString(
					R.string.page_pavilion_comment_limit, Util.caucalContent(s)));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar
				.setCenterTitle(getResources().getString(R.string.title_addcomment));
		mTitleBar.setActivity(this);
		mTitleBar.displayRightItem(true);
		mTitleBar.displayBackBtn(true);
		mTitleBar.displayRightBtn(true);
		mTitleBar.setRightBtnIcon(R.drawable.icon_send);
		mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sign path does not send here; it only starts the location request, and the
				// upload happens in onEventMainThread(ActionLocation) once type 9 is reported.
				if (flagSign) {
					if ("".equals(mCommentText.getText().toString().trim())) {
						hideInputKeyboard();
						Toast.makeText(
								CommentActivity.this,
								getResources().getString(R.string.comment_isnull),
								Toast.LENGTH_SHORT).show();
					} else {
						if (!Util.validContent(comContent)) {
							hideInputKeyboard();
							Toast.makeText(
									CommentActivity.this,
									getResources()
											.getString(R.string.comment_tooshort),
									Toast.LENGTH_SHORT).show();
						} else {
							showLoading();
							// The 9 must match the type checked in
							// onEventMainThread(ActionLocation).
							YibanApp.getInstance().getLocation(9);
						}
					}
				} else {
					if ("".equals(mCommentText.getText().toString().trim())) {
						hideInputKeyboard();
						Toast.makeText(
								CommentActivity.this,
								getResources().getString(R.string.comment_isnull),
								Toast.LENGTH_SHORT).show();
					} else {
						if (!Util.validContent(comContent)) {
							hideInputKeyboard();
							Toast.makeText(
									CommentActivity.this,
									getResources()
											.getString(R.string.comment_tooshort),
									Toast.LENGTH_SHORT).show();
						} else {
							// QueryComment shows its own loading dialog, so none is shown here.
							mCommentQuery.doQuery();
						}

					}
				}
			}
		});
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
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in initView so this activity gets no events after it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void initView() {
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_comment);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		mLimitText = (TextView) findViewById(R.id.tv_text_limit);
		mCommentText = (EditText) findViewById(R.id.et_comment_content);
		mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
		initBar();
	}

	@Override
	public void setViewStatus() {
		// The send listener installed in initBar reads this field when clicked.
		mCommentQuery = new QueryComment();
		mCommentText.addTextChangedListener(watcher);
		// A step of 1 keeps ratings whole, so the (int) casts in both requests lose nothing.
		mRatingBar.setStepSize(1);
		mLimitText.setText("0/140");
	}

	private void showLoading() {
		// A new dialog is created on each call and replaces the field, so hideLoading dismisses
		// only the latest one.
		mDialog = Util.createLoadingDialog(this, getResources().getString(R.string.msg_submiting));
		mDialog.show();
	}

	private void hideLoading() {
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private void hideInputKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
	}

	public void onEventMainThread(ActionPdetail mAction) {
	}

	public void onEventMainThread(ActionLocation action) {
		Log.d(TAG, "ActionLocation");
		// Only the location request issued from the send button (type 9) triggers the sign-in;
		// other location types are ignored.
		if (action.getType() == 9) { // 定位完成后提交签到
			SignPavilion signPavilion = new SignPavilion();
			signPavilion.doQuery();
		}
	}

	final class QueryComment implements Qry {

		@Override
		public void doQuery() {
			if (mPavilion != null && isBack) {
				isBack = false;
				showLoading();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("placeid", mPavilion.getPid());
				params.put("content", mCommentText.getText().toString());
				// The rating goes as an int here but as a string in SignPavilion.
				params.put("v", (int) mRatingBar.getRating());
				new YibanAsyTask(getActivity(), this).execute(new HttpQry(
						"place_addComment", params));
			}

		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Reset before the result is checked, so a failed or null answer still lets the user
			// send again.
			isBack = true;
			hideLoading();
			// A response of 1 counts as success: the detail screen gets ActionPdetail(3), and
			// result code 1001 returns the place id under "advId".
			if (null != result && result.response == 1) {
				showToast(result.message);
				EventBus.getDefault().post(
						new ActionPdetail(3));
				Intent intent = new Intent();
				intent.putExtra("advId", mPavilion.getPid());
				setResult(1001, intent);
				finish();
			} 
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}

	class SignPavilion implements Qry {
		@Override
		public void doQuery() {
			// Whole stars, since the step size is 1.
			int star = (int) mRatingBar.getRating();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("longitude", YibanApp.getInstance().getLongitude());
			params.put("latitude", YibanApp.getInstance().getLatitude());
			params.put("placeid", mPavilion.getPid());
			params.put("content", mCommentText.getText().toString());
			params.put("v", String.valueOf(star));
			new YibanAsyTask(CommentActivity.this, this).execute(new HttpQry(
					"Place_newSignWithLocation", params));

		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Closes the dialog opened by the send button.
			hideLoading();
			Toast.makeText(CommentActivity.this, result.message,Toast.LENGTH_SHORT).show();
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// The sign-in result is reported as ActionPdetail(2), unlike the 3 used for a plain
			// comment.
			EventBus.getDefault().post(
					new ActionPdetail(2));
			CommentActivity.this.finish();
		}

		@Override
		public void showError(int errCode, String msg) {
			Toast.makeText(CommentActivity.this, msg, Toast.LENGTH_SHORT)
					.show();

		}

	}
}
