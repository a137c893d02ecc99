/*
 * Shows a paged list of Society entries from "discover_getSides", fetched by page number with 20
 * per page. Pulling down reloads page 1, and pulling up fetches the next page while fewer items
 * are held than the server's total. Both requests share the same callbacks, and mCurrentMode, set
 * by whichever query ran last, tells showResult whether to replace or append and tells showNoData
 * and showError how to react. A loading dialog is shown only for the first load.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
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
import com.telratra.boya.adapter.SocietyAdapter;
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.mvc.model.Society;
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

public class PeopleActivity extends BaseActivity {
	/**
	 * Items per page, sent as "pagesize".
	 */
	private static final int PAGE_SIZE = 20;
	private static final int MODE_REFRESH = 0;
	private static final int MODE_MORE = 1;
	
	private List<Society> mList;
	private QueryPeopleList queryPeopleList;
	private PullToRefreshListView mListView;
	/**
	 * One-based number of the page last requested.
	 */
	private int pagePeople = 1;
	private SocietyAdapter mAdapter;
	private LinearLayout linearNoData;
	private TextView tvNoData;
	private Context mContext;
	private CustomTitleBar mTitleBar;
	private Dialog mDialog;
	/**
	 * Total item count from the latest response, compared with mList.size() to decide whether a
	 * pull-up may load more.
	 */
	private int total; 
	private int mCurrentMode = MODE_REFRESH;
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
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
	}
	
	@Override
	public void initView() {
		super.initView();
		// Each object is created only when it is not already held, so a repeated initView keeps
		// the existing list, query and adapter.
		if(mList==null){
			mList = new ArrayList<Society>();
		}
		if(queryPeopleList==null){
			queryPeopleList = new QueryPeopleList();
		}
		setContentView(R.layout.activity_people);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		Util.systemBarTint(tintManager, R.color.navi_green);
		
		mContext = this;
		
		initBar();
		
		if(mAdapter==null){
			mAdapter = new SocietyAdapter(mContext, mList);
		}
		
		linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		mListView = (PullToRefreshListView) findViewById(R.id.lvPeople);
		// Pauses ImageLoader while the list is flung but not during slow scrolling; the wrapped
		// listener does nothing.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				
			}
		}) {});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryPeopleList.doQuery();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				// E.g. 40 items held and a total of 45 asks for page 3; at 45 of 45 only the
				// delayed no-more-data toast appears.
				if(mList.size() < total){
					queryPeopleList.queryMore();
				}else{
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mListView.onRefreshComplete();
							Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
						}
					},500);
				}
			}
		});
	}
	
	@Override
	public void setViewStatus() {
		super.setViewStatus();
		// The dialog is built once and reused.
		if(mDialog==null){
			mDialog = Util.createLoadingDialog(mContext,mContext.getResources().getString(R.string.msg_loading));
		}
		mDialog.show();
		mListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
		queryPeopleList.doQuery();
	}
	
	final class QueryPeopleList implements PagingQry{

		@Override
		public void doQuery() {
            mCurrentMode = MODE_REFRESH;
            // a refresh always starts again from the first page
            pagePeople = 1;
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("page", pagePeople);
			params.put("pagesize", PAGE_SIZE);
			new YibanAsyTask(getActivity(),this).execute(new HttpQry[]{new HttpQry("discover_getSides", params)});
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Runs for each response and ends the pull indicator before the dialog is dismissed.
			mListView.onRefreshComplete();
			if(mDialog!=null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj == null) {
				showNoData();
			} else {
				// Refreshed on every response, so a changed server count changes when paging
				// stops.
				total = jsonObj.optInt("total");
				JSONArray data = jsonObj.optJSONArray("data");
				List<Society> list = Society.getSocietyListFromJsonObj(data);
				if (list != null && list.size() != 0) {
					 // A refresh replaces the list and reattaches the adapter so the view returns
					 // to the top.
					 if (mCurrentMode == MODE_REFRESH) {
			                linearNoData.setVisibility(View.GONE);
			                mListView.setVisibility(View.VISIBLE);
			            }
					 switch (mCurrentMode) {
	                        case MODE_REFRESH:
	                        	//最新的数据
	                            if (list != null) {
	                                mList = list;
	                                mAdapter.setData(mList);
	                                ((ListView)mListView.getRefreshableView()).setAdapter(mAdapter);
	                                ((ListView)mListView.getRefreshableView()).setSelection(0);
	                            }
	                            break;
	                        // Appends the new page to the held list and refreshes the view in
	                        // place.
	                        case MODE_MORE:
	                            //翻页加载数据
	                        	addData(list);
	                        	mAdapter.setData(mList);
	                        	mAdapter.notifyDataSetChanged();
	                            break;
	                    }
				} else {
					// An empty page clears the view only in refresh mode; an empty load-more page
					// leaves the shown items as they are.
					showNoData();
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// Only a failed refresh hides the list; a failed load-more keeps what is shown,
			// steps the page number back so the same page is asked for again, and toasts.
			if (mCurrentMode == MODE_REFRESH) {
                mListView.setVisibility(View.GONE);
                linearNoData.setVisibility(View.VISIBLE);
                tvNoData.setText(mContext.getResources().getString(R.string.net_error));
                
            } else {
                pagePeople--;
            }
			showToast(msg);
		}

		@Override
		public void queryMore() {
            mCurrentMode = MODE_MORE;
			Map<String,Object> params = new HashMap<String,Object>();
			// Pre-increment, so after page 1 this asks for page 2; showError decrements it again
			// if the request fails.
			params.put("page", ++pagePeople);
			params.put("pagesize", PAGE_SIZE);
			new YibanAsyTask(getActivity(),this).execute(new HttpQry[]{new HttpQry("discover_getSides", params)});
			
		}
		
	}

	/**
	 * In refresh mode this clears the held items and swaps the list for the "no data" panel; in
	 * load-more mode it does nothing.
	 */
	private void showNoData() {
		if(mCurrentMode==MODE_REFRESH){
			mList.clear();
	        linearNoData.setVisibility(View.VISIBLE);
	        mListView.setVisibility(View.GONE);
	        tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
		}
    }

	/**
	 * Used only to delay the no-more-data toast after a pull-up.
	 */
	private static Handler mHandler = new Handler() {
	};
	

	
	/**
	 * Appends to the end of the held list, or adopts the given list when none is held yet.
	 */
	public void addData(List<Society> list) {
        if (mList == null) {
            mList = list;
        } else {
            mList.addAll(mList.size(), list);
        }
    }
	
	private void initBar() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.people_where));
        mTitleBar.setActivity(this);

    }
	
	
	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
	}
	
	
}
