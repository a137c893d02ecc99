/*
 * Shows the user's events as a pull-to-refresh list of photos, loaded from "active_myActiveList"
 * one page at a time. setViewStatus shows a loading dialog, wires the pull gestures and asks
 * QueryPhotoList for the first page. Pulling up asks for the next page only while the last
 * response reported haveNext. QueryPhotoList sends each request through YibanAsyTask and gets its
 * callbacks. mCurrentMode, set before each request, tells showResult whether to replace mEventList
 * or append to it, and photoIndex carries the last event's orderid forward as the "last" cursor.
 * Tapping a row opens UploadPhotoActivity for that event.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的活动图片
 *
 */
public class MyPhotoActivity extends BaseActivity {

	private PullToRefreshListView lvPhoto;
	private PhotoAdapter mAdapter;
	private QueryPhotoList mQueryPhotoList;
	private LinearLayout linearNoData;
	private TextView tvNoData;

	
	/**
	 * Rows shown by PhotoAdapter. A refresh replaces the whole list and a further page is appended
	 * to it. It becomes null when a refresh parses to null, which is why the adapter checks for
	 * null.
	 */
	private List<Event> mEventList = new ArrayList<Event>();

	private CustomTitleBar mTitleBar;
	private Dialog msgDialog;

	private Context mContext;

	
	private static final int MODE_REFRESH = 0;
	private static final int MODE_MORE = 1;

	/**
	 * Sent as "size" with every page request.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * Set by doQuery or queryMore just before a request is sent, and read when its response or
	 * error comes back.
	 */
	private int mCurrentMode = MODE_REFRESH;

	
	/**
	 * Orderid of the last event in the most recent non-empty page, sent as "last" to fetch the
	 * following page. An empty page leaves it unchanged.
	 */
	private int photoIndex;
	/**
	 * Taken from the server's haveNext flag, and checked on pull-up before a further page is
	 * requested.
	 */
	private boolean mPhotoNext;
	/**
	 * Size of the list before a page is appended, which is the index of the first new row. With 10
	 * rows and 10 more arriving it is 10, so the 11th row is selected.
	 */
	private int lastPos;
	
	
	/**
	 * Used only to post the delayed runnables in this class onto the main thread.
	 */
	private static Handler mHandler = new Handler() {
	};

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
	}

	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG); //统计页面
		MobclickAgent.onResume(getActivity()); 
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG); // 保证 onPageEnd 在onPause 之前调用
		// 统计时长
		MobclickAgent.onPause(getActivity()); 

	}
	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);

	}

	@Override
	public void beforeInitView() {
		super.beforeInitView();

	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_myphoto);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		// Must be set before initBar, which reads resources through mContext.
		mContext = this;
		initBar();
		lvPhoto = (PullToRefreshListView) findViewById(R.id.lvPhoto);
		mAdapter = new PhotoAdapter();
		
		linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		
		mQueryPhotoList = new QueryPhotoList();
	}

	@Override
	public void setViewStatus() {
		// Stays up until the first response arrives, when showSuggestMsg dismisses it.
		msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.loading_msg));
		msgDialog.show();
		lvPhoto.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
		// pauseOnScroll is true and pauseOnFling is false, so image loading stops while the list
		// is dragged but keeps going during a fling. The wrapped listener does nothing.
		lvPhoto.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false,
				new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		}) {});
		lvPhoto.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 重新查询
				mQueryPhotoList.doQuery();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With no next page, no request is sent. The pull indicator is closed after 500 ms
				// and a "no more data" toast is shown.
				if( mPhotoNext ) {
					mQueryPhotoList.queryMore();
				} else {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							lvPhoto.onRefreshComplete();
							Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
						}
					}, 500);
				}
			}
		});
		// The adapter is attached before the first query so the empty list renders while the
		// dialog shows.
		lvPhoto.setAdapter(mAdapter);
		mQueryPhotoList.doQuery();
	}

	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(mContext.getResources().getString(R.string.page_relevant_photo));
		mTitleBar.setActivity(this);
		mTitleBar.displayRightItem(false);
		mTitleBar.displayBackBtn(true);
	}

	class PhotoAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			// Treats a null list as empty, so a null refresh result shows no rows instead of
			// failing.
			return mEventList == null ? 0 : mEventList.size();
		}

		@Override
		public Event getItem(int position) {
			return mEventList == null ? null : mEventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Final copy captured by the click listener below.
			final int myPosition = position;
			ViewHolder viewHolder ;
			// A recycled row already carries its ViewHolder in its tag, so the child views are
			// looked up only when a row is first inflated.
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.myphoto_item, null);
				viewHolder = new ViewHolder();
				viewHolder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
				viewHolder.linearEvent = (LinearLayout) convertView.findViewById(R.id.linearEvent);
				convertView.setTag(viewHolder);
				
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			
			// Reset on every bind so a recycled row opens the event now at this position, not the
			// one it showed before.
			viewHolder.linearEvent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(mContext,UploadPhotoActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("myevent", (Serializable) mEventList.get(myPosition));
					mIntent.putExtras(mBundle);
					startActivity(mIntent);
				}
			});
			
			// An empty title shows the no-data text. A null title is passed to setText unchanged.
			if("".equals(mEventList.get(position).getTitle())){
				viewHolder.tvTitle.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
			}else{
				viewHolder.tvTitle.setText(mEventList.get(position).getTitle());
			}
			if("".equals(mEventList.get(position).getAddress())){
				viewHolder.tvLocation.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
			}else{
				viewHolder.tvLocation.setText(mEventList.get(position).getAddress());
			}
			// Loads the event's image asynchronously into the row's icon.
			imageLoader.displayImage(mEventList.get(position).getImage(), viewHolder.imgIcon, options,animateFirstListener);
			return convertView;
		}
		
	}
	
	class ViewHolder
	{   
		private ImageView imgIcon;
		private TextView tvTitle;
		private TextView tvLocation;
		private LinearLayout linearEvent;
	}

	/**
	 * Pages by cursor: the first page sends an empty "last", and later pages send photoIndex.
	 */
	final class QueryPhotoList implements PagingQry {

		@Override
		public void doQuery() {
			// 查询第一页,重新刷新
			mCurrentMode = MODE_REFRESH;
			Map<String,Object> urlMap = new HashMap<String,Object>();
			urlMap.put("last","");
			urlMap.put("size", PAGE_SIZE);
			String url = "active_myActiveList";
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(url,urlMap));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			if(msgDialog != null && msgDialog.isShowing())
				msgDialog.dismiss();
			lvPhoto.onRefreshComplete();
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			Log.e(TAG, "jsonObj = "+jsonObj);
			if (jsonObj != null) {
				// Any nonzero haveNext means more pages remain. A missing key reads as 0, so it
				// counts as the last page.
				mPhotoNext = (jsonObj.optInt("haveNext") == 0 ? false : true);
				JSONArray jsonArray = jsonObj.optJSONArray("activeList");
				List<Event> list = Event.getEventListFromJsonObj(jsonArray);
				
				if(list != null && list.size() != 0){
					photoIndex = list.get(list.size() - 1).getOrderid();
				}
				switch (mCurrentMode) {
				
				case MODE_MORE:
					// Recorded before addData so it points at the first appended row.
					lastPos = mEventList.size();
					addData(list);
					mAdapter.notifyDataSetChanged();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							((ListView) lvPhoto.getRefreshableView())
									.setSelection(lastPos);
						}
					}, 500);
					break;
				case MODE_REFRESH:
					// 重新赋值给集合
					mEventList = list;
					// Setting the adapter again rebinds the ListView to the replaced list before
					// it scrolls back to the top.
					lvPhoto.setAdapter(mAdapter);
					((ListView) lvPhoto.getRefreshableView()).setSelection(0);
					// A null list keeps the ListView visible. It shows no rows because getCount
					// returns 0.
					if(list != null){
						if(list.size() == 0){
							linearNoData.setVisibility(View.VISIBLE);
							lvPhoto.setVisibility(View.GONE);
							tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
						}else{
							linearNoData.setVisibility(View.GONE);
							lvPhoto.setVisibility(View.VISIBLE);
						}
					}else{
						linearNoData.setVisibility(View.GONE);
						lvPhoto.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
				
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// Only a failed refresh swaps the list for the network-error panel. A failed page load
			// keeps the rows already shown. Both cases toast the message.
			if(mCurrentMode == MODE_REFRESH){
				lvPhoto.setVisibility(View.GONE);
				linearNoData.setVisibility(View.VISIBLE);
				tvNoData.setText(mContext.getResources().getString(R.string.net_error));
			}
			showToast(msg);
			
		}

		@Override
		public void queryMore() {
			// Cleared here and set again in showResult just before new rows are appended.
			lastPos = 0;
			mCurrentMode = MODE_MORE;
			Map<String,Object> urlMap = new HashMap<String,Object>();
			// The orderid of the last row received, so the server returns the events after it.
			urlMap.put("last",photoIndex);
			urlMap.put("size", PAGE_SIZE);
			String url = "active_myActiveList";
			new YibanAsyTask(getActivity(), this).execute(new HttpQry(url,urlMap));

		}
		
		/**
		 * 追加数据到现有的集合
		 * 
		 */
		private void addData(List<Event> list) {
			// A null current list simply takes the new page. A null page is ignored, so the
			// existing rows are kept.
			if(mEventList == null){
				mEventList = list;
			}else if(list != null){
				mEventList.addAll(mEventList.size(), list);
			}
		}

	}
	
}// end class
