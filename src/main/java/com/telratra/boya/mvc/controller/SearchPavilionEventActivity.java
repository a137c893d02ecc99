/*
 * Lets the user search either venues or events. A drop-down popup switches the search type.
 * Submitting a word from the keyboard, or tapping a history entry, starts the matching result list
 * screen with the word as the "searchWord" extra. Search history is kept in app-wide storage
 * through YibanApp, oldest first and capped at 15, and a word searched again moves to the end. A
 * reversed copy backs the list view, so the newest entry shows first. When the result screen
 * returns with request code 1000, that copy is rebuilt from storage, and a header row above the
 * list holds a confirm-then-clear-all button.
 */
package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.SearchHistroyListAdatper;

import java.util.ArrayList;
import java.util.Collections;

public class SearchPavilionEventActivity extends BaseActivity {

	// 获取当前activity对象
	public static SearchPavilionEventActivity instance = null;
	private Context mContext;
	// 弹出窗口获取view
	private View view;
	/**
	 * Built once in initPopWindow and reused; the type layout toggles it, and each option row or a
	 * tap on its backdrop dismisses it.
	 */
	private PopupWindow popupWindow;
	// 当前搜索的类型默认 搜活动 2:场馆 3:活动
	private int searchType = 3;
	// 标题页控件
	private ImageButton searchReturn;
	private RelativeLayout searchTypeLayout;
	private TextView searchtypeTextView;
	private EditText searchInputEditText;
	private ImageView searchContentClear;
	// 获取历史搜索控件
	private ListView searchHistoryListView;
	/**
	 * Inflated header added above the history rows, which shifts every item position in the list
	 * by one.
	 */
	private View searchListHeader;
	private SearchHistroyListAdatper searchHistroyListAdatper;
	/**
	 * Display copy, newest first; the adapter holds this same list object, so it is only cleared
	 * and refilled, never reassigned, and each change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<String> searchHistoryItems = new ArrayList<String>();
	/**
	 * Stored order, oldest first, matching what is saved in YibanApp; new words are appended at
	 * the end and the oldest sits at index 0.
	 */
	private ArrayList<String> saveSearchHistroyItems = new ArrayList<String>();
	private ImageView searchHistoryClearImageView;

	@Override
	public void initIntentParam(Intent intent) {
	}

	@Override
	public void onPageResume() {
		super.onPageResume();

	}

	@Override
	public void onPagePause() {
		super.onPagePause();

	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		// Clears the static reference only while it still points at this instance, so a newer
		// instance that has already set it keeps it.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void initView() {
		super.initView();
		instance = this;
		mContext = this;
		setContentView(R.layout.activity_searchpavilionevent);
		// 初始化弹出窗口控件
		initPopWindow(this, mContext);
		// 获取标题控件
		searchReturn = (ImageButton) findViewById(R.id.searchreturn);
		searchTypeLayout = (RelativeLayout) findViewById(R.id.searchtype_layout);
		searchtypeTextView = (TextView) findViewById(R.id.searchtype);
		searchInputEditText = (EditText) findViewById(R.id.searchcontent);
		searchInputEditText.addTextChangedListener(searchTextWatcher);
		searchInputEditText.clearFocus();
		searchContentClear = (ImageView) findViewById(R.id.searchcontentclear);
		// 获取历史搜索控件
		searchHistoryListView = (ListView) findViewById(R.id.searchhistory);
		// 添加具体监听
		searchReturn.setOnClickListener(searchReturnClickListener);
		searchTypeLayout.setOnClickListener(searchTypeClickListener);
		searchInputEditText.setOnEditorActionListener(searchClickListener);
		searchContentClear.setOnClickListener(searchContentClearListener);
		// 初始化listview header view
		searchListHeader = LayoutInflater.from(mContext).inflate(
				R.layout.list_searchhistory_header, null);
		// 初始化历史清除按钮
		searchHistoryClearImageView = (ImageView) searchListHeader
				.findViewById(R.id.clearsearchhistory);
		// 添加删除历史监听器
		searchHistoryClearImageView
				.setOnClickListener(clearSearchHistoryListener);
		// 添加header头
		if (searchHistoryListView != null) {
			// Must come before setAdapter below, since older ListView versions reject headers
			// added after an adapter is set.
			searchHistoryListView.addHeaderView(searchListHeader);
		}
		// 获取存储的搜索记录
		saveSearchHistroyItems = (ArrayList<String>) YibanApp.getInstance()
				.getShareSearchHistroyItems(
						YibanApp.getInstance().SHARESEARCHHISTORYITEMS);
		// 添加搜索栏删除图标动态改变是否可用
		if (saveSearchHistroyItems == null ? true
				: saveSearchHistroyItems.size() == 0 ? true : false) {
			// Dark icon when nothing is stored, red when at least one entry exists.
			searchHistoryClearImageView
					.setBackgroundResource(R.drawable.searchhistoryclear_icon_dark);
		} else {
			searchHistoryClearImageView
					.setBackgroundResource(R.drawable.searchhistoryclear_icon_red);
		}
		// 获取本地存储的搜索记录
		if (saveSearchHistroyItems != null
				&& saveSearchHistroyItems.size() != 0) {
			// Example: stored [a, b, c] is shown as [c, b, a].
			searchHistoryItems.addAll(saveSearchHistroyItems);
			// 反转列表里的内容
			Collections.reverse(searchHistoryItems);
		} else {
			// Replaces a null result with an empty list so the later appends in the search
			// handlers have a list to add to.
			saveSearchHistroyItems = new ArrayList<String>();
		}
		// 获取历史搜索适配类
		searchHistroyListAdatper = new SearchHistroyListAdatper(mContext,
				searchHistoryItems);
		// 设置适配器
		searchHistoryListView.setAdapter(searchHistroyListAdatper);
		// 添加点击监听器
		searchHistoryListView
				.setOnItemClickListener(searchHistoryListItemClickListener);
		// 清除焦点
		searchHistoryListView.clearFocus();
	}

	// 初始化弹出窗口
	private void initPopWindow(final Activity mActivity, Context context) {
		// Called from initView before the title views are looked up; the option rows set both the
		// label and searchType.
		view = LayoutInflater.from(context).inflate(
				R.layout.popwindow_pavilionevent, null);
		// 获取view
		LinearLayout windowPavilionLayout = (LinearLayout) view
				.findViewById(R.id.window_pavilion_layout);
		LinearLayout windowEventLayout = (LinearLayout) view
				.findViewById(R.id.window_event_layout);
		LinearLayout popwindowLayout = (LinearLayout) view
				.findViewById(R.id.popwindowlayout);
		// 实例化弹出窗口
		popupWindow = new PopupWindow(mContext);
		// 设置弹出窗口内容view
		popupWindow.setContentView(view);
		// 设置弹出窗口宽高
		popupWindow.setWidth(LayoutParams.FILL_PARENT);
		// Full width and height, so the popup's root layout covers the screen, and a tap outside
		// the option rows lands on it and closes the popup.
		popupWindow.setHeight(LayoutParams.FILL_PARENT);
		// 设置焦点
		popupWindow.setFocusable(true);
		// 添加点击监听器
		popwindowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		// 获取手机分辨率
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕尺寸
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 以屏幕大小的ALPHA_8图片作为弹出窗口背景
		popupWindow
				.setBackgroundDrawable(new BitmapDrawable(mActivity
						.getResources(), Bitmap.createBitmap(dm.widthPixels,
						dm.heightPixels, Bitmap.Config.ALPHA_8)));
		// 设置可触摸
		popupWindow.setTouchable(true);
		// 添加监听器
		windowPavilionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				searchtypeTextView.setText("场馆");
				// 2 routes later searches to PavilionSearchListActivity.
				searchType = 2;
			}
		});
		windowEventLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				searchtypeTextView.setText("活动");
				// 3, the default, routes later searches to EventSearchListActivity.
				searchType = 3;
			}
		});
	}

	// 搜索输入框
	TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The clear icon shows only while the box has text; INVISIBLE keeps its space in the
			// layout.
			if (s.length() > 0) {
				searchContentClear.setVisibility(View.VISIBLE);
			} else {
				searchContentClear.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	// 返回按钮点击监听器
	View.OnClickListener searchReturnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	// 搜索类型点击监听器
	View.OnClickListener searchTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				// Anchors the popup just below the back button.
				popupWindow.showAsDropDown(searchReturn);
			}
		}
	};
	// 搜索点击监听器
	TextView.OnEditorActionListener searchClickListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME_NULL arrives for the Enter key, IME_ACTION_SEARCH for the keyboard's search
			// action.
			if (actionId == EditorInfo.IME_NULL
					|| actionId == EditorInfo.IME_ACTION_SEARCH) {
				// 屏蔽按下回弹对象
				if (event != null || actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Removes every space, not just the outer ones: " a b " becomes "ab", and an
					// all-space entry becomes empty, so nothing is started or saved.
					String searchWord = searchInputEditText.getText()
							.toString().trim().replace(" ", "");
					if (TextUtils.isEmpty(searchWord))
						return false;
					Intent intent = new Intent();
					intent.putExtra("searchWord", searchWord);

					switch (searchType) {
					case 2:
						intent.setClass(SearchPavilionEventActivity.this,
								PavilionSearchListActivity.class);
						break;
					case 3:
						intent.setClass(SearchPavilionEventActivity.this,
								EventSearchListActivity.class);
						break;
					}
					// Request code 1000 makes onActivityResult rebuild the shown history when the
					// result screen closes, which is when the word saved below appears in the
					// list.
					startActivityForResult(intent, 1000);
					// 点击搜索后清除输入框
					searchInputEditText.setText("");

					// 这里是将搜索记录进行存储
					String saveSearchWord = searchWord;
					// A null or empty store starts a fresh list; otherwise an earlier copy of the
					// word is removed so that it moves to the end instead of repeating.
					if (saveSearchHistroyItems == null
							|| saveSearchHistroyItems.size() == 0) {
						// 初始化存储item
						saveSearchHistroyItems = new ArrayList<String>();
					} else {
						// 删除存储中序列相同但是位置不同的记录
						for (int i = 0; i < saveSearchHistroyItems.size(); i++) {
							if (saveSearchWord.equals(saveSearchHistroyItems
									.get(i))) {
								saveSearchHistroyItems.remove(i);
							}
						}
						// 当存储的item数目达到15时，移除时间上最早的一个
						if (saveSearchHistroyItems.size() == 15) {
							// Example: with 15 stored and a new word, the oldest at index 0 is
							// dropped and the add below brings the count back to 15; if the word
							// was already present, the removal above has already made room.
							saveSearchHistroyItems.remove(0);
						}
					}
					// Appends the word as newest, then writes the whole list back to storage.
					saveSearchHistroyItems.add(saveSearchWord);
					// 存储item
					YibanApp.getInstance().setShareSearchHistroyItems(
							YibanApp.getInstance().SHARESEARCHHISTORYITEMS,
							saveSearchHistroyItems);
				}
			}
			// Returning false leaves the editor's default handling in place for every action.
			return false;
		}
	};
	// 搜索内容清除按钮
	View.OnClickListener searchContentClearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			searchInputEditText.setText("");
		}
	};
	// 删除全部历史记录按钮
	View.OnClickListener clearSearchHistoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Dialog alertDialog = new AlertDialog.Builder(mContext)
					.setMessage("确认删除全部历史记录？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears both the stored and the displayed copies, so storage,
									// list and icon agree.
									saveSearchHistroyItems.clear();
									// 存储清空后的搜索记录
									YibanApp.getInstance()
											.setShareSearchHistroyItems(
													YibanApp.getInstance().SHARESEARCHHISTORYITEMS,
													saveSearchHistroyItems);
									// 清空列表显示的记录
									searchHistoryItems.clear();
									// 提示适配器刷新
									searchHistroyListAdatper
											.notifyDataSetChanged();
									// 显示删除条目为不可用
									searchHistoryClearImageView
											.setBackgroundResource(R.drawable.searchhistoryclear_icon_dark);
								}
							})
					.setNeutralButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点击取消后退出对话框
									dialog.dismiss();
								}
							}).create();// 创建
			alertDialog.show();
		}
	};
	// 历史搜索列表点击事件监听器
	AdapterView.OnItemClickListener searchHistoryListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads a fresh copy from storage rather than the display list, then reverses it into
			// the same newest-first order shown on screen.
			@SuppressWarnings("unchecked")
			ArrayList<String> tempItemsSearchHistroy = (ArrayList<String>) YibanApp
					.getInstance()
					.getShareSearchHistroyItems(
							YibanApp.getInstance().SHARESEARCHHISTORYITEMS);
			// 反转列表里的内容
			Collections.reverse(tempItemsSearchHistroy);
			// Position 0 is the header row, so item n maps to index n - 1; example: stored [a, b,
			// c] reversed to [c, b, a], position 1 picks c.
			if (position > 0) {
				String itemsearchWord = tempItemsSearchHistroy.get(position - 1);
				if (!TextUtils.isEmpty(itemsearchWord)) {
					Intent intent = new Intent();
					intent.putExtra("searchWord", itemsearchWord);
					switch (searchType) {
					case 2:
						intent.setClass(SearchPavilionEventActivity.this,
								PavilionSearchListActivity.class);
						break;
					case 3:
						intent.setClass(SearchPavilionEventActivity.this,
								EventSearchListActivity.class);
						break;
					}
					startActivityForResult(intent, 1000);
					// 点击搜索后清除输入框
					searchInputEditText.setText("");
				}
				// The tapped word is then moved to the end of the stored history, the same way as
				// a typed search.
				String itemSaveSearchWord = itemsearchWord;
				if (saveSearchHistroyItems == null
						|| saveSearchHistroyItems.size() == 0) {
					// 初始化存储item
					saveSearchHistroyItems = new ArrayList<String>();
				} else {
					// 删除存储中序列相同但是位置不同的记录
					for (int i = 0; i < saveSearchHistroyItems.size(); i++) {
						if (itemSaveSearchWord
								.equals(saveSearchHistroyItems.get(i))) {
							saveSearchHistroyItems.remove(i);
						}
					}
					// 当存储的item数目达到15时，移除时间上最早的一个
					if (saveSearchHistroyItems.size() == 15) {
						saveSearchHistroyItems.remove(0);
					}
				}
				saveSearchHistroyItems.add(itemSaveSearchWord);
				// 存储item
				YibanApp.getInstance().setShareSearchHistroyItems(
						YibanApp.getInstance().SHARESEARCHHISTORYITEMS,
						saveSearchHistroyItems);
			}
		}
	};

	// 接收传递回来的信息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refills the same list the adapter holds from storage, newest first, then notifies the
		// adapter; the clear icon follows the in-memory store.
		if (requestCode == 1000) {
			searchHistoryItems.clear();
			@SuppressWarnings("unchecked")
			ArrayList<String> tempSearchHistroyItems = (ArrayList<String>) YibanApp
					.getInstance()
					.getShareSearchHistroyItems(
							YibanApp.getInstance().SHARESEARCHHISTORYITEMS);
			if (saveSearchHistroyItems == null
					|| saveSearchHistroyItems.size() == 0) {
				searchHistoryClearImageView
						.setBackgroundResource(R.drawable.searchhistoryclear_icon_dark);
			} else {
				searchHistoryClearImageView
						.setBackgroundResource(R.drawable.searchhistoryclear_icon_red);
			}
			searchHistoryItems.addAll(tempSearchHistroyItems);
			Collections.reverse(searchHistoryItems);
			searchHistroyListAdatper.notifyDataSetChanged();
		}
	}
}
