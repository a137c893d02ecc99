/*
 * Shows one private message thread as a paged chat list, sends replies into it and can clear it.
 * initIntentParam reads the thread id, title and transfer flag. initView wires the send button and
 * the pull-to-refresh list, and setViewStatus builds the adapter and QueryChatList and starts the
 * first load. Each request is a YibanAsyTask whose results come back through the Qry/PagingQry
 * callbacks of the inner classes. Those callbacks share mList, dataPage, mCurrentMode and the
 * dialog fields. mList is kept oldest first, so pages loaded later are put in front and sent
 * messages are appended.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.adapter.BaseImageAdapter;
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Chat;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListActivity extends BaseActivity {

	/**
	 * The two view types returned by getItemViewType; 0 and 1 fit the range allowed by
	 * getViewTypeCount() of 2.
	 */
	private static final int TYPE_FROM = 0;
	private static final int TYPE_TO = 1;

	/**
	 * Sent as "limit" with every page request.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * mCurrentMode tells showResult whether a reply adds older rows in front of mList (MODE_MORE)
	 * or replaces it (MODE_REFRESH).
	 */
	private static final int MODE_MORE = 1;

	private static final int MODE_REFRESH = 0;

	/**
	 * Dialog for a message being sent; loadingDialog covers list loads and msgDialog covers
	 * clearing the thread.
	 */
	private Dialog mDialog;
	private Context mContext;

	private EditText etReply;
	private Button btnSend;

	private PullToRefreshListView mListView;
	private ChatAdapter mAdapter;

	/**
	 * Stays null until the first non-empty page or the first sent message; getCount treats null as
	 * zero rows.
	 */
	private List<Chat> mList;

	private Dialog loadingDialog, msgDialog;

	private QueryChatList mQueryChatList;

	private CustomTitleBar mTitleBar;

	/**
	 * Taken from the "privateid" extra (0 when missing) and sent as "msg_id" in all three request
	 * types.
	 */
	private int chatId;
	private String name;

	/**
	 * Set while a send is in flight so a second tap does nothing; only SendPush.showSuggestMsg
	 * clears it.
	 */
	private boolean flagSend = false;
	/**
	 * Set from the "haveNext" field of each page reply; pull-up only requests another page while
	 * it is true.
	 */
	private boolean hasNext;

	private int mCurrentMode = MODE_REFRESH;

	// 当前加载数据时的页数
	private int dataPage = 1;

	/**
	 * Set while a clear request is pending so a second confirm shows a toast instead of sending
	 * again.
	 */
	private boolean isPriDel;
	/**
	 * Count of rows added by the last load-more; the delayed selection reads it.
	 */
	private int lasPos;
	private AlertDialog mDeleteDialog;
	private boolean flagTransfer;

	/**
	 * Used only for postDelayed runnables; it handles no messages of its own.
	 */
	private static Handler mHandler = new Handler() {
	};

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		// Without extras, chatId stays 0, name null and flagTransfer false.
		if (intent.getExtras() != null) {
			chatId = intent.getIntExtra("privateid", 0);
			name = intent.getStringExtra("name");
			flagTransfer = intent.getBooleanExtra("transfer", false);
			Log.d(TAG, "flagTransfer==" + flagTransfer);
		}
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
	public void initView() {
		super.initView();
		/* 设置视图内容 */
		setContentView(R.layout.activity_chat_list);
		// Keeps the soft keyboard closed when the screen opens, even though it has a reply field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		Util.systemBarTint(tintManager, R.color.navi_green);

		mContext = this;

		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only text counts as empty: a toast is shown and no request is made.
				if ("".equals(etReply.getText().toString().trim())) {
					hideInputKeyboard();
					Toast.makeText(ChatListActivity.this, "消息内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// Ignores taps while an earlier send has not reached SendPush.showSuggestMsg.
					if (!flagSend) {
						flagSend = true;
						showLoading();
						SendPush sendPush = new ChatListActivity.SendPush();
						sendPush.doQuery();
					}
				}
			}
		});

		etReply = (EditText) findViewById(R.id.etReply);

		mListView = (PullToRefreshListView) findViewById(R.id.lvChat);

		mListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
		mListView.getLoadingLayoutProxy().setPullLabel("下拉查看历史消息");
		mListView.getLoadingLayoutProxy().setReleaseLabel("松开查看历史消息");
		mListView.getLoadingLayoutProxy().setRefreshingLabel("加载中...");
		// 设置PullListView的加载监听器
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// 当PullListView滑到最底部时，修改下拉刷新标签
				mListView.getLoadingLayoutProxy().setPullLabel("上拉查看更多历史消息");
			}
		});

		// The image loader pauses while the list is scrolled but not during a fling, and passes
		// events on to the inner listener.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Puts back the pull-down label once the top row is visible, undoing the label set
				// when the last item became visible.
				if (firstVisibleItem == 0) {
					mListView.getLoadingLayoutProxy().setPullLabel("下拉查看历史消息");
				}
			}
		}) {
		});

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down starts again from page 1, and doQuery's reply replaces the whole list.
				dataPage = 1;
				mQueryChatList.doQuery();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 是否还有更多消息未被查询
				if (hasNext) {
					mQueryChatList.queryMore();
				} else {
					// With no further pages, the refresh indicator must still be stopped; this is
					// done after 500 ms, together with a "no more data" toast.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
							Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
						}
					}, 500);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()==");
		// Reloads page 1 with a loading dialog only while flagTransfer is set; both this method
		// and setViewStatus clear the flag so the load runs once.
		if (flagTransfer) {
			dataPage = 1;
			mQueryChatList.doQuery();
			loadingDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.loading_msg));
			loadingDialog.show();
			flagTransfer = false;
		}
	}

	@Override
	public void setViewStatus() {
		super.setViewStatus();

		initBar();
		mAdapter = new ChatAdapter();
		mQueryChatList = new QueryChatList();
		mQueryChatList.doQuery();
		// Cleared after the first load so a following onResume does not send the same request
		// again.
		flagTransfer = false;
		loadingDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.loading_msg));
		loadingDialog.show();
	}

	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this);
		mTitleBar.setCenterTitle(name);
		mTitleBar.displayRightItem(true);
		mTitleBar.displayRightBtn(true);
		mTitleBar.setRightBtnIcon(R.drawable.img_clear);

		mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteDialog = new AlertDialog.Builder(ChatListActivity.this.mContext).setMessage(R.string.push_clear)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!isPriDel) {
									isPriDel = true;
									msgDialog = Util.createLoadingDialog(ChatListActivity.this.mContext, ChatListActivity.this.mContext
											.getResources().getString(R.string.delete_photo_ing));
									msgDialog.show();
									ChatListActivity.DeletePrivatePush mPrivatePush = new ChatListActivity.DeletePrivatePush();
									mPrivatePush.doQuery();
								} else {
									Toast.makeText(ChatListActivity.this.mContext, R.string.delete_photo_ing, Toast.LENGTH_SHORT).show();
									mDeleteDialog.dismiss();
								}
							}
						}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDeleteDialog.dismiss();
							}
						}).create();
				mDeleteDialog.show();

			}
		});
	}

	private void showLoading() {
		mDialog = Util.createLoadingDialog(this, "发送中");
		mDialog.show();
	}

	private void hideLoading() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private class ChatAdapter extends BaseImageAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderTo mHolderTo = null;
			ViewHolderFrom mHolderFrom = null;

			// A recycled convertView always comes from the same view type, so its tag holds the
			// matching holder; holders are cast by type for that reason.
			int type = getItemViewType(position);

			if (null == convertView) {
				if (type == TYPE_TO) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_to, null);
					mHolderTo = new ViewHolderTo();
					mHolderTo.imgAuthorTo = (ImageView) convertView.findViewById(R.id.imgAuthorTo);
					mHolderTo.tvDateTo = (TextView) convertView.findViewById(R.id.tvDateTo);
					mHolderTo.tvContentTo = (TextView) convertView.findViewById(R.id.tvContentTo);
					convertView.setTag(mHolderTo);
				} else if (type == TYPE_FROM) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_from, null);
					mHolderFrom = new ViewHolderFrom();
					mHolderFrom.imgAuthorFrom = (ImageView) convertView.findViewById(R.id.imgAuthorFrom);
					mHolderFrom.tvDateFrom = (TextView) convertView.findViewById(R.id.tvDateFrom);
					mHolderFrom.tvContentFrom = (TextView) convertView.findViewById(R.id.tvContentFrom);
					convertView.setTag(mHolderFrom);
				}
			} else {
				if (type == TYPE_TO) {
					mHolderTo = (ChatListActivity.ChatAdapter.ViewHolderTo) convertView.getTag();
				} else if (type == TYPE_FROM) {
					mHolderFrom = (ChatListActivity.ChatAdapter.ViewHolderFrom) convertView.getTag();
				}
			}

			// 加载资源
			if (type == TYPE_TO) {
				imageLoader.displayImage(mList.get(position).getAvatar(), mHolderTo.imgAuthorTo, optionsComment, animateFirstListener);
				mHolderTo.tvContentTo.setText(mList.get(position).getContent());
				mHolderTo.tvDateTo.setText(mList.get(position).getTime());
			} else if (type == TYPE_FROM) {
				imageLoader.displayImage(mList.get(position).getAvatar(), mHolderFrom.imgAuthorFrom, optionsComment, animateFirstListener);
				mHolderFrom.tvContentFrom.setText(mList.get(position).getContent());
				mHolderFrom.tvDateFrom.setText(mList.get(position).getTime());
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			Chat tPush = mList.get(position);
			// Messages flagged as the user's own use the item_chat_to layout; all others use
			// item_chat_from.
			return tPush.isFlagSelf() ? TYPE_TO : TYPE_FROM;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolderTo {
			ImageView imgAuthorTo;
			TextView tvDateTo;
			TextView tvContentTo;
		}

		private class ViewHolderFrom {
			ImageView imgAuthorFrom;
			TextView tvDateFrom;
			TextView tvContentFrom;
		}

	}

	final class QueryChatList implements PagingQry {

		public void doQuery() {
			// Asks for the current dataPage; callers set it to 1 before calling.
			mCurrentMode = MODE_REFRESH;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("msg_id", chatId);
			params.put("page", dataPage);
			params.put("limit", PAGE_SIZE);

			YibanAsyTask tTask = new YibanAsyTask(getActivity(), this);
			tTask.execute(new HttpQry("message_chat", params));
		}

		public boolean showSuggestMsg(Jresp result) {
			// Stops the pull indicator and closes the loading dialog, whichever request mode was
			// running.
			mListView.onRefreshComplete();
			if (null != loadingDialog && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			return false;
		}

		public void showResult(JSONObject jsonObj) {
			if (null != jsonObj) {
				// Any non-zero "haveNext" means more pages; a missing field reads as 0 and gives
				// false.
				hasNext = jsonObj.optInt("haveNext") == 0 ? false : true;
				JSONArray jsonArray = jsonObj.optJSONArray("messages");
				List<Chat> list = Chat.getPrivatePushListFromJsonObj(jsonArray);

				switch (mCurrentMode) {
				case MODE_REFRESH:
					// An empty refresh leaves the rows already shown and the adapter unchanged.
					if (list == null || list.size() == 0) {
						// 没有相关数据
					} else {
						// The adapter is attached on every refresh with rows, and the last row is
						// selected so the newest message shows at the bottom.
						mList = list;
						((ListView) mListView.getRefreshableView()).setAdapter(mAdapter);
						((ListView) mListView.getRefreshableView()).setSelection(mList.size() - 1);
					}
					break;
				case MODE_MORE:
					if (list == null || list.size() == 0) {
						// 没有相关数据
					} else {
						// The older page is put in front of the rows already shown, and the
						// selection then goes to the count of rows added. For example, with 20 rows
						// shown and 10 older ones added, row 10 is selected.
						lasPos = list.size();
						mList.addAll(0, list);
						mAdapter.notifyDataSetChanged();
						// ListView 刷新至原有数据处
						mHandler.postDelayed(new Runnable() {
							// Runs 500 ms later and reads lasPos then, not when posted.
							public void run() {
								((ListView) mListView.getRefreshableView()).setSelection(lasPos);
							}
						}, 500);
					}
					break;
				default:
					break;
				}
			}
		}

		public void showError(int errCode, String msg) {
			// Undoes the increment made in queryMore. For example, if page 3 fails, dataPage goes
			// back to 2, so the next pull-up asks for page 3 again.
			if (mCurrentMode == MODE_MORE && dataPage > 1) {
				dataPage--;
			}
			showToast(msg);
		}

		public void queryMore() {
			// Resets the row count so a reply without rows leaves no stale value for the
			// selection.
			lasPos = 0;
			mCurrentMode = MODE_MORE;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("msg_id", chatId);
			// The page number is raised before the request, so the first load-more asks for page
			// 2. The counter stays raised when the reply is empty; showError lowers it on failure.
			params.put("page", ++dataPage);
			params.put("limit", PAGE_SIZE);

			YibanAsyTask tTask = new YibanAsyTask(getActivity(), this);
			tTask.execute(new HttpQry("message_chat", params));
		}
	}

	final class DeletePrivatePush implements Qry {

		public void doQuery() {

			Map<String, Object> params = new HashMap<String, Object>();
			// Clearing only needs the thread id.
			params.put("msg_id", chatId);
			YibanAsyTask qtask = new YibanAsyTask(getActivity(), this);
			qtask.execute(new HttpQry("message_notificationClean", params));

		}

		public boolean showSuggestMsg(Jresp result) {
			if (null != msgDialog && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			// Also closes the confirm dialog, which stays open while the request runs.
			if (null != mDeleteDialog && mDeleteDialog.isShowing()) {
				mDeleteDialog.dismiss();
			}
			return false;
		}

		public void showResult(JSONObject jsonObj) {
			showToast(mContext.getResources().getString(R.string.page_msg_message_delete_success));
			isPriDel = false;
			// After a successful clear the screen closes, since the thread no longer has messages
			// to show.
			finish();
		}

		public void showError(int errCode, String msg) {
			// Lets the user try to clear again after a failure.
			isPriDel = false;
			showToast(mContext.getResources().getString(R.string.push_delete_failed));
		}
	}

	final class SendPush implements Qry {

		public void doQuery() {

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("msg_id", chatId);
			params.put("name", name);
			// Passes the field's Editable as typed, without the trimming used by the empty check.
			params.put("content", etReply.getText());
			YibanAsyTask qtask = new YibanAsyTask(getActivity(), this);
			qtask.execute(new HttpQry("message_send", params));

		}

		public boolean showSuggestMsg(Jresp result) {
			// Frees the send guard, closes the sending dialog and shows the server's message.
			flagSend = false;
			hideLoading();
			showToast(result.message);
			return false;
		}

		public void showResult(JSONObject jsonObj) {
			etReply.setText("");
			Chat chat = new Chat();
			// The shown row is built from the reply's "data" object, not from the typed text; the
			// avatar is read under the key "avater".
			chat.setContent(jsonObj.optJSONObject("data").optString("content"));
			chat.setTime(jsonObj.optJSONObject("data").optString("time"));
			chat.setRead(true);
			chat.setFlagSelf(jsonObj.optJSONObject("data").optBoolean("flagSelf"));
			chat.setName(jsonObj.optJSONObject("data").optString("name"));
			chat.setAvatar(jsonObj.optJSONObject("data").optString("avater"));
			// The first message in an empty thread creates the list and attaches the adapter,
			// which no page load has done yet.
			if (mList == null) {
				mList = new ArrayList<Chat>();
				((ListView) mListView.getRefreshableView()).setAdapter(mAdapter);
			}
			// New messages go at the end, matching the oldest-first order, and the list scrolls to
			// them.
			mList.add(mList.size(), chat);
			mAdapter.notifyDataSetChanged();
			((ListView) mListView.getRefreshableView()).setSelection(mList.size() - 1);
		}

		/**
		 * Send failures add nothing here beyond what showSuggestMsg already does.
		 */
		public void showError(int errCode, String msg) {
		}
	}

	// 隐藏键盘
	private void hideInputKeyboard() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the reply field's window token, so it works whichever view has focus.
		imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0);
	}

}
