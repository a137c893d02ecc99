/*
 * Shows the events that match a search keyword passed in the intent, in a pull-to-refresh list
 * with three filter dropdowns (category, region, date) above it. Loading is indirect: a refresh
 * asks YibanApp.getLocation with 4 and a load-more asks with 15. onEventMainThread(ActionLocation)
 * then runs QueryEventList.doQuery for type 4 or queryMore for type 15. QueryEventSpinner fills
 * the dropdown lists from the server, and the mCurrent* filter fields it shares with
 * QueryEventList decide which events come back. mCurrentMode, set when a request is sent and read
 * when its result arrives, decides whether a page replaces the list or is appended to it. EventBus
 * registration in initIntentParam is paired with unregistration in onPageDestroy.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.CategoryAdapter;
import com.telratra.boya.adapter.DateAdapter;
import com.telratra.boya.adapter.EventAdapter;
import com.telratra.boya.adapter.RegionalAdapter;
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Category;
import com.telratra.boya.mvc.model.Date;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Regional;
import com.telratra.boya.mvc.view.FragmentIndicatior;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSearchListActivity extends BaseActivity {
	
	private static final String TAG = "EventFragment";
	/**
	 * Sent as the "size" parameter of every event-list request, both first pages and later ones.
	 */
	private static final int PAGE_SIZE = 10;
	
	/**
	 * MODE_REFRESH replaces the whole list with the page returned; MODE_MORE appends the page to
	 * the end of mEventList.
	 */
	private static final int MODE_REFRESH = 0;
	private static final int MODE_MORE = 1;

	private Context mContext;
	
	private TextView searchKeywords;
	/**
	 * Visible only when the keyword is longer than 7 characters, as set in initView.
	 */
	private TextView dots;
	private ImageView backIcon;
	private TextView cancelSearch;
	
	
	private SystemBarTintManager manager;
	
	// 标题栏
	private CustomTitleBar mTitleBar;

	// 下拉列表头部 筛选
	private LinearLayout linearHead;
	private LinearLayout linearCategory;
	private LinearLayout linearRegional;
	private LinearLayout linearDate;
	private TextView mCategorySpinner;
	private ImageView imgCategoryUp;
	private TextView mRegionalSpinner;
	private ImageView imgRegionalUp;
	private TextView mDateSpinner;
	private ImageView imgDateUp;

	// 下拉列表
	private ListView mCategoryListView;
	private ListView mRegionalListView;
	private ListView mDateListView;
	private PullToRefreshListView mListView;

	// 无数据时显示
	private LinearLayout linearNoData;
	private TextView tvNoData;
	// 下拉列表背景（暗色）
	private ImageView imgEventShade;
	// 加载对话框
	private Dialog mDialog;

	// 下拉列表适配器
	private CategoryAdapter mCategoryAdapter;
	private RegionalAdapter mRegionalAdapter;
	private DateAdapter mDateAdapter;
	// 列表数据适配器
	private EventAdapter mAdapter;
	// 列表数据的数据源
	private List<Event> mEventList;
	// 下拉列表数据
	private List<Category> mCategoryList;
	private List<Regional> mRegionalList;
	private List<Date> mDateList;

	// 下拉列表标题
	private String mCategoryLabel;
	private String mRegionalLabel;
	private String mDateLabel;

	// 列表数据查询响应函数
	private QueryEventList mEventListQuery;
	// 下拉列表查询响应函数
	private QueryEventSpinner mEventSpinnerQuery;

	// 下拉列表是否刷新成功，（= true 则未刷新成功）
	private boolean flagSpinnerError = false;
	// 当前的下拉列表条件
	private String mCurrentCategory = "";
	private String mCurrentRegional = "";
	private String mCurrentDate = "";
	
	private String searchWord = "";
	
	// 下拉列表标题
	private String mCategory;
	private String mRegional;
	private String mDate;

	// //////当前适配器模式（刷新、加载更多）
	private int mCurrentMode = MODE_REFRESH;
	// //////当前的本地维护的最后一个活动ID，在此ID之后刷新获得更新活动列表
	private int mCurrentIndex;
	// ///////是否还有下一页数据
	private boolean haveNext;
	
	private View mView;
	
	public void setSearchWord(String word){
		this.searchWord = word;
	}
	
	
	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart("EventSearchListActivity");
    	MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd("EventSearchListActivity");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		EventBus.getDefault().unregister(this);
		searchWord = "";
	}

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		EventBus.getDefault().register(this);
		searchWord = intent.getStringExtra("searchWord");
	}

	@Override
	public void initView() {
		mContext = this;
		manager = new SystemBarTintManager(this);
        Util.systemBarTint(manager, R.color.navi_green);
		// The lists are created only when missing, so data survives a repeated initView, and the
		// adapters below never receive a null list.
		if (mEventList == null)
			mEventList = new ArrayList<Event>();
		if (mCategoryList == null)
			mCategoryList = new ArrayList<Category>();
		if (mRegionalList == null)
			mRegionalList = new ArrayList<Regional>();
		if (mDateList == null)
			mDateList = new ArrayList<Date>();
		setContentView(R.layout.activity_eventsearchlist);
		
		searchKeywords = (TextView) findViewById(R.id.searchkeywords);
		dots = (TextView) findViewById(R.id.dots);
		// Example: a keyword of 8 characters shows the dots view, one of 7 hides it; a null
		// keyword also hides it.
		if(searchWord != null && searchWord.length() > 7){
			dots.setVisibility(View.VISIBLE);
		}else{
			dots.setVisibility(View.GONE);
		}
		searchKeywords.setText(""+searchWord);
		backIcon = (ImageView) findViewById(R.id.backicon);
		backIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventSearchListActivity.this.finish();
			}
		});
		
		cancelSearch = (TextView) findViewById(R.id.cancelsearch);
		cancelSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes the activity held in SearchPavilionEventActivity.instance as well as
				// this one, so both screens close together.
				SearchPavilionEventActivity.instance.finish();
				EventSearchListActivity.this.finish();
			}
		});
		
		
		linearHead = (LinearLayout) findViewById(R.id.linearHead);
		linearCategory = (LinearLayout) findViewById(R.id.linearCategory);
		linearRegional = (LinearLayout) findViewById(R.id.linearRegional);
		linearDate = (LinearLayout) findViewById(R.id.linearDate);
		mCategorySpinner = (TextView) findViewById(R.id.tv_category);
		imgCategoryUp = (ImageView) findViewById(R.id.imgCategoryUp);
		mRegionalSpinner = (TextView) findViewById(R.id.tv_regional);
		imgRegionalUp = (ImageView) findViewById(R.id.imgRegionalUp);
		mDateSpinner = (TextView) findViewById(R.id.tv_date);
		imgDateUp = (ImageView) findViewById(R.id.imgDateUp);
		mCategoryListView = (ListView) findViewById(R.id.category_spinner);
		mRegionalListView = (ListView) findViewById(R.id.regional_spinner);
		mDateListView = (ListView) findViewById(R.id.date_spinner);
		mListView = (PullToRefreshListView) findViewById(R.id.event_pull_to_refresh_listview);
		// The list stays hidden until the first non-empty page arrives; showResult makes it
		// visible in refresh mode.
		mListView.setVisibility(View.GONE);
		linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		imgEventShade = (ImageView) findViewById(R.id.imgEventShade);
		// Tapping the dark shade closes whichever dropdown is open and hides every up-arrow.
		imgEventShade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imgEventShade.getVisibility() == View.VISIBLE) {
					imgEventShade.setVisibility(View.GONE);
					mCategoryListView.setVisibility(View.GONE);
					imgCategoryUp.setVisibility(View.GONE);
					mRegionalListView.setVisibility(View.GONE);
					imgRegionalUp.setVisibility(View.GONE);
					mDateListView.setVisibility(View.GONE);
					imgDateUp.setVisibility(View.GONE);
				}
			}
		});

		// This dialog is dismissed in QueryEventList.showSuggestMsg when the list response
		// arrives.
		mDialog = Util.createLoadingDialog(getActivity(),mContext.getResources().getString(R.string.msg_loading));
		mDialog.show();
		linearHead.setVisibility(View.VISIBLE);

		// mCategory, mRegional and mDate are not assigned yet at this point, and the lists are
		// non-null, so these calls set the labels to null; the calls further down show the default
		// labels once they are assigned.
		refreshCategorySpinner();
		refreshRegionalSpinner();
		refreshDateSpinner();

		mCategoryAdapter = new CategoryAdapter(getActivity(), mCategoryList);
		mRegionalAdapter = new RegionalAdapter(getActivity(), mRegionalList);
		mDateAdapter = new DateAdapter(getActivity(), mDateList);
		mCategoryListView.setAdapter(mCategoryAdapter);
		mRegionalListView.setAdapter(mRegionalAdapter);
		mDateListView.setAdapter(mDateAdapter);
		mCategoryListView.setOnItemClickListener(onSpinnerItemClickListener);
		mRegionalListView.setOnItemClickListener(onSpinnerItemClickListener);
		mDateListView.setOnItemClickListener(onSpinnerItemClickListener);

		linearCategory.setOnClickListener(onClickListener);
		linearRegional.setOnClickListener(onClickListener);
		linearDate.setOnClickListener(onClickListener);

		// The filter options are requested before the first list query, using the filter values
		// held at this moment.
		mEventSpinnerQuery = new QueryEventSpinner();
		mEventSpinnerQuery.doQuery();

		mAdapter = new EventAdapter(getActivity(), mEventList);
		mEventListQuery = new QueryEventList();
		
        // Resets all filters to "all" and the header labels to their defaults, the same reset that
        // an ActionEvent of type 106 performs.
        mCurrentCategory = "";
        mCurrentRegional = "";
        mCurrentDate = null;
        mCategory = getResources().getString(R.string.common_category);
        mRegional = getResources().getString(R.string.common_regional);
        mDate = getResources().getString(R.string.common_date);
        refreshCategorySpinner();
        refreshRegionalSpinner();
        refreshDateSpinner();
		
		// Starts the first list load: the matching ActionLocation of type 4 creates a new
		// QueryEventList and runs doQuery.
		YibanApp.getInstance().getLocation(4);
		
		mListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
		// PauseOnScrollListener with pauseOnScroll true and pauseOnFling false pauses image
		// loading while the user drags the list; the wrapped scroll listener does nothing.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				true, false, new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				}) {
		}); // 调用设置监听
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down reloads the first page through the same location-then-query path
				// used at start-up.
				YibanApp.getInstance().getLocation(4);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-up continues paging through ActionLocation type 15 when the server
				// reported more data; otherwise the pull indicator is closed after 500 ms and a
				// no-more-data toast is shown.
				if (haveNext) {
					YibanApp.getInstance().getLocation(15);
				} else {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mListView.onRefreshComplete();
							Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data),
	    					   		Toast.LENGTH_SHORT).show();	
						}
					}, 500);
				}
			}
		});
		mListView.setOnItemClickListener(onListItemClickListener);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 下拉列表点击响应
	 */
	final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.linearCategory:
				if (mCategoryListView.getVisibility() == View.GONE) {
					mCategoryListView.setVisibility(View.VISIBLE);
					imgCategoryUp.setVisibility(View.VISIBLE);
					imgRegionalUp.setVisibility(View.GONE);
					imgDateUp.setVisibility(View.GONE);
				} else {
					mCategoryListView.setVisibility(View.GONE);
					imgCategoryUp.setVisibility(View.GONE);
					imgRegionalUp.setVisibility(View.GONE);
					imgDateUp.setVisibility(View.GONE);
				}
				mRegionalListView.setVisibility(View.GONE);
				mDateListView.setVisibility(View.GONE);
				break;
			case R.id.linearRegional:
				if (mRegionalListView.getVisibility() == View.GONE) {
					mRegionalListView.setVisibility(View.VISIBLE);
					imgCategoryUp.setVisibility(View.GONE);
					imgRegionalUp.setVisibility(View.VISIBLE);
					imgDateUp.setVisibility(View.GONE);
				} else {
					mRegionalListView.setVisibility(View.GONE);
					imgCategoryUp.setVisibility(View.GONE);
					imgRegionalUp.setVisibility(View.GONE);
					imgDateUp.setVisibility(View.GONE);
				}
				mCategoryListView.setVisibility(View.GONE);
				mDateListView.setVisibility(View.GONE);
				break;
			case R.id.linearDate:
				if (mDateListView.getVisibility() == View.GONE) {
					mDateListView.setVisibility(View.VISIBLE);
					imgCategoryUp.setVisibility(View.GONE);
					imgRegionalUp.setVisibility(View.GONE);
					imgDateUp.setVisibility(View.VISIBLE);
				} else {
					mDateListView.setVisibility(View.GONE);
					imgCategoryUp.setVisibility(View.GONE);
					imgRegionalUp.setVisibility(View.GONE);
					imgDateUp.setVisibility(View.GONE);
				}
				mCategoryListView.setVisibility(View.GONE);
				mRegionalListView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			// The shade is visible exactly when at least one dropdown is open, so both checks run
			// after the switch has settled the three visibilities.
			if (mRegionalListView.getVisibility() == View.VISIBLE
					|| mCategoryListView.getVisibility() == View.VISIBLE
					|| mDateListView.getVisibility() == View.VISIBLE) {
				imgEventShade.setVisibility(View.VISIBLE);
			}
			if (mRegionalListView.getVisibility() == View.GONE
					&& mCategoryListView.getVisibility() == View.GONE
					&& mDateListView.getVisibility() == View.GONE) {
				imgEventShade.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Picking a dropdown row updates that filter's value and, unless in error state, its header
	 * label, then closes all dropdowns, reloads the filter options and reloads the first page of
	 * events.
	 */
	final AdapterView.OnItemClickListener onSpinnerItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int index = parent.getId();
			switch (index) {
			case R.id.category_spinner:
				// In error state the only row is the "refresh" placeholder, so the label stays
				// unchanged and picking the row just retries the filter query.
				if (!flagSpinnerError) {
					mCategory = mCategoryAdapter.getItem(position).getName();
					mCategorySpinner.setText(mCategory);
				}
				// The "all" row has id -1 and maps to null; a category row with id 12 maps to the
				// string "12".
				mCurrentCategory = mCategoryAdapter.getItem(position).getId() != -1 ? 
						String.valueOf(mCategoryAdapter.getItem(position).getId()) : null;
				break;
			case R.id.regional_spinner:
				if (!flagSpinnerError) {
					mRegional = mRegionalAdapter.getItem(position).getName();
					mRegionalSpinner.setText(mRegional);
				}
				// Region "all" (id -1) maps to "", while the "near me" row added with id 0 maps to
				// "0", which makes the list query send distance and coordinates.
				mCurrentRegional = mRegionalAdapter.getItem(position).getId() != -1 ? 
						String.valueOf(mRegionalAdapter.getItem(position).getId()) : "";
				break;
			case R.id.date_spinner:
				if (!flagSpinnerError) {
					mDate = mDateAdapter.getItem(position).getTime();	
					mDateSpinner.setText(mDate);
				}
				mCurrentDate = mDateAdapter.getItem(position).getId() != -1 ? 
						String.valueOf(mDateAdapter.getItem(position).getId()) : null;
				break;
			default:
				break;
			}

			mCategoryListView.setVisibility(View.GONE);
			mRegionalListView.setVisibility(View.GONE);
			mDateListView.setVisibility(View.GONE);
			imgEventShade.setVisibility(View.GONE);
			imgCategoryUp.setVisibility(View.GONE);
			imgRegionalUp.setVisibility(View.GONE);
			imgDateUp.setVisibility(View.GONE);
			mDialog = Util.createLoadingDialog(getActivity(),mContext.getResources().getString(R.string.msg_loading));
			mDialog.show();
			// Both requests use the filter value just chosen; the list request goes through
			// location type 4 so the coordinates used for "near me" are current.
			mEventSpinnerQuery.doQuery();
			YibanApp.getInstance().getLocation(4);
		}
	};

	final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The pull-to-refresh list counts its header views in position, so they are subtracted
			// to index mEventList; with one header, position 3 opens mEventList.get(2).
			Intent intent = new Intent(getActivity(), EventDetailActivity.class);
			intent.putExtra("event", (Serializable) mEventList
					.get((int) position - ((ListView) mListView
							.getRefreshableView()).getHeaderViewsCount()));
			// The same index is what onEventMainThread(ActionEvent) uses to update an entry's
			// sign-up count and state.
			intent.putExtra("index", (int) position - ((ListView) mListView
					.getRefreshableView()).getHeaderViewsCount());
			startActivity(intent);
		}
	};

	/**
	 * 刷新类别 Spinner 标签状态
	 * */
	private void refreshCategorySpinner() {
		// Falls back to the default label only when the list is null; otherwise it shows whatever
		// mCategory holds, including a chosen filter name.
		if (mCategoryList == null) {
			mCategoryLabel = getResources().getString(
					R.string.common_category);
			mCategory = mCategoryLabel;
		}
		mCategorySpinner.setText(mCategory);		
	}

	/**
	 * 刷新区域 Spinner 标签状态
	 */
	private void refreshRegionalSpinner() {
		if (mRegionalList == null) {
			mRegionalLabel = getResources().getString(
					R.string.common_regional);
			mRegional = mRegionalLabel;
		}
		mRegionalSpinner.setText(mRegional);
	}

	/**
	 * 刷新时间 Spinner 标签状态
	 */
	private void refreshDateSpinner() {
		if (mDateList == null) {
			mDateLabel = getResources().getString(
					R.string.common_date);
			mDate = mDateLabel;
		}
		mDateSpinner.setText(mDate);
	}

	/**
	 * 查询活动列表（刷新、加载更多）
	 */
	final class QueryEventList implements PagingQry {

		@Override
		public void doQuery() {
			mCurrentMode = MODE_REFRESH;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", mCurrentCategory);
			params.put("area", mCurrentRegional);
			params.put("time", mCurrentDate);
			// "last" 0 asks for the first page; queryMore sends mCurrentIndex instead.
			params.put("last", 0);
			params.put("size", PAGE_SIZE);
			params.put("keywords", searchWord);
			// Region "0" is the "near me" choice; the request then adds a distance of "5" and the
			// app's current coordinates.
			if (mCurrentRegional != null	&& mCurrentRegional.equals("0")) {
				params.put("distance", "5");
				params.put("longitude", YibanApp.getInstance().getLongitude());
				params.put("latitude", YibanApp.getInstance().getLatitude());
			}
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(
					"active_activeList", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Runs when the response arrives, whatever its outcome: it stops the pull indicator
			// and dismisses the loading dialog; returning false lets the task go on to the result
			// or error callback.
			mListView.onRefreshComplete();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// 活动列表为空，显示搜不到数据
			Log.e(TAG, "jsonObj = " + jsonObj);
			// A response that belongs to a query replaced since it was sent is ignored.
			if (this != mEventListQuery)
				return;
			if(jsonObj != null){
				// haveNext 不为 0 表示服务器端还有更多数据
				haveNext = jsonObj.optInt("haveNext") != 0;
				JSONArray jsonArray = jsonObj.optJSONArray("activeList");
				List<Event> list = Event.getEventListFromJsonObj(jsonArray);
				// An empty page clears the list and shows the no-data text only in refresh mode;
				// in load-more mode nothing changes and mCurrentIndex keeps its previous value.
				if (list == null || list.size() == 0)
					showNoData();
				else {
					// Example: a page whose last event has orderid 57 makes the next queryMore
					// send last=57.
					mCurrentIndex = list.get(list.size() - 1).getOrderid();
					if (mCurrentMode == MODE_REFRESH) {
						linearNoData.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					} 
					switch (mCurrentMode) {
					case MODE_REFRESH:
						if (list != null) {
							// The list field now points to the parsed page, and the adapter is
							// given that same list so later appends and ActionEvent updates reach
							// what is displayed.
							mEventList = list;
							mAdapter.setLocation(YibanApp.getInstance().getLatitude(),
									YibanApp.getInstance().getLongitude());
							mAdapter.setData(mEventList);
							mAdapter.notifyDataSetChanged();
							((ListView) mListView.getRefreshableView()).setSelection(0);
						}
						break;

					case MODE_MORE:
						// addData appends to mEventList in place, so the earlier pages stay in
						// front of the new one.
						addData(list);
						mAdapter.setLocation(YibanApp.getInstance().getLatitude(),
								YibanApp.getInstance().getLongitude());
						mAdapter.setData(mEventList);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
		
		@Override
		public void showError(int errCode, String msg) {
			// Errors from a replaced query are dropped; a failed first page replaces the list with
			// the network-error text, while a failed load-more only shows the toast and keeps the
			// current list.
			if (this != mEventListQuery)
				return;
			showToast(msg);
			if(mCurrentMode == MODE_REFRESH){
				mListView.setVisibility(View.GONE);
				linearNoData.setVisibility(View.VISIBLE);
				tvNoData.setText(mContext.getResources().getString(R.string.net_error));
			}
		}
		
		@Override
		public void queryMore() {
			mCurrentMode = MODE_MORE;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", mCurrentCategory);
			params.put("area", mCurrentRegional);
			params.put("time", mCurrentDate);
			params.put("last", mCurrentIndex);
			params.put("size", PAGE_SIZE);
			params.put("keywords", searchWord);
			if (mCurrentRegional != null	&& mCurrentRegional.equals("0")) {
				params.put("distance", "5");
				params.put("longitude", YibanApp.getInstance().getLongitude());
				params.put("latitude", YibanApp.getInstance().getLatitude());
			}
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(
					"active_activeList", params));
		}
	}

	private void showNoData() {
		// Only a first page can empty the screen; an empty load-more page leaves the events
		// already shown.
		if (mCurrentMode == MODE_REFRESH) {
			mEventList.clear();
			linearNoData.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
		}
	}

	/**
	 * 加载更多时添加到现有集合的末尾
	 * 
	 * @param list
	 */
	public void addData(List<Event> list) {
		// Appends the new page after the current last element; if no list exists yet, the page
		// list itself becomes mEventList.
		if (mEventList == null)
			mEventList = list;
		else
			mEventList.addAll(mEventList.size(), list);
	}

	/**
	 * Type 4 builds a new QueryEventList, which makes any outstanding older query stale, and loads
	 * the first page; type 15 asks the current query for the next page so it continues from
	 * mCurrentIndex; other types are ignored.
	 */
	public void onEventMainThread(ActionLocation action) {
		Log.d(TAG, "ActionLocation");
		if (action.getType() == 4) {
			mEventListQuery = new QueryEventList();
			mEventListQuery.doQuery();
		} else if (action.getType() == 15)
			mEventListQuery.queryMore();
	}

	/**
	 * 查询下拉列表筛选数据
	 */
	final class QueryEventSpinner implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", mCurrentCategory);
			params.put("area", mCurrentRegional);
			params.put("time", mCurrentDate);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(
					"active_filterList", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			// A successful response ends the error state, so later row picks update the header
			// labels again.
			flagSpinnerError = false;
			if (jsonObj == null) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.spinner_nodata),
    					Toast.LENGTH_SHORT).show();
			} else {
				mCategoryList = Category.getCategoryListFromJsonObj(jsonObj
						.optJSONArray("typeList"));
				mRegionalList = Regional.getRegionalListFromJsonObj(jsonObj
						.optJSONArray("areaList"));
				mDateList = Date.getDateListFromJsonObj(jsonObj
						.optJSONArray("timeList"));
				// The "all" rows are inserted only into lists that parsed; a list that came back
				// null is replaced below by an empty list with no "all" row.
				addAllCategoryItem(mCategoryList);
				addAllRegionalItem(mRegionalList);
				addAllDateItem(mDateList);
				if (mCategoryList == null)
					mCategoryList = new ArrayList<Category>();
				if (mRegionalList == null)
					mRegionalList = new ArrayList<Regional>();
				if (mDateList == null)
					mDateList = new ArrayList<Date>();
				mCategoryAdapter.setData(mCategoryList);
				mRegionalAdapter.setData(mRegionalList);
				mDateAdapter.setData(mDateList);
				mCategoryAdapter.notifyDataSetChanged();
				mRegionalAdapter.notifyDataSetChanged();
				mDateAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// On failure each dropdown is cleared and holds one placeholder row with id -1 and the
			// refresh text; choosing it resets that filter to "all" and reruns this query.
			flagSpinnerError = true;
			mCategoryList.clear();
			mRegionalList.clear();
			mDateList.clear();
			showToast(msg);

			Category c = new Category();
			c.setId(-1);
			c.setName(mContext.getResources().getString(R.string.spinner_refresh));
			c.setCount(0);
			mCategoryList.add(0, c);

			Regional r = new Regional();
			r.setId(-1);
			r.setName(mContext.getResources().getString(R.string.spinner_refresh));
			r.setCount(0);
			mRegionalList.add(0, r);

			Date d = new Date();
			d.setId(-1);
			d.setTime(mContext.getResources().getString(R.string.spinner_refresh));
			d.setCount(0);
			mDateList.add(0, d);
			mCategoryAdapter.notifyDataSetChanged();
			mRegionalAdapter.notifyDataSetChanged();
			mDateAdapter.notifyDataSetChanged();
		}

		/**
		 * Inserts the "all categories" row at position 0 with id -1, the id that the item click
		 * handler maps to a null filter.
		 */
		private void addAllCategoryItem(List<Category> list) {
			if (list != null) {
				Category c = new Category();
				c.setId(-1);
				c.setName(mContext.getResources().getString(R.string.common_category));
				c.setCount(0);
				list.add(0, c);
			}
		}

		/**
		 * Puts two rows in front: "all regions" with id -1 and "near me" with id 0; a server list
		 * [A, B] becomes [all, near me, A, B].
		 */
		private void addAllRegionalItem(List<Regional> list) {
			if (list != null) {
				Regional r = new Regional();
				r.setId(-1);
				r.setName(mContext.getResources().getString(R.string.common_regional));
				r.setCount(0);
				list.add(0, r);
				
				Regional r2 = new Regional();
				r2.setId(0);
				r2.setName(mContext.getResources().getString(R.string.near_me));
				r2.setCount(0);
				list.add(1, r2);
			}
		}

		/**
		 * Inserts the "all dates" row at position 0 with id -1, which the item click handler maps
		 * to a null time filter.
		 */
		private void addAllDateItem(List<Date> list) {
			if (list != null) {
				Date d = new Date();
				d.setId(-1);
				d.setTime(mContext.getResources().getString(R.string.common_date));
				d.setCount(0);
				list.add(0, d);
			}
		}
	}

	/**
	 * 活动报名状态变化及刷新事件响应
	 */
	public void onEventMainThread(ActionEvent action) {
		// Type 2 carries a sign-up change for the event at the given list index; the count and
		// state are applied when either the result or the cancel flag is set, and an index of -1
		// is skipped.
		if (action.getType() == 2) {
			int index = action.getIndex();
			int state = action.getState();
			int signNum = action.getSign();
			boolean result = action.isFlagResult();
			boolean flagCancel = action.isFlagCancel();
			if (result) {
				if (index != -1) {
					mEventList.get(index).setSigup_num(signNum);
					mEventList.get(index).setState(state);
					mAdapter.notifyDataSetChanged();
				}
			} else if (flagCancel) {
				if (index != -1) {
					mEventList.get(index).setSigup_num(signNum);
					mEventList.get(index).setState(state);
					mAdapter.notifyDataSetChanged();
				}
			}
		} else if (action.getType() == 106) {
			// Type 106 resets every filter and label to "all", reloads the first page through
			// location type 4, and rechecks the message and coupon markers.
			mDialog = Util.createLoadingDialog(getActivity(),mContext.getResources().getString(R.string.msg_loading));
			mDialog.show();
			mCurrentCategory = "";
			mCurrentRegional = "";
			mCurrentDate = null;
			mCategory = getResources().getString(R.string.common_category);
			mRegional = getResources().getString(R.string.common_regional);
			mDate = getResources().getString(R.string.common_date);
			refreshCategorySpinner();
			refreshRegionalSpinner();
			refreshDateSpinner();
			YibanApp.getInstance().getLocation(4);
			CheckMessageQry checkMessageQry = new CheckMessageQry();
			checkMessageQry.doQuery();
			// The two checks run independently and in either order; each uses whatever value the
			// other last stored in the fields below.
			CheckCouponQry checkCouponQry = new CheckCouponQry();
			checkCouponQry.doQuery();
		}
	}
	
	/**
	 * 未读消息数与优惠券标记，决定Tab是否显示提示
	 */
	private int systemNum;
	private int privateNum;
	private boolean flagCrad;
	final class CheckMessageQry implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("message_count", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj != null){
				systemNum = jsonObj.optInt("system");
				privateNum = jsonObj.optInt("private");
				// Both counts are written to the shared preferences returned by getSharePush
				// before the tab marker is updated.
				SharedPreferences.Editor editor = YibanApp.getInstance().getSharePush().edit();
		    	editor.putInt("systemNum", systemNum);
		    	editor.putInt("privateNum", privateNum);
		    	editor.commit();
				// The marker for tab 2 is cleared only when both counts are 0 and the coupon mark
				// is false; for example, system 0 and private 3 shows it.
				if(systemNum == 0 && privateNum == 0 && flagCrad == false){
					FragmentIndicatior.flagMoreMsg(2, false);
				}else{
					FragmentIndicatior.flagMoreMsg(2, true);
				}
			}
		}
		
		@Override
		public void showError(int errCode, String msg) {
		}
	}
	
	final class CheckCouponQry implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("coupon_getMark", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj != null){
				// optBoolean yields false when "mark" is missing, which counts as no coupon
				// marker.
				flagCrad = jsonObj.optBoolean("mark");
				SharedPreferences.Editor editor = YibanApp.getInstance().getSharePush().edit();
		    	editor.putBoolean("mark", flagCrad);
		    	editor.commit();
				// Same rule as the message check, applied to tab 3: hidden only when the coupon
				// mark is false and both message counts are 0.
				if(flagCrad == false && systemNum == 0 && privateNum == 0){
					FragmentIndicatior.flagMoreMsg(3, false);
				}else{
					FragmentIndicatior.flagMoreMsg(3, true);
				}
			}
		}
		
		@Override
		public void showError(int errCode, String msg) {
		}
	}
	
	
	/**
	 * The no-argument constructor binds this handler to the looper of the thread that initializes
	 * the class; it is used only for the delayed no-more-data callback in onPullUpToRefresh.
	 */
	private static Handler mHandler = new Handler(){
    };
}
