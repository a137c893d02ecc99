/*
 * Shows the signed-in user's pavilions and events as two paged pull-to-refresh lists, with two
 * tabs to switch between them. Loading never starts a request directly: the startup path, the tab
 * clicks and the pull gestures call getLocation with a numeric code, and onEventMainThread, which
 * receives ActionLocation on the EventBus, routes that code to a first-page or next-page query.
 * Each query class sets its mode field before sending, and its callbacks read that mode to replace
 * or extend the list, save the last item's orderid as the next-page cursor and update both count
 * labels. initView must run before setViewStatus, because it sets mContext, the views and the
 * adapters that every later step uses.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.telratra.boya.adapter.MyEventAdapter;
import com.telratra.boya.adapter.MyPavilionAdapter;
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPavilionActivity extends BaseActivity {

	private PullToRefreshListView mPavilionListView;
	private MyPavilionAdapter mPavilionAdapter;
	private List<Pavilion> mPavilionList;
	private QueryPavilionList mPavilionListQuery;
	/**
	 * Sent as "size" with every request from both lists.
	 */
	private static final int PAGE_SIZE=10;
	/**
	 * Mode values that tell a reply whether to replace the list (refresh) or append to it (more).
	 */
	private static final int MODE_REFRESH = 0;
	private static final int MODE_MORE = 1;
	
	private PullToRefreshListView mEventListView;
	private MyEventAdapter mEventAdapter;
	private QueryEventList mEventListQuery;
	private List<Event> mEventList;
	
	
	/**
	 * Used only to delay the "no more data" message after a pull-up when there is no further page.
	 */
	private static Handler mHandler=new Handler(){};
	
	private Context mContext;
	
	private LinearLayout linearNoData;
	
	/**
	 * Written by doQuery or queryMore just before a request goes out and read by showResult and
	 * showError, so each reply is handled according to the latest request made for that list.
	 */
	private int mPavilionCurrentMode=MODE_REFRESH;
	private int mEventCurrentMode=MODE_REFRESH;
	
	private LinearLayout linearMyPavi,linearMyEvent;
	
	private CustomTitleBar mTitleBar;
	
	/**
	 * orderid of the last pavilion received, sent as "last" by queryMore; an empty page leaves it
	 * unchanged.
	 */
	private int mPavilionIndex;
	private int mEventIndex;
	
	/**
	 * Filled from "haveNext" in each reply and false until the first reply, so a pull-up before
	 * any data only shows the no-more-data message.
	 */
	private boolean mPavilionNext;
	private boolean mEventNext;
	
	/**
	 * Holds "pavilion", "event" or the raw "type" extra; the tab click handlers compare against it
	 * so that clicking the tab already shown does nothing.
	 */
	private String showType;
	
	/**
	 * Only the latest loading dialog is kept here; whichever query's showSuggestMsg runs next
	 * dismisses it.
	 */
	private Dialog mDialog;
	
	private TextView tvNoData;  //空数据提示文字
	private TextView tvMyPavNum;
	private TextView tvMyEventNum;
	
	private void initBar(){
		mTitleBar = (CustomTitleBar)findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.page_relevant_main));
		mTitleBar.setActivity(this);
		mTitleBar.displayBackBtn(true);
	}
	
	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		// A missing extra or any value other than "event" opens the pavilion tab in setViewStatus.
		showType=intent.getStringExtra("type");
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
		
		// Needed so onEventMainThread receives ActionLocation; the matching unregister is in
		// onPageDestroy.
		EventBus.getDefault().register(this);
		
		setContentView(R.layout.activity_mypavilion);

		Util.systemBarTint(new SystemBarTintManager(MyPavilionActivity.this),
				R.color.navi_green);

		mContext = this;
		
		// mPavilionList and mEventList are still null here; the adapters get real lists later
		// through setData in showResult.
		mPavilionAdapter = new MyPavilionAdapter(getActivity(), mPavilionList);
		mPavilionListQuery = new QueryPavilionList();
		
		mEventListQuery = new QueryEventList();
		mEventAdapter=new MyEventAdapter(getActivity(), mEventList);
		
		mPavilionListView= (PullToRefreshListView)findViewById(R.id.pavilion_pull_to_refresh_listview);
		mEventListView=(PullToRefreshListView)findViewById(R.id.event_pull_to_refresh_listview);
		
		linearNoData=(LinearLayout)findViewById(R.id.linearNoData);
		
		initBar();
		
		linearMyPavi=(LinearLayout)findViewById(R.id.linearMyPavi);
		linearMyPavi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only a real tab change shows the dialog and reloads; the same check guards the
				// event tab below.
				if (!"pavilion".equals(showType)) {
					showType="pavilion";
					
					mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
					mDialog.show();
					
					showPavilion();
				}
			}
		});
		
		linearMyEvent=(LinearLayout)findViewById(R.id.linearMyEvent);
		linearMyEvent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!"event".equals(showType)) {
					showType="event";
					
					mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
					mDialog.show();
					
					showEvent();
				}
				
			}
		});
		
		tvNoData=(TextView)findViewById(R.id.tvNoData);
		tvMyPavNum=(TextView)findViewById(R.id.tvMypavNum);
		tvMyEventNum=(TextView)findViewById(R.id.tvMyeventNum);
	}

	@Override
	public void setViewStatus() {
		
		// The dialog stays up until showSuggestMsg of the query that answers first dismisses it.
		mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
		mDialog.show();
		
		// Only the exact value "event" picks the event tab; null, empty or any other value falls
		// through to pavilions.
		if (!TextUtils.isEmpty(showType)) {
			if (showType.equals("event")) {
				showEvent();
			} else {
				showPavilion();
			}
		} else {
			showPavilion();
		}
		
	}
		
	private void showEvent() {
		
		// Swaps the tab backgrounds, hides the pavilion list and shows the event list before
		// wiring its listeners.
		linearMyPavi.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_mypav_bg));
		linearMyEvent.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_myevent_focus));
		
		mPavilionListView.setVisibility(View.GONE);
		mEventListView.setVisibility(View.VISIBLE);
		
		mEventListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
		// PauseOnScrollListener pauses image loading while the list is being dragged but not while
		// it flings; the inner listener it wraps does nothing.
		mEventListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		}) {
			
		});
		mEventListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				// Code 12 reaches onEventMainThread, which calls mEventListQuery.doQuery for a
				// fresh first page.
				YibanApp.getInstance().getLocation(12);
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				//加载更多.
				if (mEventNext) {
					// Code 17 is routed to mEventListQuery.queryMore, which appends the page after
					// mEventIndex.
					YibanApp.getInstance().getLocation(17);
				} else {
					
					// With no next page no request is sent, so onRefreshComplete has to be called
					// here to end the pull-up indicator; it runs after 500 ms, together with the
					// toast.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							mEventListView.onRefreshComplete();
							
							Toast.makeText(
									mContext,
									mContext
											.getResources()
											.getString(R.string.no_more_data),
									Toast.LENGTH_SHORT).show();
						}
					}, 500);
				}
			}
		});
		
		mEventListView.setOnItemClickListener(onEventItemClickListener);
		
		mEventListView.setAdapter(mEventAdapter);
		// Starts the first event load through the same location round trip as a pull-down;
		// listeners and adapter are set again on every tab switch, replacing the earlier ones.
		YibanApp.getInstance().getLocation(12);
		
	}
	
	private void showPavilion() {
		
		linearMyPavi.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_mypav_focus));
		linearMyEvent.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_myevent_bg));
		
		mPavilionListView.setVisibility(View.VISIBLE);
		mEventListView.setVisibility(View.GONE);
		
		mPavilionListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
		mPavilionListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		}) {
			
		});
		mPavilionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				// Code 11 is routed to mPavilionListQuery.doQuery.
				YibanApp.getInstance().getLocation(11);
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				//加载更多.
				if (mPavilionNext) {
					// Code 16 is routed to mPavilionListQuery.queryMore.
					YibanApp.getInstance().getLocation(16);
				} else {
					
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							mPavilionListView.onRefreshComplete();
							
							Toast.makeText(
									mContext,
									mContext
											.getResources()
											.getString(R.string.no_more_data),
									Toast.LENGTH_SHORT).show();
						}
					}, 500);
				}
			}
		});
		
		mPavilionListView.setAdapter(mPavilionAdapter);
		mPavilionListView.setOnItemClickListener(onPavilionItemClickListener);
		
		// First pavilion load, started the same way as a pull-down refresh.
		YibanApp.getInstance().getLocation(11);
		
	}
	
	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		// Pairs with the register call in initView.
		EventBus.getDefault().unregister(this);
	}
	
	final AdapterView.OnItemClickListener onPavilionItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			Intent intent = new Intent();
			intent.setClass(mContext, PavilionDetailActivity.class);
			
			// The click position includes the list's header views, so the header count is
			// subtracted; with one header, position 1 maps to mPavilionList index 0.
			intent.putExtra("pavilion", (Serializable) mPavilionList.get(position - ((ListView) mPavilionListView.getRefreshableView()).getHeaderViewsCount()));
			
			startActivity(intent);

		}

	};
	
	final AdapterView.OnItemClickListener onEventItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			Intent intent = new Intent();
			intent.setClass(getActivity(), EventDetailActivity.class);
			
			// Same header offset as the pavilion click handler, applied to mEventList.
			intent.putExtra("event",(Serializable)mEventList.get(position - ((ListView)mEventListView.getRefreshableView()).getHeaderViewsCount()));

			startActivity(intent);
		}
		
	};
	
	/**
	 * Pages through "place_myPlaceList"; itself is the callback object handed to YibanAsyTask for
	 * every request it sends.
	 */
	final class QueryPavilionList implements PagingQry {
		
		@Override
		public void doQuery() {

			// Set before sending so that showResult replaces the list instead of appending to it.
			mPavilionCurrentMode=MODE_REFRESH;
			
			Map<String, Object> param = new HashMap<String, Object>();
			// A "last" of 0 asks for the first page.
			param.put("last", 0);
			param.put("size", PAGE_SIZE);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("place_myPlaceList", param));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			
			//停止dialog.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			
			//停止刷新.
			mPavilionListView.onRefreshComplete();
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {

			if (jsonObj == null) {
				return;
			}

			// Any nonzero "haveNext" means another page exists; 0 or a missing key means none.
			mPavilionNext=jsonObj.optInt("haveNext")==0?false:true;
			
			JSONArray jsonArray=jsonObj.optJSONArray("placeList");
			List<Pavilion> list = Pavilion.getPavilionListFromJsonObj(jsonArray);
			
			// Both tab counts come with every reply, so loading either list keeps both labels up
			// to date.
			tvMyPavNum.setText(""+jsonObj.optInt("place_sum"));
			tvMyEventNum.setText(""+jsonObj.optInt("active_sum"));
			
			// Moves the cursor only when the page has items; e.g. a page ending with orderid 57
			// makes the next queryMore send last=57.
			if (list != null && list.size() != 0) {
				mPavilionIndex=list.get(list.size() - 1).getOrderid();
			}

			switch (mPavilionCurrentMode) {
			case MODE_REFRESH:
				// Refresh replaces the whole list and scrolls back to the top.
				mPavilionList = list;
				mPavilionAdapter.setData(mPavilionList);
				mPavilionAdapter.setLocation(YibanApp.getInstance().getLatitude(),YibanApp.getInstance().getLongitude());
				mPavilionAdapter.notifyDataSetChanged();
				
				((ListView)mPavilionListView.getRefreshableView()).setSelection(0);
				//如果数据列表为空的话
				if (list != null) {
					if (list.size() == 0) {
						linearNoData.setVisibility(View.VISIBLE);
						mPavilionListView.setVisibility(View.GONE);
						
						tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
						
					} else {
						linearNoData.setVisibility(View.GONE);
						mPavilionListView.setVisibility(View.VISIBLE);
					}
				} else {
					linearNoData.setVisibility(View.GONE);
					mPavilionListView.setVisibility(View.VISIBLE);
				}

				break;
			case MODE_MORE:
				// Appends through addData and then hands the combined list back to the adapter.
				addData(list);
				mPavilionAdapter.setLocation(YibanApp.getInstance().getLatitude(),YibanApp.getInstance().getLongitude());
				mPavilionAdapter.setData(mPavilionList);
				mPavilionAdapter.notifyDataSetChanged();
				break;
			}

		}

		@Override
		public void showError(int errCode, String msg) {
			    showToast(msg);
				// Only a failed refresh shows the network-error panel; a failed load-more keeps
				// the rows already shown.
				if (mPavilionCurrentMode == MODE_REFRESH) {
					linearNoData.setVisibility(View.VISIBLE);
					mPavilionListView.setVisibility(View.GONE);
					
					tvNoData.setText(mContext.getResources().getString(R.string.net_error));
				}
		}

		@Override
		public void queryMore() {
			
			// Set before sending so showResult appends the page instead of replacing the list.
			mPavilionCurrentMode=MODE_MORE;

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("last", mPavilionIndex);
			param.put("size", PAGE_SIZE);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("place_myPlaceList", param));
		}

		private void addData(List<Pavilion> list) {

			// While no list exists yet, the received page becomes the list; otherwise its items
			// are added at the end.
			if (mPavilionList == null) {
				mPavilionList = list;
			} else {
				mPavilionList.addAll(mPavilionList.size(), list);
			}

		}

	}
	
	/**
	 * Same flow as QueryPavilionList, for "active_myActiveList" with the activeList array and its
	 * own mode, cursor and next flag.
	 */
	final class QueryEventList implements PagingQry{

		@Override
		public void doQuery() {
			mEventCurrentMode = MODE_REFRESH;
			Map<String, Object> param = new HashMap<String, Object>();
			// For the event list, the first page sends "last" as an empty string.
			param.put("last", "");
			param.put("size", PAGE_SIZE);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("active_myActiveList", param));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			//停止dialog.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			
			//停止刷新.
			mEventListView.onRefreshComplete();
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {

			if (jsonObj == null) {
				return;
			}

			// Same rule as for pavilions: nonzero "haveNext" enables the next pull-up request.
			mEventNext=jsonObj.optInt("haveNext")==0?false:true;
			JSONArray jsonArray=jsonObj.optJSONArray("activeList");
			
			List<Event> list = Event.getEventListFromJsonObj(jsonArray);
			
			tvMyPavNum.setText(""+jsonObj.optInt("place_sum"));
			tvMyEventNum.setText(""+jsonObj.optInt("active_sum"));

			// mEventIndex only moves when the page has items, so an empty page keeps the previous
			// cursor.
			if (list != null && list.size() != 0) {
				mEventIndex = list.get(list.size() - 1).getOrderid();
			}

			switch (mEventCurrentMode) {
			case MODE_REFRESH:
				// Refresh replaces mEventList; unlike the pavilion path, the list is not scrolled
				// back to the top here.
				mEventList=list;
				mEventAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
				mEventAdapter.setData(mEventList);
				mEventAdapter.notifyDataSetChanged();

				//如果数据列表为空的话
				if (list != null) {
					if (list.size() == 0) {
						linearNoData.setVisibility(View.VISIBLE);
						mEventListView.setVisibility(View.GONE);
						
						tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
					} else {
						linearNoData.setVisibility(View.GONE);
						mEventListView.setVisibility(View.VISIBLE);
					}
				} else {
					linearNoData.setVisibility(View.GONE);
					mEventListView.setVisibility(View.VISIBLE);
				}

				break;
			case MODE_MORE:
				addData(list);
				mEventAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
				mEventAdapter.setData(mEventList);
				mEventAdapter.notifyDataSetChanged();
				break;
			}

		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
			// The no-data panel is shown only when a refresh fails, and tvNoData keeps whatever
			// text it was last given.
			if (mEventCurrentMode == MODE_REFRESH) {
				linearNoData.setVisibility(View.VISIBLE);
				mEventListView.setVisibility(View.GONE);
			}
		}

		@Override
		public void queryMore() {
			// MODE_MORE makes the next showResult append through addData.
			mEventCurrentMode = MODE_MORE;
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("last", mEventIndex);
			param.put("size", PAGE_SIZE);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(
					"active_myActiveList", param));
		}

		private void addData(List<Event> list) {

			// Adopts the first page if no list exists yet, otherwise appends.
			if (mEventList == null) {
				mEventList = list;
			} else {
				mEventList.addAll(mEventList.size(), list);
			}

		}
		
	}
	
	/**
	 * Runs on the main thread for each ActionLocation. The type values match the codes passed to
	 * getLocation above: 11 and 16 give the first and next pavilion page, 12 and 17 the first and
	 * next event page; any other type is ignored.
	 */
	public void onEventMainThread(ActionLocation action) {
		
		Log.d(TAG, "ActionLocation");
		
		if (action.getType() == 11) {
			mPavilionListQuery.doQuery();
		}else if (action.getType()==12) {
			mEventListQuery.doQuery();
		}else if (action.getType()==17) {
			mEventListQuery.queryMore();
		} else if (action.getType() == 16) {
			
			mPavilionListQuery.queryMore();
		}
	}
}
