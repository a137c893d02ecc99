/*
 * Shows the user's score log as a paged pull-to-refresh list, with a placeholder panel when there
 * is nothing to show or the request fails. initView creates the list, the query object and the
 * adapter, and setViewStatus depends on them: it shows a loading dialog, wires the pull gestures
 * and starts the first query. QueryScore sends "user_scoreLogs" requests with an offset and limit
 * through YibanAsyTask and receives the response in its callbacks. The shared mCurrentMode decides
 * whether a page replaces the list or is appended to it, and scoreIndex holds the offset of the
 * next page. ScoreAdapter reads the activity's mList field directly, so any change to it needs
 * notifyDataSetChanged.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import com.telratra.boya.mvc.model.Score;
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

import org.json.JSONObject;

public class MyScoreActivity extends BaseActivity{
    
    /**内容上下文*/
    private Context mContext;
    /**自定义标题栏*/
    private CustomTitleBar mTitleBar;
    /**积分列表*/
    private PullToRefreshListView lvScore;
    /**无数据提示布局*/
    private LinearLayout linearNoData;
    /**无数据提示*/
    private TextView tvNoData;
    /**是否还有下一页数据*/
    private boolean haveNext;
    /**条目分页大小*/
    private static final int PAGE_SIZE = 40;
    
    /**
     * Request modes: MODE_REFRESH reloads from offset 0 and replaces the list, while MODE_MORE
     * asks for the page after the loaded rows and appends it.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_MORE = 1;
    /**当前数据请求模式*/
    private int mCurrentMode = MODE_REFRESH;
    /**查询积分*/
    private QueryScore mQueryScore;
    /**数据适配器*/
    private ScoreAdapter mAdapter;
    /**积分数据集*/
    private List<Score> mList;
    /**控制自动滚动*/
    private int lastPos;
    /**加载对话框*/
    private Dialog mDialog;
    
    /**
     * Number of rows loaded so far, sent as the offset of the next page; after a first page of 40
     * and a second of 40 it is 80, so the next queryMore asks for offset 80.
     */
    private int scoreIndex = 0;
    
    @Override
    public void initIntentParam(Intent intent) {
        super.initIntentParam(intent);
    }
    
    @Override
    public void onPageResume() {
        super.onPageResume();
        MobclickAgent.onPageStart(TAG); // 统计页面
        MobclickAgent.onResume(getActivity());
    }
    
    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd(TAG); // 保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(getActivity());
    }
    
    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void initView() {
        setContentView(R.layout.activity_myscore);
        /**获取系统栏操作类*/
        SystemBarTintManager mSystemBarTinManager = new SystemBarTintManager(this);
        // Tints the system status bar with the navigation green so it matches the title bar.
        Util.systemBarTint(mSystemBarTinManager, R.color.navi_green);
        mContext = this;
        initBar();
        // The list, query object and adapter are created here because setViewStatus uses them as
        // soon as it runs.
        mList = new ArrayList<Score>();
        mQueryScore = new QueryScore();
        mAdapter = new ScoreAdapter();
        linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
    }
    
    @Override
    public void setViewStatus() {
        // The dialog stays up until QueryScore.showSuggestMsg dismisses it; no other method closes
        // it.
        mDialog = Util.createLoadingDialog(mContext,
                mContext.getResources().getString(R.string.msg_loading));
        mDialog.show();
        lvScore = (PullToRefreshListView) findViewById(R.id.lvScore);
        lvScore.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
        // PauseOnScrollListener pauses ImageLoader requests during touch scrolling but not during
        // a fling, and forwards events to the wrapped listener, whose methods do nothing.
        lvScore.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false,
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        
                    }
                    
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                        
                    }
                    
                }) {
        });
        // OnRefreshListener2 gives separate callbacks: pull-down reloads from the start and
        // pull-up loads the next page.
        lvScore.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mQueryScore.doQuery();
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // haveNext is the flag from the most recent response; it starts false, so pulling
                // up before any reply arrives takes the no-more-data branch.
                if (haveNext) {
                    mQueryScore.queryMore();
                } else {
                    // No request is sent in this branch. After 500 ms the runnable closes the
                    // pull-up indicator and shows a no-more-data toast.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lvScore.onRefreshComplete();
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, 500);
                }
            }
        });
        lvScore.setAdapter(mAdapter);
        // First load; it runs in refresh mode, so an empty result shows the placeholder instead of
        // the list.
        mQueryScore.doQuery();
    }
    
    private void initBar() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.page_relevant_score));
        mTitleBar.setActivity(this);
        mTitleBar.displayBackBtn(true);
    }
    
    /**
     * Acts only in refresh mode; if a load-more returns nothing, the rows already on screen stay
     * visible.
     */
    private void showNoData() {
        if (mCurrentMode == MODE_REFRESH) {
            linearNoData.setVisibility(View.VISIBLE);
            lvScore.setVisibility(View.GONE);
            tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
        }
    }
    
    private static Handler mHandler = new Handler() {};
    
    /**
     * Caches one row's views; it is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView tvDate;
        TextView tvNote;
        TextView tvPoint;
        TextView tvCurrentScore;
        LinearLayout linearData;
    }
    
    /**
     * Paging query. It sets mCurrentMode before each request, and showSuggestMsg, showResult and
     * showError read that mode to decide how to update the screen.
     */
    final class QueryScore implements PagingQry {
        
        @Override
        public void doQuery() {
            // The mode must be set before the request is sent because the response callbacks read
            // it.
            mCurrentMode = MODE_REFRESH;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("offset", 0);
            params.put("limit", PAGE_SIZE);
            new YibanAsyTask(getActivity(), this).execute(new HttpQry[] {
                new HttpQry("user_scoreLogs", params)
            });
        }
        
        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            lvScore.onRefreshComplete();
            return false;
        }
        
        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                // haveNext is updated even when the page is empty, so the next pull-up sees the
                // new value.
                haveNext = jsonObj.optBoolean("haveNext");
                List<Score> list = Score.getScoreListFromJsonObj(jsonObj.optJSONArray("logs"));
                // A null or empty list goes to showNoData, which changes the screen only in
                // refresh mode.
                if (list != null && list.size() != 0) {
                    // 刷新时从第一页重新计数
                    if (mCurrentMode == MODE_REFRESH) {
                        // A refresh restarts the count, so a refresh that returns 40 rows leaves
                        // scoreIndex at 40 rather than adding to the old total.
                        scoreIndex = 0;
                    }
                    scoreIndex += list.size();
                    if (mCurrentMode == MODE_REFRESH) {
                        // In refresh mode, a reply with data hides the placeholder that an earlier
                        // empty or failed refresh may have shown.
                        linearNoData.setVisibility(View.GONE);
                        lvScore.setVisibility(View.VISIBLE);
                    }
                    switch (mCurrentMode) {
                    case MODE_REFRESH:
                        // The adapter reads mList itself, so swapping the reference and notifying
                        // is enough to redraw the list.
                        mList = list;
                        mAdapter.notifyDataSetChanged();
                        ((ListView) lvScore.getRefreshableView()).setSelection(0);
                        break;
                    case MODE_MORE:
                        // Records the old row count so the list can jump to the first new row;
                        // with 40 rows loaded and 40 more appended, the selection becomes 40 after
                        // 500 ms.
                        lastPos = mList.size();
                        addData(list);
                        mAdapter.notifyDataSetChanged();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ListView) lvScore.getRefreshableView()).setSelection(lastPos);
                            }
                        }, 500);
                        break;
                    }
                } else {
                    showNoData();
                }
            }
        }
        
        @Override
        public void showError(int errCode, String msg) {
            // In load-more mode only the toast appears and the rows already loaded stay on screen.
            showToast(msg);
            if (mCurrentMode == MODE_REFRESH) {
                lvScore.setVisibility(View.GONE);
                linearNoData.setVisibility(View.VISIBLE);
                tvNoData.setText(mContext.getResources().getString(R.string.net_error));
            }
        }
        
        @Override
        public void queryMore() {
            // Switches to append mode; lastPos is set again in showResult when the page arrives.
            lastPos = 0;
            mCurrentMode = MODE_MORE;
            Map<String, Object> params = new HashMap<String, Object>();
            // Asks for the page that starts right after the rows already counted in scoreIndex.
            params.put("offset", scoreIndex);
            params.put("limit", PAGE_SIZE);
            new YibanAsyTask(getActivity(), this).execute(new HttpQry[] {
                new HttpQry("user_scoreLogs", params)
            });
        }
        
        private void addData(List<Score> list) {
            // A null mList takes over the new list as is; otherwise the new rows are added at the
            // end.
            if (mList == null) {
                mList = list;
            } else {
                mList.addAll(mList.size(), list);
            }
        }
        
    }
    
    /**
     * 积分适配器
     */
    class ScoreAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            // Returns 0 while mList is null, so the list can be drawn before any data arrives.
            return mList == null ? 0 : mList.size();
        }
        
        @Override
        public Object getItem(int position) {
            // Returns the position index, not the Score at that index.
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                // Inflates without a parent, so the row is not attached here; the ListView
                // attaches the returned view.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_score, null);
                mViewHolder = new ViewHolder();
                mViewHolder.linearData = (LinearLayout) convertView.findViewById(R.id.linearData);
                mViewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                mViewHolder.tvNote = (TextView) convertView.findViewById(R.id.tvNote);
                mViewHolder.tvPoint = (TextView) convertView.findViewById(R.id.tvPoint);
                mViewHolder.tvCurrentScore = (TextView) convertView.findViewById(R.id.tvCurrentScore);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // Alternates row backgrounds: odd positions such as 3 are grey and even positions such
            // as 4 are white.
            if (position % 2 != 0) {
                mViewHolder.linearData.setBackgroundColor(mContext.getResources().getColor(
                        R.color.text_event_grey));
            } else {
                mViewHolder.linearData.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
            mViewHolder.tvDate.setText(mList.get(position).getCreateTime());
            mViewHolder.tvNote.setText(mList.get(position).getNote());
            // An operate value of "add" colours the points orange and "reduce" colours them green;
            // an empty value or any other text leaves the current text colour unchanged.
            if (!TextUtils.isEmpty(mList.get(position).getOperate())) {
                if (mList.get(position).getOperate().equals("add")) {
                    mViewHolder.tvPoint.setTextColor(mContext.getResources().getColor(R.color.text_score_orange));
                } else if (mList.get(position).getOperate().equals("reduce")) {
                    mViewHolder.tvPoint.setTextColor(mContext.getResources().getColor(R.color.text_green));
                }
            }
            mViewHolder.tvPoint.setText(mList.get(position).getPoint());
            mViewHolder.tvCurrentScore.setText(mList.get(position).getCurrentScore());
            return convertView;
        }
        
    }
    
}
