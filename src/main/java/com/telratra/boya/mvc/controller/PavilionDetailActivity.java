/*
 * Shows one venue and a paged list of its comments. Two entry paths exist: a nonzero advId first
 * fetches the venue with "place_placeGet", and otherwise the Pavilion passed in the intent is
 * shown directly; either way QueryComment then loads the first page of comments. Comments are
 * paged by a cursor, the orderid of the last comment received, and a pull on the list asks for the
 * next page only while the server reports more. EventBus events reload the venue after login and
 * mark it as signed. Leaving the screen posts events back about the sign and the login. Each
 * request replaces msgDialog with a new loading dialog, and the query callbacks dismiss it.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.adapter.PavilionDetailAdapter;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Action;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.ActionPdetail;
import com.telratra.boya.mvc.model.Comment;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PavilionDetailActivity extends BaseActivity {

	/**
	 * Comments requested per page, sent as "size".
	 */
	private static final int PAGE_SIZE = 10;
	private CustomTitleBar mTitleBar;
	private QueryPavilion queryPavilion;
	private QueryComment mCommentQuery;
	private Pavilion mPavilion;
	/**
	 * Venue id from the intent. A nonzero value makes setViewStatus fetch the venue from the
	 * server, and it is also preferred over mPavilion's pid as the comment query's placeid.
	 */
	private int advId;
	private ProgressBar mProgressBar;
	private TextView mTextView;
	private Dialog msgDialog;
	/**
	 * Paging cursor sent as "last": 0 asks for the first page, and afterwards it holds the orderid
	 * of the last comment added to the adapter.
	 */
	private int mCurrentIndex;
	/**
	 * Index passed in by the caller and sent back inside an Action when the venue has been signed.
	 */
	private int signIndex;
	/**
	 * Mirrors the server's "haveNext" flag from the latest comment page and decides whether a pull
	 * loads more.
	 */
	private boolean haveNext = false;
	private PullToRefreshListView mListView;
	private PavilionDetailAdapter mAdapter;
	private List<Comment> mCommentList;
	private boolean isBack = true;


	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart("PavilionDetailActivity");
		MobclickAgent.onResume(this.getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd("PavilionDetailActivity");
		MobclickAgent.onPause(this.getActivity());
	}

	@Override
	public void initIntentParam(Intent intent) {
		// A missing "advId" defaults to 0, which selects the passed-in pavilion path in
		// setViewStatus.
		advId = intent.getIntExtra("advId", 0);
		mPavilion = (Pavilion) intent.getSerializableExtra("pavilion");
		signIndex = intent.getIntExtra("index", 0);

	}

	@Override
	public void beforeInitView() {
		queryPavilion = new QueryPavilion();
		mCommentQuery = new QueryComment();
		mAdapter = new PavilionDetailAdapter(this);
		mAdapter.setMyActivity(this);

		mCommentList = new ArrayList<Comment>();
	}

	@Override
	public void initView() {
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_pavilion);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		Util.systemBarTint(tintManager, R.color.navi_green);

		mListView = (PullToRefreshListView) findViewById(R.id.pavilion_detail_listview);
		initBar();

		initListViewFooter();
	}

	@Override
	public void setViewStatus() {
		mListView.setAdapter(mAdapter);
		msgDialog = Util.createLoadingDialog(this, getResources().getString(R.string.msg_loading));
		msgDialog.show();
		// With an id the venue is fetched first and QueryPavilion starts the comment query;
		// without one, mPavilion must already be set from the intent.
		if (advId != 0) {
			queryPavilion.doQuery();
		}else{
			mAdapter.setPavilion(mPavilion);
			mCommentQuery.doQuery(true);
		}
	}

	/**
	 * Resets the adapter and the cursor so the first page of the freshly loaded venue does not
	 * append to older comments.
	 */
	private void showComment() {
		if (mCommentList != null) {
			mAdapter.clearData();
			mCurrentIndex = 0;
		}

	}

	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.page_pavilion_detail_title));
		mTitleBar.setActivity(this, new CustomTitleBar.OnTitleBarBackListener() {
			@Override
			public void onBtnBackPressed() {
				back();
			}
		});
		mTitleBar.displayRightItem(true);
		mTitleBar.displayBackBtn(true);
		mTitleBar.displayRightBtn(true);
		mTitleBar.setRightBtnIcon(R.drawable.icon_write_pavilion);
		mTitleBar.setRightBtnOnClickListener(onCommentlistener);


	}

	/**
	 * A non-empty uname opens CommentActivity with request code 1000. Otherwise the adapter is
	 * flagged as being in a login flow, so back() posts ActionEvent 107 and ActionEvent 109 clears
	 * the flag, and LoginActivity is opened with login type 108.
	 */
	final View.OnClickListener onCommentlistener = new View.OnClickListener() {
		public void onClick(View paramAnonymousView) {
			if (!"".equals(User.getCurrentUser().uname)) {
				Intent intent = new Intent(PavilionDetailActivity.this, CommentActivity.class);
				intent.putExtra("pavilion", mPavilion);
				intent.putExtra("flagsign",false);
				startActivityForResult(intent, 1000);
			} else {
				//设置流程登录
				mAdapter.setFlagLogin(true);
				Intent mIntent = new Intent(getActivity(),LoginActivity.class);
				mIntent.putExtra("loginType", 108);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}

		}
	};

	/**
	 * Both events are posted before finish() so that listeners receive them while this screen is
	 * closing; the Action carries signIndex only when the venue's sign flag is 1.
	 */
	private void back() {
		if (mPavilion != null && mPavilion.getFlagSign() == 1)
			EventBus.getDefault().post(new Action(signIndex));
		if (mAdapter.isFlagLogin()) {
			EventBus.getDefault().post(new ActionEvent(107));
		}
		finish();
	}

	private void initListViewFooter() {
		mListView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(Util.getLastUpdateLabel());

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					// 下拉
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Loads the next page with the cursor unchanged, which the last response
						// set. Without more data the refresh indicator is completed and a toast is
						// shown after a 500 ms delay.
						if (haveNext) {
							msgDialog = Util.createLoadingDialog(PavilionDetailActivity.this, getResources().getString(R.string.msg_loading));
							msgDialog.show();
							mCommentQuery.doQuery(false);
						}else{
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mListView.onRefreshComplete();
									Toast.makeText(PavilionDetailActivity.this, getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
								}
							},500);
						}
					}
				});

	}

	private Handler mHandler = new Handler();

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		EventBus.getDefault().unregister(this); // 解除注册
	}

	/**
	 * Type 2 records the sign on the local pavilion and updates the adapter's button; type 3 is
	 * only logged.
	 */
	public void onEventMainThread(ActionPdetail action) {
		Log.d("PavilionDetailActivity","PavilionDetailActivity");
		if(action.getType() == 3){
			Log.d(TAG, "PAVIDETAIL_ADDCOMMENT");
		}else if(action.getType() == 2){
			Log.d(TAG, "PAVIDETAIL_SIGNLOCAL");
			mPavilion.setFlagSign(1);
			mAdapter.changeBtnState();
		}
	}

	public void onEventMainThread(ActionLocation action) {
		Log.d("PavilionDetailActivity", "ActionLocation");
		if(action.getType() == 6){
			mAdapter.showBaiduMap(action);
		}
	}

	public void onEventMainThread(ActionEvent action) {
		// After login (type 108) the venue is fetched again. When the screen was opened with a
		// pavilion object, its pid is copied into advId first so that "place_id" is not 0.
		if(action.getType() == 108){
			Log.d("PavilionDetailActivity", "login");
				msgDialog = Util.createLoadingDialog(this, getResources().getString(R.string.msg_loading));
				msgDialog.show();
				if(advId==0){
					advId = mPavilion.getPid();
				}
				queryPavilion.doQuery();
		}else if(action.getType() == 109){
			mAdapter.setFlagLogin(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1001 from the comment screen clears the list, resets the cursor to 0 and
		// reloads the first page; advId becomes 0 when the result carries no "advId", and the
		// comment query then falls back to mPavilion's pid.
		if(resultCode == 1001){
			msgDialog = Util.createLoadingDialog(this, getResources().getString(R.string.msg_loading));
			msgDialog.show();
			mAdapter.clearData();
			mAdapter.setPavilion(mPavilion);

			advId = data.getIntExtra("advId", 0);
			mCurrentIndex = 0;
			mCommentQuery.doQuery(true);
		}
	}

	/**
	 * Fetches a single venue by advId and, on success, swaps it into the adapter and starts a
	 * fresh comment load.
	 */
	final class QueryPavilion implements Qry {
		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("place_id", advId);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry[]{
					new HttpQry("place_placeGet", params)
			});
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null
					&& msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// A null result means the venue could not be loaded, and a toast saying the venue does
			// not exist is shown; comments are not queried then.
			if (jsonObj == null) {
				showToast("场馆不存在");
			} else {
				mPavilion = Pavilion.getPavilionFromJsonObj(jsonObj.optJSONObject("place"));
				mAdapter.setPavilion(mPavilion);
				Log.d(TAG, "QueryPavilion");
				showComment();
				mCommentQuery.doQuery(true);
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}

	}

	/**
	 * Fetches one page of comments for the current venue, starting after mCurrentIndex, and
	 * appends it to the adapter.
	 */
	final class QueryComment implements Qry {
		private int page;
		public void doQuery(boolean flag) {
			// The value is sent as "size". A fresh load and a follow-up load both ask for PAGE_SIZE
			// (10).
			page = PAGE_SIZE;
			doQuery();
		}

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			// When advId is 0, mPavilion must be non-null here.
			if (advId != 0) {
				params.put("placeid", advId);
			} else {
				params.put("placeid", mPavilion.getPid());
			}
			params.put("last", mCurrentIndex);
			params.put("size", page);

			new YibanAsyTask(getActivity(), this).execute(new HttpQry[]{
					new HttpQry("place_commentList", params)
			});
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if (msgDialog != null
					&& msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			isBack = true;
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				// Any nonzero value means more pages exist, e.g. 1 gives true and 0 or a missing
				// key gives false.
				haveNext = jsonObj.optInt("haveNext") != 0;
				int totalNum = jsonObj.optInt("total");
				// Ends the pull-to-refresh indicator for both the first load and later pages.
				mListView.onRefreshComplete();

				JSONArray jsonArray = jsonObj.optJSONArray("commentList");
				mCommentList = Comment.getCommentListFromJsonObj(jsonArray);
				// An empty or missing page leaves the cursor and the adapter untouched. Otherwise
				// the cursor moves to the last comment, e.g. orderids 57 down to 48 make the next
				// request send last=48.
				if (mCommentList != null && mCommentList.size() != 0) {
					mCurrentIndex = mCommentList.get(mCommentList.size() - 1).getOrderid();
					mAdapter.addData(mCommentList);
					mAdapter.getTotal(totalNum);
				}

			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}

}
