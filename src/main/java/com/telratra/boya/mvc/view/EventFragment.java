/*
 * Shows a paged list of events filtered by category, area and time, with three drop-down filter
 * lists above it. A filter change or a full load first starts the filter query, then asks YibanApp
 * for a type-4 location; the first page is requested only when an ActionLocation of type 4 reaches
 * onEventMainThread, and pull-up does the same with type 15 for the next page. Both queries read
 * the shared filter fields mCurrentCategory, mCurrentRegional and mCurrentDate, while
 * mCurrentMode, mCurrentIndex and haveNext carry the paging state from one reply to the next
 * request. Login or logout (ActionEvent 106) reloads everything and refreshes the unread-badge
 * counters, which the coupon and message queries share.
 */
package com.telratra.boya.mvc.view;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Category;
import com.telratra.boya.mvc.model.Date;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Regional;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动页（首页第3个Tab）
 * Events filtered by category, area and time, with pull-down refresh and pull-up paging. It is
 * the tab form of EventSearchListActivity (same requests, without a keyword). The fragment is a
 * singleton whose lists outlive its views: the first showing after HomeActivity opens
 * (YibanApp.isEventInit) and the first after a login or logout (isFlagRefreshEvent) load
 * everything again; any other showing redraws what was loaded before.
 */
public class EventFragment extends BaseFragment {
    private static final String TAG = "EventFragment";
    /**
     * Sent as size with every page request; whether another page exists comes from the reply's
     * haveNext, not from comparing the page with this count.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * mCurrentMode holds one of these two values: a refresh reply replaces the list and scrolls to
     * the top, a more reply appends to it.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_MORE = 1;

    private View mView;
    private CustomTitleBar mTitleBar; //标题区栏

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
    private Dialog mDialog;

    private CategoryAdapter mCategoryAdapter;
    private RegionalAdapter mRegionalAdapter;
    private DateAdapter mDateAdapter;
    private EventAdapter mAdapter;

    private List<Event> mEventList;
    private List<Category> mCategoryList;
    private List<Regional> mRegionalList;
    private List<Date> mDateList;

    private QueryEventList mEventListQuery;
    private QueryEventSpinner mEventSpinnerQuery;

    // 下拉列表是否刷新成功，（= true 则未刷新成功）
    private boolean flagSpinnerError = false;
    // 当前的下拉列表条件
    private String mCurrentCategory = "";
    /**
     * Sent as area: "" means any area, and "0" is the near-me entry that addAllRegionalItem puts
     * at index 1, which adds distance and coordinates to the event query.
     */
    private String mCurrentRegional = "";
    /**
     * Stays null until a date item is picked; the all-dates item (id -1) sets it back to null, any
     * other item sends its id as a string.
     */
    private String mCurrentDate = null;
    // 下拉列表标题
    private String mCategory;
    /**
     * The titles are kept in fields, not only on the TextViews, so initData can put them back on
     * freshly inflated views when the tab is shown again without reloading.
     */
    private String mRegional;
    private String mDate;

    /**
     * Written by doQuery and queryMore just before sending, and read by showResult, showNoData and
     * showError when the reply arrives.
     */
    private int mCurrentMode = MODE_REFRESH;
    // 最后一个活动的orderid，加载更多时作为last
    private int mCurrentIndex;
    /**
     * Taken from the latest page reply (any non-zero haveNext counts as true); when false, pull-up
     * only closes the footer and shows a no-more-data toast.
     */
    private boolean haveNext;

    //判断优惠券是否有新的
    private boolean flagCrad;
    //系统消息数
    private int systemNum;
    //私信数
    private int privateNum;

    /**
     * Used only to close the pull-up footer 500 ms later when there is no next page.
     */
    private static Handler mHandler = new Handler() {
    };

    private static EventFragment _instance;

    /**
     * Lazily creates the one instance; after clear() the next call builds a new fragment whose
     * lists start out null.
     */
    public static EventFragment getInstance() {
        if (_instance == null) {
            _instance = new EventFragment();
        }
        return _instance;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume, so the analytics page time covers only the span the
        // fragment is resumed.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so both onEventMainThread methods
        // receive events for the fragment's whole life, including while its view is being rebuilt.
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        Log.d(TAG, "initView");
        // The lists are created only when still null, so a later initView keeps the events and
        // filters loaded before and hands them to the new adapters.
        if (mEventList == null) mEventList = new ArrayList<Event>();
        if (mCategoryList == null) mCategoryList = new ArrayList<Category>();
        if (mRegionalList == null) mRegionalList = new ArrayList<Regional>();
        if (mDateList == null) mDateList = new ArrayList<Date>();

        mView = inflater.inflate(R.layout.fragment_event, container, false);
        mTitleBar = (CustomTitleBar) mView.findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle("活动");

        linearHead = (LinearLayout) mView.findViewById(R.id.linearHead);
        linearCategory = (LinearLayout) mView.findViewById(R.id.linearCategory);
        linearRegional = (LinearLayout) mView.findViewById(R.id.linearRegional);
        linearDate = (LinearLayout) mView.findViewById(R.id.linearDate);
        mCategorySpinner = (TextView) mView.findViewById(R.id.tv_category);
        imgCategoryUp = (ImageView) mView.findViewById(R.id.imgCategoryUp);
        mRegionalSpinner = (TextView) mView.findViewById(R.id.tv_regional);
        imgRegionalUp = (ImageView) mView.findViewById(R.id.imgRegionalUp);
        mDateSpinner = (TextView) mView.findViewById(R.id.tv_date);
        imgDateUp = (ImageView) mView.findViewById(R.id.imgDateUp);
        mCategoryListView = (ListView) mView.findViewById(R.id.category_spinner);
        mRegionalListView = (ListView) mView.findViewById(R.id.regional_spinner);
        mDateListView = (ListView) mView.findViewById(R.id.date_spinner);
        mListView = (PullToRefreshListView) mView.findViewById(R.id.event_pull_to_refresh_listview);
        // 第一页返回前不显示列表
        mListView.setVisibility(View.GONE);
        linearNoData = (LinearLayout) mView.findViewById(R.id.linearNoData);
        tvNoData = (TextView) mView.findViewById(R.id.tvNoData);
        imgEventShade = (ImageView) mView.findViewById(R.id.imgEventShade);
        // Tapping the dim shade behind an open drop-down closes all three drop-downs and their
        // arrows; the shade is only visible while one of them is open.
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
        linearHead.setVisibility(View.VISIBLE);

        // The adapters are built on the fragment's current lists; the query callbacks later pass
        // them replacement lists through setData.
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

        // New query objects per view; they hold no state of their own and read the fragment's
        // filter and paging fields when they run.
        mEventSpinnerQuery = new QueryEventSpinner();
        mEventListQuery = new QueryEventList();
        mAdapter = new EventAdapter(getActivity(), mEventList);

        mListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
        // Image loading pauses while the list is dragged (pauseOnScroll true) but keeps going
        // during a fling (pauseOnFling false); the wrapped scroll listener adds nothing.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false,
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                }) {
        });
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down does not query directly: the first page is requested when the
                // ActionLocation of type 4 is handled in onEventMainThread.
                YibanApp.getInstance().getLocation(4);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (haveNext) {
                    // Type 15 is the location request whose ActionLocation event runs queryMore.
                    YibanApp.getInstance().getLocation(15);
                } else {
                    // With no next page the footer is closed after 500 ms and a no-more-data toast
                    // is shown; no request is sent.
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
        return mView;
    }

    @Override
    public void initData() {
        Log.d(TAG, "initData");
        // Exactly one branch runs: the first showing and a pending login/logout refresh both
        // reload everything, any other showing only redraws from the kept fields.
        if (YibanApp.getInstance().isEventInit()) {
            // HomeActivity打开后第一次显示
            YibanApp.getInstance().setEventInit(false);
            loadAll();
        } else if (YibanApp.getInstance().isFlagRefreshEvent()) {
            // 登录或注销后重新加载
            loadAll();
        } else {
            // 切回本Tab：显示已加载的数据
            mCategorySpinner.setText(mCategory);
            mRegionalSpinner.setText(mRegional);
            mDateSpinner.setText(mDate);
            // The adapter is given the app's current coordinates again before the kept rows are
            // shown.
            mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
            // Which of the list and the no-data view is visible depends only on whether events
            // were kept; initView hid the list, so one of the two must be shown here.
            if (mEventList.size() == 0) {
                linearNoData.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
            } else {
                linearNoData.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the three filters, reloads the filter lists and, through the type-4 location
     * request, the first page. A pending login/logout refresh is then done.
     */
    private void loadAll() {
        // Cleared before loading starts, so a login or logout that sets the flag while this load
        // runs is not overwritten.
        YibanApp.getInstance().setFlagRefreshEvent(false);
        // Only QueryEventList.showSuggestMsg dismisses this dialog, so it stays up until the event
        // page reply arrives, not the filter reply.
        mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
        mDialog.show();
        // Category resets to "" here, while picking the all-categories item later sets it to null;
        // both are sent as type.
        mCurrentCategory = "";
        mCurrentRegional = "";
        mCurrentDate = null;
        mCategory = getResources().getString(R.string.common_category);
        mRegional = getResources().getString(R.string.common_regional);
        mDate = getResources().getString(R.string.common_date);
        mCategorySpinner.setText(mCategory);
        mRegionalSpinner.setText(mRegional);
        mDateSpinner.setText(mDate);
        // The filter request sends the now-empty filters; the event list follows through the
        // type-4 location request on the next line.
        mEventSpinnerQuery.doQuery();
        YibanApp.getInstance().getLocation(4);
    }

    /**
     * 下拉列表点击响应
     */
    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each header toggles its own drop-down and arrow and always closes the other two, so
            // at most one drop-down is open at a time.
            switch (v.getId()) {
                case R.id.linearCategory:
                    if (mCategoryListView.getVisibility() == View.GONE) {
                        mCategoryListView.setVisibility(View.VISIBLE);
                        imgCategoryUp.setVisibility(View.VISIBLE);
                    } else {
                        mCategoryListView.setVisibility(View.GONE);
                        imgCategoryUp.setVisibility(View.GONE);
                    }
                    imgRegionalUp.setVisibility(View.GONE);
                    imgDateUp.setVisibility(View.GONE);
                    mRegionalListView.setVisibility(View.GONE);
                    mDateListView.setVisibility(View.GONE);
                    break;
                case R.id.linearRegional:
                    if (mRegionalListView.getVisibility() == View.GONE) {
                        mRegionalListView.setVisibility(View.VISIBLE);
                        imgRegionalUp.setVisibility(View.VISIBLE);
                    } else {
                        mRegionalListView.setVisibility(View.GONE);
                        imgRegionalUp.setVisibility(View.GONE);
                    }
                    imgCategoryUp.setVisibility(View.GONE);
                    imgDateUp.setVisibility(View.GONE);
                    mCategoryListView.setVisibility(View.GONE);
                    mDateListView.setVisibility(View.GONE);
                    break;
                case R.id.linearDate:
                    if (mDateListView.getVisibility() == View.GONE) {
                        mDateListView.setVisibility(View.VISIBLE);
                        imgDateUp.setVisibility(View.VISIBLE);
                    } else {
                        mDateListView.setVisibility(View.GONE);
                        imgDateUp.setVisibility(View.GONE);
                    }
                    imgCategoryUp.setVisibility(View.GONE);
                    imgRegionalUp.setVisibility(View.GONE);
                    mCategoryListView.setVisibility(View.GONE);
                    mRegionalListView.setVisibility(View.GONE);
                    break;
            }
            // The shade follows the drop-downs: visible when any is open, hidden when all three
            // are closed; exactly one of the two checks applies.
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

    //分类、区域和时间
    final AdapterView.OnItemClickListener onSpinnerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.category_spinner:
                    // 筛选数据加载失败时只有“刷新”一项，不改标题，点击即重新加载
                    if (!flagSpinnerError) {
                        // After a failed filter load the only item is a refresh entry, so the
                        // title is left unchanged and the tap just reloads.
                        mCategory = mCategoryAdapter.getItem(position).getName();
                        mCategorySpinner.setText(mCategory);
                    }
                    // Id -1 marks both the all-categories item and the refresh item, and sends no
                    // category (null); an item with id 7 sends "7".
                    mCurrentCategory = mCategoryAdapter.getItem(position).getId() != -1 ?
                            String.valueOf(mCategoryAdapter.getItem(position).getId()) : null;
                    break;
                case R.id.regional_spinner:
                    if (!flagSpinnerError) {
                        mRegional = mRegionalAdapter.getItem(position).getName();
                        mRegionalSpinner.setText(mRegional);
                    }
                    // Id -1 sends "" (any area); the near-me item has id 0, so it sends "0" and
                    // the event query adds distance and coordinates.
                    mCurrentRegional = mRegionalAdapter.getItem(position).getId() != -1 ?
                            String.valueOf(mRegionalAdapter.getItem(position).getId()) : "";
                    break;
                case R.id.date_spinner:
                    if (!flagSpinnerError) {
                        mDate = mDateAdapter.getItem(position).getTime();
                        mDateSpinner.setText(mDate);
                    }
                    // Same rule as category: id -1 gives null, any other id is sent as its string.
                    mCurrentDate = mDateAdapter.getItem(position).getId() != -1 ?
                            String.valueOf(mDateAdapter.getItem(position).getId()) : null;
                    break;
            }
            // Every pick closes all drop-downs, the shade and the arrows before reloading.
            mCategoryListView.setVisibility(View.GONE);
            mRegionalListView.setVisibility(View.GONE);
            mDateListView.setVisibility(View.GONE);
            imgEventShade.setVisibility(View.GONE);
            imgCategoryUp.setVisibility(View.GONE);
            imgRegionalUp.setVisibility(View.GONE);
            imgDateUp.setVisibility(View.GONE);
            // Dismissed when the event page reply arrives, in QueryEventList.showSuggestMsg.
            mDialog = Util.createLoadingDialog(getActivity(), mContext.getResources().getString(R.string.msg_loading));
            mDialog.show();
            // The filter lists are reloaded with the new choice too, since that request also sends
            // type, area and time; the events follow through the type-4 location request.
            mEventSpinnerQuery.doQuery();
            YibanApp.getInstance().getLocation(4);
        }
    };

    final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions from the inner ListView count its header views, so they are subtracted;
            // with one header, position 1 is mEventList index 0.
            Intent intent = new Intent(getActivity(), EventDetailActivity.class);
            intent.putExtra("event", (Serializable) mEventList.get(position
                    - ((ListView) mListView.getRefreshableView()).getHeaderViewsCount()));
            // The same list index goes to the detail screen, and an ActionEvent of type 2 carries
            // it back to update that row.
            intent.putExtra("index", position - ((ListView) mListView.getRefreshableView()).getHeaderViewsCount());
            startActivity(intent);
        }
    };

    /**
     * Only a refresh clears the list and shows the no-data view; an empty page while loading more
     * leaves the rows already shown.
     */
    private void showNoData() {
        if (mCurrentMode == MODE_REFRESH) {
            mEventList.clear();
            linearNoData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
        }
    }

    /**
     * Appends the page after the rows already loaded; if the list were null the page list itself
     * would become mEventList.
     */
    private void addData(List<Event> list) {
        if (mEventList == null) {
            mEventList = list;
        } else {
            mEventList.addAll(mEventList.size(), list);
        }
    }

    /**
     * 查询活动列表（刷新、加载更多）
     */
    final class QueryEventList implements PagingQry {
        @Override
        public void doQuery() {
            // Marks the reply to this request as a refresh, so it replaces the list instead of
            // appending.
            mCurrentMode = MODE_REFRESH;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("type", mCurrentCategory);
            params.put("area", mCurrentRegional);
            params.put("time", mCurrentDate);
            // last 0 asks for the first page; queryMore sends the orderid of the last row shown
            // instead.
            params.put("last", 0);
            params.put("size", PAGE_SIZE);
            // 区域"0"为“附近”
            if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
                // Near me restricts the query to distance "5" around the coordinates YibanApp
                // holds at the time of sending.
                params.put("distance", "5");
                params.put("longitude", YibanApp.getInstance().getLongitude());
                params.put("latitude", YibanApp.getInstance().getLatitude());
            }
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_activeList", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            // Runs for every reply to a refresh or more request: stops the pull indicator and
            // closes the loading dialog if it is showing.
            mListView.onRefreshComplete();
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            // A null reply is treated like an empty page.
            if (jsonObj == null) {
                showNoData();
            } else {
                // haveNext is read before the page is checked, so an empty page still updates it.
                haveNext = jsonObj.optInt("haveNext") != 0;
                JSONArray jsonArray = jsonObj.optJSONArray("activeList");
                List<Event> list = Event.getEventListFromJsonObj(jsonArray);
                if (list == null || list.size() == 0) {
                    showNoData();
                } else {
                    // 最后一条的orderid作为下一页的last
                    mCurrentIndex = list.get(list.size() - 1).getOrderid();
                    // Only a refresh switches from the no-data view back to the list; a more reply
                    // leaves the list already visible.
                    if (mCurrentMode == MODE_REFRESH) {
                        linearNoData.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    switch (mCurrentMode) {
                        case MODE_REFRESH:
                            // The page replaces the fragment's list and the adapter is pointed at
                            // it; the refreshable ListView then scrolls back to the first row.
                            mEventList = list;
                            mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
                            mAdapter.setData(mEventList);
                            mAdapter.notifyDataSetChanged();
                            ((ListView) mListView.getRefreshableView()).setSelection(0);
                            break;
                        case MODE_MORE:
                            // The page is appended and the adapter is given the whole list again
                            // before it redraws.
                            addData(list);
                            mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
                            mAdapter.setData(mEventList);
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            // The server message is always shown as a toast.
            showToast(msg);
            // Only a failed refresh hides the list and shows the network error text; a failed more
            // request keeps the rows already loaded.
            if (mCurrentMode == MODE_REFRESH) {
                mListView.setVisibility(View.GONE);
                linearNoData.setVisibility(View.VISIBLE);
                tvNoData.setText(mContext.getResources().getString(R.string.net_error));
            }
        }

        @Override
        public void queryMore() {
            // Same parameters as doQuery except last: if the last row shown has orderid 120, the
            // next page is asked for with last 120.
            mCurrentMode = MODE_MORE;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("type", mCurrentCategory);
            params.put("area", mCurrentRegional);
            params.put("time", mCurrentDate);
            params.put("last", mCurrentIndex);
            params.put("size", PAGE_SIZE);
            if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
                params.put("distance", "5");
                params.put("longitude", YibanApp.getInstance().getLongitude());
                params.put("latitude", YibanApp.getInstance().getLatitude());
            }
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_activeList", params));
        }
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
            // The filter lists are requested with the current choice, so their contents can depend
            // on the filters already set.
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_filterList", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            // Cleared on any reply, even a null one, so titles change on the next pick again.
            flagSpinnerError = false;
            if (jsonObj == null) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.spinner_nodata), Toast.LENGTH_SHORT).show();
            } else {
                // New lists replace the old ones, then each gets its extra leading items before
                // the adapters are given them.
                mCategoryList = Category.getCategoryListFromJsonObj(jsonObj.optJSONArray("typeList"));
                mRegionalList = Regional.getRegionalListFromJsonObj(jsonObj.optJSONArray("areaList"));
                mDateList = Date.getDateListFromJsonObj(jsonObj.optJSONArray("timeList"));
                addAllCategoryItem(mCategoryList);
                addAllRegionalItem(mRegionalList);
                addAllDateItem(mDateList);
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
            // On failure each filter becomes a single refresh item with id -1; the flag keeps the
            // titles, and picking the item sends null, "" and null and reloads.
            flagSpinnerError = true;
            mCategoryList.clear();
            mRegionalList.clear();
            mDateList.clear();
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
            mCategoryAdapter.setData(mCategoryList);
            mRegionalAdapter.setData(mRegionalList);
            mDateAdapter.setData(mDateList);
            mCategoryAdapter.notifyDataSetChanged();
            mRegionalAdapter.notifyDataSetChanged();
            mDateAdapter.notifyDataSetChanged();
            showToast(msg);
        }

        private void addAllCategoryItem(List<Category> list) {
            if (list != null) {
                Category c = new Category();
                c.setId(-1);
                c.setName(mContext.getResources().getString(R.string.common_category));
                c.setCount(0);
                list.add(0, c);
            }
        }

        private void addAllRegionalItem(List<Regional> list) {
            // The any-area item (id -1) goes to index 0 and the near-me item (id 0) to index 1,
            // ahead of the server's areas.
            if (list != null) {
                Regional r = new Regional();
                r.setId(-1);
                r.setName(mContext.getResources().getString(R.string.common_regional));
                r.setCount(0);
                list.add(0, r);
                Regional nearMe = new Regional();
                nearMe.setId(0);
                nearMe.setName(mContext.getResources().getString(R.string.near_me));
                nearMe.setCount(0);
                list.add(1, nearMe);
            }
        }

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

    public void clear() {
        // Drops the singleton reference so getInstance builds a new fragment next time.
        _instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the subscription made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 活动报名状态变化(2)及刷新(106)
     */
    public void onEventMainThread(ActionEvent action) {
        // Type 2 changes one row: when a sign-up result or cancel arrives with a valid index, that
        // row's sign-up count and state are updated in place.
        if (action.getType() == 2) {
            int index = action.getIndex();
            if ((action.isFlagResult() || action.isFlagCancel()) && index != -1) {
                mEventList.get(index).setSigup_num(action.getSign());
                mEventList.get(index).setState(action.getState());
                mAdapter.notifyDataSetChanged();
            }
        } else if (action.getType() == 106) {
            // Type 106 reloads filters and events from scratch and then refreshes the unread state
            // for the badge.
            loadAll();
            //查看优惠券标记和系统/私信消息是否有未读
            CheckMessageQry checkMessageQry = new CheckMessageQry();
            // The two checks run in parallel; each result decides the badge from its own new
            // values plus whatever the other query stored last, which start as false and 0.
            checkMessageQry.doQuery();
            CheckCouponQry checkCouponQry = new CheckCouponQry();
            checkCouponQry.doQuery();
        }
    }

    public void onEventMainThread(ActionLocation action) {
        // Type 4 requests the first page and type 15 the next page; other types are ignored here.
        if (action.getType() == 4) {
            mEventListQuery.doQuery();
        } else if (action.getType() == 15) {
            mEventListQuery.queryMore();
        }
    }

    final class CheckCouponQry implements Qry {

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                // The coupon mark is kept in the fragment for CheckMessageQry and saved in the
                // push preferences.
                flagCrad = jsonObj.optBoolean("mark");
                SharedPreferences.Editor spu = YibanApp.getInstance().getSharePush().edit();
                spu.putBoolean("mark", flagCrad);
                spu.commit();
                // Indicator 2 shows a mark unless there is no coupon mark and both message counts
                // are zero.
                if (flagCrad == false && systemNum == 0 && privateNum == 0) {
                    FragmentIndicatior.flagMoreMsg(2, false);
                } else {
                    FragmentIndicatior.flagMoreMsg(2, true);
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
        }

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            // The request has no parameters.
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("coupon_getMark", params));
        }
    }

    final class CheckMessageQry implements Qry {

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                // Missing counts read as 0; both are saved in the push preferences as well.
                systemNum = jsonObj.optInt("system");
                privateNum = jsonObj.optInt("private");
                SharedPreferences.Editor spu = YibanApp.getInstance().getSharePush().edit();
                spu.putInt("systemNum", systemNum);
                spu.putInt("privateNum", privateNum);
                spu.commit();
                // Same badge rule as the coupon check, evaluated with the newly read counts.
                if (systemNum == 0 && privateNum == 0 && flagCrad == false) {
                    FragmentIndicatior.flagMoreMsg(2, false);
                } else {
                    FragmentIndicatior.flagMoreMsg(2, true);
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
        }

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("message_count", params));
        }
    }
}
