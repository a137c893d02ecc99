/*
 * Shows the user's prizes as a paged pull-to-refresh list, loaded through the "Passport_getPrizes"
 * request. initView creates the list, adapter and query object and binds the views. setViewStatus
 * then shows a loading dialog, wires pull-down to reload page 1 and pull-up to fetch the next page
 * while fewer than totalWin items are held, and sends the first query. QueryWin's callbacks share
 * mCurrentMode, pageWin and mList with the activity, and WinAdapter reads mList directly, so each
 * change to mList is followed by notifyDataSetChanged.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
import com.telratra.boya.mvc.model.Lottery;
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

/**
 * 我的奖品
 */
public class MyWinActivity extends BaseActivity{
    /**
     * 全局Context
     */
    private Context mContext;

    /**
     * 标题栏
     */
    private CustomTitleBar mTitleBar;

    /**
     * One query object serves both refresh and load-more, so its callbacks rely on mCurrentMode to
     * tell which request answered.
     */
    private QueryWin queryWin;

    private Dialog mDialog;

    private PullToRefreshListView lvWin;

    /**
     * Static, so it is created when the class loads; here it only delays the end-of-data toast.
     */
    private static Handler mHandler = new Handler();

    /**
     * Backing list for WinAdapter: a refresh replaces it with the parsed page, while load-more
     * appends to it.
     */
    private List<Lottery> mList;

    private WinAdapter mAdapter;

    /**
     * Set by doQuery and queryMore before each request; showResult, showError and showNoData read
     * it to choose between replace and append.
     */
    private int mCurrentMode=MODE_REFRESH;
    private static final int MODE_REFRESH = 0;//刷新
    private static final int MODE_MORE = 1;//加载更多

    /**
     * Page numbering starts at 1. Pull-down resets it, queryMore pre-increments it, and a failed
     * load-more decrements it again.
     */
    private int pageWin=1;
    private static final int PAGE_SIZE = 20;

    private TextView tvNoData;
    private LinearLayout linearNoData;
    /**
     * The server's "total" count. Example with PAGE_SIZE 20 and total 45: after two pages mList
     * holds 40, 40 < 45, so pull-up asks for page 3; once 45 are held, pull-up only shows the
     * toast.
     */
    private int totalWin;

    @Override
    public void initIntentParam(Intent intent) {
        super.initIntentParam(intent);
    }

    @Override
    public void initView() {
        super.initView();

        if (mList==null){
            mList = new ArrayList<Lottery>();
        }
        if (mAdapter==null){
            mAdapter = new WinAdapter();
        }

        if (queryWin==null){
            queryWin = new QueryWin();
        }

        // The layout must be set before initBar and the findViewById calls below, or they find no
        // views.
        setContentView(R.layout.activity_mywin);

        //通知栏染色
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);

        // Assigned here because setViewStatus and the adapter use mContext afterward.
        mContext = this;
        initBar();

        linearNoData = (LinearLayout)findViewById(R.id.linearNoData);
        tvNoData = (TextView)findViewById(R.id.tvNoData);
        lvWin = (PullToRefreshListView)findViewById(R.id.lvWin);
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
    public void setViewStatus() {
        super.setViewStatus();

        // Stays visible until QueryWin.showSuggestMsg dismisses it when the first response
        // arrives.
        mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
        mDialog.show();
        lvWin.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
        // Image loading pauses during touch scrolling (true) but not during flings (false); the
        // nested listener does nothing.
        lvWin.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true,false,new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        }){});
        lvWin.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // doQuery does not touch pageWin, so the reset must happen here before it is
                // called.
                pageWin = 1;
                queryWin.doQuery();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When every item is already held, no request is sent. The pull indicator is
                // closed after 500 ms and a toast tells the user there is no more data.
                if(mList.size() < totalWin){
                    queryWin.queryMore();
                }else{
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lvWin.onRefreshComplete();
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        }
                    }, 500);
                }
            }
        });

        lvWin.setAdapter(mAdapter);

        // The first load uses pageWin's initial value of 1.
        queryWin.doQuery();
    }

    @Override
    public void onPageDestroy() {
        super.onPageDestroy();
    }

    private void showNoData(){
        // Only a refresh swaps the list for the empty message; an empty load-more page leaves the
        // shown rows in place.
        if(mCurrentMode == MODE_REFRESH) {
            linearNoData.setVisibility(View.VISIBLE);
            lvWin.setVisibility(View.GONE);
            tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    // 私有函数
    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * 初始化标题栏
     */
    private void initBar() {
        mTitleBar = (CustomTitleBar) this.findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.title_more_win));
        mTitleBar.setActivity(this);
    }

    /**
     * 查询全部的兑奖信息
     */
    final class QueryWin implements PagingQry {

        /**
         * Always sends the current pageWin. Callers that want the first page must reset it first,
         * as the pull-down handler does.
         */
        @Override
        public void doQuery() {
            mCurrentMode = MODE_REFRESH;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page", pageWin);
            params.put("pagesize", PAGE_SIZE);
            YibanAsyTask mTask = new YibanAsyTask(getActivity(), this);
            mTask.execute(new HttpQry("Passport_getPrizes", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            // Runs for every response, so both the loading dialog and the pull indicator are
            // closed whatever the outcome.
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            lvWin.onRefreshComplete();
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            // A null body changes nothing. An empty or missing "data" array takes the no-data path
            // and returns before the list is touched.
            if (jsonObj != null) {
                totalWin = jsonObj.optInt("total");
                List<Lottery> list =
                        Lottery.getLotteryListFromJsonObj(jsonObj.optJSONArray("data"));
                if(list == null || list.size() == 0){
                    showNoData();
                    return;
                }else{
                    if(mCurrentMode == MODE_REFRESH){
                        linearNoData.setVisibility(View.GONE);
                        lvWin.setVisibility(View.VISIBLE);
                    }
                }
                switch(mCurrentMode) {
                    case MODE_REFRESH:
                        // The list is replaced by reference and the view scrolls back to the first
                        // row.
                        mList = list;
                        mAdapter.notifyDataSetChanged();
                        ((ListView) lvWin.getRefreshableView()).setSelection(0);
                        break;
                    case MODE_MORE:
                        addData(list);
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            showToast(msg);
            // On a refresh, the list is hidden behind the network-error message. On load-more, the
            // rows stay visible.
            if(mCurrentMode == MODE_REFRESH) {
                lvWin.setVisibility(View.GONE);

                linearNoData.setVisibility(View.VISIBLE);
                tvNoData.setText(mContext.getResources().getString(R.string.net_error));
            } else {
                // The page was not loaded, so the next pull-up asks for it again.
                pageWin--;
            }
        }

        @Override
        public void queryMore() {
            // Sets the mode before sending, so the response is appended rather than used as a
            // replacement.
            mCurrentMode = MODE_MORE;
            Map<String, Object> params = new HashMap<String, Object>();
            // Pre-increment: with pageWin at 1, page 2 is requested and pageWin stays 2 unless
            // showError rolls it back.
            params.put("page", ++pageWin);
            params.put("pagesize", PAGE_SIZE);
            YibanAsyTask task = new YibanAsyTask(getActivity(),this);
            task.execute(new HttpQry("Passport_getPrizes", params));
        }

        private void addData(List<Lottery> list) {
            if (mList == null) {
                mList = list;
            } else {
                // Inserting at index size() appends the new page after the existing rows.
                mList.addAll(mList.size(), list);
            }
        }
    }

    /**
     * 兑奖信息适配
     */
    private class WinAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // Returns 0 while mList is null, so the list can be bound before any data arrives.
            return mList==null?0:mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Lottery at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_win, null);
                mViewHolder = new ViewHolder();
                mViewHolder.linearData = (LinearLayout) convertView.findViewById(R.id.linearData);
                mViewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                mViewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                mViewHolder.tvState = (TextView) convertView.findViewById(R.id.tvState);
                convertView.setTag(mViewHolder);
            }else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows alternate colours: even positions (0, 2, …) get win_grey_bg and odd positions
            // get white.
            if(position%2!=0){
                mViewHolder.linearData.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }else{
                mViewHolder.linearData.setBackgroundColor(mContext.getResources().getColor(R.color.win_grey_bg));
            }
            // Concatenating with "" turns each field into a String for setText.
            mViewHolder.tvName.setText(""+mList.get(position).getName());
            mViewHolder.tvDate.setText(""+mList.get(position).getlDate());
            mViewHolder.tvState.setText(""+mList.get(position).getState());
            return convertView;
        }
    }

    /**
     * 兑奖信息适配信息配置
     */
    class ViewHolder{
        LinearLayout linearData;
        TextView tvName;
        TextView tvDate;
        TextView tvState;
    }

}
