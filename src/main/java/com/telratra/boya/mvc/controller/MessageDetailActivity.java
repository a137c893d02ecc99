/*
 * Shows one news message (title, date and an HTML body in a WebView) with its comments below,
 * loaded five at a time. When the intent carries a nonzero msgId, setViewStatus shows a loading
 * dialog and AdvMessageQry fetches the message first, and its result then starts QueryComment.
 * Otherwise the Information passed in the intent is rendered at once and comments are queried
 * directly. Tapping the list footer loads the next page; flagMore, offset and isBack carry the
 * paging state between the click and the response. A comment written in InfoCommentActivity comes
 * back through onActivityResult and is put at the top of the list.
 */
package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.BaseImageAdapter;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.InfoComment;
import com.telratra.boya.mvc.model.Information;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.NoScrollListView;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * desc 消息详情
 */
public class MessageDetailActivity extends BaseActivity {
	private CustomTitleBar mTitleBar;
	/**
	 * Comes from the intent extra or from the "row" object of the News_getOne response;
	 * QueryComment reads its getmId() when mid is 0, so it must be set before the comment query
	 * runs on that path.
	 */
	private Information mInformation;
	/** 标题、日期、内容 */
	private TextView tvTitle, tvDate;
	private WebView webView;
	/** 显示评论列表 */
	private NoScrollListView lvComment;
	/** 一开始没有数据显示 */
	private LinearLayout linearNoData;
	/** 加载更多提示 */
	private View footer;
	/**
	 * Both views belong to the footer; showLoading and hideLoading swap them while a load-more
	 * request is pending.
	 */
	private TextView mTextView;
	private ProgressBar mProgressBar;
	/** 评论的总数 */
	private int totalComments;

	/**
	 * The adapter reads the mData field on every call, so reassigning mData in
	 * QueryComment.showResult is picked up once the adapter is set again.
	 */
	private MessageAdapter mAdapter;
	private LayoutInflater mInflater;
	private Context mContext;
	private List<InfoComment> mData;
	// 加载条，等待消息接口返回结果
	private Dialog mDialog;
	/**
	 * Must match the check in onActivityResult, or a written comment is never added to the list.
	 */
	private static final int REQUEST_CODE = 256;

	/**
	 * 0 means the intent had no msgId (getIntExtra's default), which selects the path that renders
	 * the passed-in Information.
	 */
	private int mid;
	private static final int limit = 5;
	/**
	 * Index of the first comment to request; the load-more click sets it to the number already
	 * loaded.
	 */
	private int offset = 0;
	/**
	 * Gates the load-more click so that only one page request is pending; cleared on click, set
	 * again in QueryComment.showSuggestMsg.
	 */
	private boolean isBack = true;
	/** 加载更多点击 */
	private boolean flagMore = false;

	/** The title bar's write button: a logged-in user writes a comment, a guest logs in first. */
	private final View.OnClickListener mWriteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 判断是否登录
			if (!"".equals(User.getCurrentUser().uname)) {
				// A non-empty uname counts as logged in. The Information goes on under the same
				// "infomation" key this activity reads, and the result returns with REQUEST_CODE.
				Intent intent = new Intent(getActivity(),
						InfoCommentActivity.class);
				intent.putExtra("infomation", mInformation);
				startActivityForResult(intent, REQUEST_CODE);
			} else {
				Intent mIntent = new Intent(getActivity(),
						LoginActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
		}
	};

	@Override
	public void onPageResume() {
		super.onPageResume();
		// 页面开始
		MobclickAgent.onPageStart(TAG);
		// 页面统计
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		// 页面结束
		MobclickAgent.onPageEnd(TAG);
		// 页面统计
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void initIntentParam(Intent intent) {
		// The key spelling "infomation" must match what senders put in the intent.
		mInformation = (Information) intent
				.getSerializableExtra("infomation");
		mid = intent.getIntExtra("msgId", 0);
		Log.d(TAG, "mid===" + mid);
	}

	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}

	@Override
	public void initView() {
		// Keeps an existing adapter and list if initView runs again, so loaded comments are not
		// dropped.
		if (mAdapter == null) {
			mAdapter = new MessageAdapter();
		}
		if (mData == null) {
			mData = new ArrayList<InfoComment>();
		}
		setContentView(R.layout.activity_message_detail);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		mContext = MessageDetailActivity.this;
		mInflater = LayoutInflater.from(this);
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		initBar();
		lvComment = (NoScrollListView) findViewById(R.id.lvComment);
		// Must follow the lvComment lookup, because the footer is added to that list.
		initListViewFooter();
		linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDate = (TextView) findViewById(R.id.tvDate);
		webView = (WebView) findViewById(R.id.webViewContent);
		// Prefers cached resources and only goes to the network when nothing is cached.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setWebViewClient(new MyWebViewClient());
	}

	@Override
	public void setViewStatus() {
		// The write button is wired here only when the message is already at hand; on the fetch
		// path AdvMessageQry wires it after the message arrives.
		if (mid == 0) {
			mTitleBar.setRightBtnOnClickListener(mWriteListener);
			if (mInformation != null) {
				tvTitle.setText(mInformation.getTitle());
				tvDate.setText(mInformation.getTime());
				// Every shown body is appended to the app-wide newList.
				YibanApp.getInstance().newList.add(mInformation.getContent());
				// The content is passed through Util.transHtml and loaded as an HTML string with
				// no base URL, so relative links have nothing to resolve against.
				webView.loadDataWithBaseURL(null,
						Util.transHtml(mInformation.getContent()), "text/html",
						"utf-8", null);
			}
			mQueryComment = new QueryComment();
			mQueryComment.doQuery();
		} else {
			mDialog = Util.createLoadingDialog(mContext,
					mContext.getResources().getString(R.string.msg_loading));
			mDialog.show();
			AdvMessageQry advMessageQry = new AdvMessageQry();
			advMessageQry.doQuery();
		}
	}

	private void initBar() {
		mTitleBar.setCenterTitle(getResources().getString(
				R.string.message_detail_label));
		mTitleBar.setActivity(this);
		mTitleBar.displayRightItem(true);
		mTitleBar.setRightBtnIcon(R.drawable.icon_write_pavilion);
		mTitleBar.displayBackBtn(true);
		mTitleBar.displayRightBtn(true);
	}

	/**
	 * Shared by both load paths and by the load-more listener, which calls it again with the
	 * updated offset.
	 */
	QueryComment mQueryComment;

	final class QueryComment implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			// Uses the message id from the Information when no msgId was given, so the same query
			// serves both entry paths.
			if (0 == mid) {
				params.put("id", mInformation.getmId());
			} else {
				params.put("id", mid);
			}
			params.put("offset", offset);
			params.put("limit", limit);
			YibanAsyTask mTask = new YibanAsyTask(getActivity(), this);
			HttpQry qry = new HttpQry("news_getComments", params);
			mTask.execute(qry);
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Re-enables load-more and restores the footer text, then returns false.
			isBack = true;
			hideLoading();
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				// A missing key reads as false, so the footer is removed unless the server says
				// more pages exist.
				boolean haveNext = jsonObj.optBoolean("haveNext");// 获取haveNext标识
				Log.d(TAG, "haveNext====" + haveNext);
				if (!haveNext) {
					lvComment.removeFooterView(footer);// 去掉加载更多按钮
				}
				JSONArray jsonArray = jsonObj.optJSONArray("comments");
				totalComments = jsonObj.optInt("total");
				List<InfoComment> list = InfoComment
						.getInfoCommentListFromJsonObj(jsonArray);
				// An empty first page switches to the no-data view; an empty load-more page keeps
				// the loaded comments. The footer is hidden either way.
				if (list == null || list.size() == 0) {
					footer.setVisibility(View.GONE);// 当没有评论时隐藏加载更多按钮
					if (!flagMore) {
						linearNoData.setVisibility(View.VISIBLE);
						lvComment.setVisibility(View.GONE);
					}
				} else {
					footer.setVisibility(View.VISIBLE);
					if (flagMore) {
						// A load-more page is appended after the comments already shown.
						mData.addAll(mData.size(), list);
						mAdapter.notifyDataSetChanged();
					} else {
						linearNoData.setVisibility(View.GONE);
						lvComment.setVisibility(View.VISIBLE);
						// A first page replaces the list, and setAdapter attaches the adapter so
						// the new mData is shown.
						mData = list;
						lvComment.setAdapter(mAdapter);
					}
					Log.d(TAG, "mData====" + mData.size());
				}

				// Resets so that the next response counts as a first page unless the footer is
				// clicked again.
				flagMore = false;
			}

		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}

	private void initListViewFooter() {
		footer = LayoutInflater.from(this)
				.inflate(R.layout.footer_view, null);
		mTextView = (TextView) footer.findViewById(R.id.tv_more);
		mProgressBar = (ProgressBar) footer.findViewById(R.id.progressBar);
		footer.setOnClickListener(onLoadMoreListener);
		footer.setVisibility(View.GONE);
		lvComment.addFooterView(footer);// 添加加载更多按钮
	}

	/** 页尾提示 */
	final View.OnClickListener onLoadMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isBack) {
				flagMore = true;
				// Example: after a first page of 5, offset becomes 5 and the next request asks for
				// comments 5 to 9; with 10 loaded, it asks from 10.
				offset = mData.size();
				isBack = false;
				showLoading();
				mQueryComment.doQuery();
			}
		}
	};

	private void showLoading() {
		mTextView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		mTextView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			linearNoData.setVisibility(View.GONE);
			lvComment.setVisibility(View.VISIBLE);
			// If the first page was empty, the adapter was never attached, so it is attached here
			// before the new comment is added.
			if (mData.size() == 0) {
				lvComment.setAdapter(mAdapter);
			}
			InfoComment comment = (InfoComment) data
					.getSerializableExtra("InfoComment");
			// The new comment goes to the top; totalComments then equals the number loaded here,
			// not the server's total.
			mData.add(0, comment);
			totalComments = mData.size();
			mAdapter.notifyDataSetChanged();
		}
	}

	/** 消息详情 */
	final class AdvMessageQry implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", mid);
			YibanAsyTask mTask = new YibanAsyTask(getActivity(), this);
			HttpQry qry = new HttpQry("News_getOne", params);
			mTask.execute(qry);
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Dismisses the loading dialog shown in setViewStatus; the dialog exists only on the
			// msgId path.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				// The message fields are read from the "row" object of the response.
				mInformation = Information.getInformationFromJsonObj(jsonObj
						.optJSONObject("row"));
				if (mInformation != null) {
					// Only after the message is parsed can the write button pass it on, and only
					// then can comments be queried by its id.
					mTitleBar.setRightBtnOnClickListener(mWriteListener);
					tvTitle.setText(mInformation.getTitle());
					tvDate.setText(mInformation.getTime());
					YibanApp.getInstance().newList.add(mInformation
							.getContent());
					webView.loadDataWithBaseURL(null,
							Util.transHtml(mInformation.getContent()),
							"text/html", "utf-8", null);
					mQueryComment = new QueryComment();
					mQueryComment.doQuery();
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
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
			// Turns JavaScript on again at each page start, on top of the setting made in
			// initView.
			WebSettings settings = view.getSettings();
			settings.setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	private class MessageAdapter extends BaseImageAdapter {

		@Override
		public int getCount() {
			// Counts only comments; the footer is added to the list separately.
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			// A new row inflates the layout and caches its views in a ViewHolder; a recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.message_item_comment, null);
				mViewHolder.spinner = (LinearLayout) convertView
						.findViewById(R.id.loading);
				mViewHolder.tvCommentNum = (TextView) convertView
						.findViewById(R.id.tvCommentNum);
				mViewHolder.imgAuthor = (ImageView) convertView
						.findViewById(R.id.imgAuthor);
				mViewHolder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				mViewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				mViewHolder.tvDate = (TextView) convertView
						.findViewById(R.id.tvDate);
				mViewHolder.tvClientFrom = (TextView) convertView
						.findViewById(R.id.tvClientFrom);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			// imageLoader, optionsComment and animateFirstListener are inherited from
			// BaseImageAdapter.
			imageLoader.displayImage(mData.get(position).getAvatar(),
					mViewHolder.imgAuthor, optionsComment,
					animateFirstListener);
			mViewHolder.tvName.setText(mData.get(position).getName());
			mViewHolder.tvContent.setText(mData.get(position).getContent());
			mViewHolder.tvDate.setText(mData.get(position).getInfoTime());
			// Each row's client label is prefixed with "来自：".
			mViewHolder.tvClientFrom.setText("来自："
					+ mData.get(position).getClient());
			return convertView;
		}

	}

	class ViewHolder {
		LinearLayout spinner;
		TextView tvCommentNum;
		ImageView imgAuthor;
		TextView tvName;
		TextView tvContent;
		TextView tvDate;
		TextView tvClientFrom;
	}

}
