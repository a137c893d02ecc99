/*
 * Shows a paged list of news items from the "news_getList" request: pull down reloads the first
 * page, and pull up appends the next page. initView builds the views, the list, the adapter and
 * the query helper, and setViewStatus then shows a loading dialog and starts the first query, so
 * initView has to run first. QueryMessageList sends offset/limit requests through YibanAsyTask and
 * gets the reply in showResult, which replaces mList or appends to it depending on mCurrentMode, a
 * value set by whichever request was sent last. The adapter reads mList on every call, and tapping
 * a row opens MessageDetailActivity with that row's item.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.BaseImageAdapter;
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.mvc.model.Information;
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

public class MessageActivity extends BaseActivity {

    /**
     * Set by each request before it is sent, so showResult knows whether to replace the list
     * (MODE_REFRESH) or append to it (MODE_MORE).
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_MORE = 1;

    /**
     * Number of items asked for per request; it is the "limit" in both doQuery and queryMore.
     */
    private static final int PAGE_SIZE = 10;
    private int mCurrentMode = MODE_REFRESH;
    /**
     * Offset of the last load-more request, taken from the list size at the moment it was sent.
     */
    private int mCurrentIndex;

    private Dialog mDialog;

    private PullToRefreshListView lvMessage;
    private LinearLayout linearNoData;
    private TextView tvNoData;

    private MessageAdapter mAdapter = null;

    private Context mContext;
    private CustomTitleBar mTitleBar;
    private List<Information> mList;

    /**
     * Copied from the last reply's "haveNext" field; a pull-up only sends a request while this is
     * true.
     */
    private boolean haveNext;

    QueryMessageList mQueryMessage;

    @Override
    public void onPageResume() {
        // The analytics page start and resume calls here pair with the end and pause calls in
        // onPagePause, keyed by TAG.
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
    public void initIntentParam(Intent in) {

        super.initIntentParam(in);
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    @Override
    public void initView() {
        setContentView(R.layout.fragment_message);
        Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
        mContext = this;
        mList = new ArrayList<Information>();
        mQueryMessage = new QueryMessageList();
        linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        lvMessage = (PullToRefreshListView) findViewById(R.id.lvMessage);
        mAdapter = new MessageAdapter();

        // The pull header shows a last-updated label built once when the view is set up.
        lvMessage.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
        // The list pauses image loading while the finger drags it (true) but keeps loading during
        // a fling (false); the wrapped scroll listener does nothing.
        lvMessage.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false,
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

        lvMessage.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mQueryMessage.doQuery();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no next page no request is sent; instead the pull state is ended and a
                // toast is shown after a 500 ms delay on mHandler.
                if (haveNext) {
                    mQueryMessage.queryMore();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lvMessage.onRefreshComplete();
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }, 500);

                }
            }
        });
        lvMessage.setAdapter(mAdapter);
        lvMessage.setOnItemClickListener(onListItemClickListener);
    }

    @Override
    public void setViewStatus() {

        mTitleBar.setActivity(MessageActivity.this);
        mTitleBar.setCenterTitle(getResources().getString(R.string.page_setting_title));
        // The dialog stays up until showSuggestMsg dismisses it.
        mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
        mDialog.show();
        mQueryMessage.doQuery();
    }

    /**
     * Rows with an empty URI or a failed load show the placeholder; RGB_565 uses two bytes per
     * pixel instead of four, and images are cached both in memory and on disk.
     */
    protected DisplayImageOptions optionsMessage = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.news_no_pic).showImageOnFail(R.drawable.news_no_pic)
            .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).build();

    final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The click position counts the pull-to-refresh header views, so those are subtracted
            // to index mList; with one header, a tap at position 1 maps to mList index 0.
            Information mInformation = mList.get(position - ((ListView) lvMessage.getRefreshableView()).getHeaderViewsCount());
            if (mInformation != null) {
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                // The item goes under the key "infomation", spelled as it stands, so the detail
                // screen has to read that exact key.
                intent.putExtra("infomation", mInformation);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Holds one row's child views; it is stored with setTag so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {
        TextView tvTitle;
        LinearLayout spinner;
        ImageView imgIcon;
        TextView tvDate;
    }

    private class MessageAdapter extends BaseImageAdapter {

        @Override
        public int getCount() {
            // Reads the mList field on each call, so the list that showResult swaps in during a
            // refresh is picked up after notifyDataSetChanged.
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the Information; the click listener reads
            // the item from mList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.message_item, null);
                mHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_msgtitle);
                mHolder.spinner = (LinearLayout) convertView.findViewById(R.id.loading);
                mHolder.imgIcon = (ImageView) convertView.findViewById(R.id.iv_image);
                mHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_msgdate);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // If the app's isFlagWif flag is set, the thumbnail is always shown. Otherwise the
            // saved "wifi" preference decides: when it is false the thumbnail is shown, and when
            // it is true or unset the image view is hidden.
            if (!YibanApp.getInstance().isFlagWif()) {
                if (!YibanApp.getInstance().getShareWifi().getBoolean("wifi", true)) {
                    mHolder.imgIcon.setVisibility(View.VISIBLE);
                    // An icon URL that contains "nopic" counts as having no image, and the row
                    // shows the local placeholder.
                    if (!mList.get(position).getInfoIcon().contains("nopic")) {
                        imageLoader.displayImage(mList.get(position).getInfoIcon(), mHolder.imgIcon, optionsMessage,
                                new SimpleImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        // The spinner is shown while the image loads and is hidden
                                        // again on failure or completion.
                                        mHolder.spinner.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        mHolder.spinner.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        mHolder.spinner.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        // Cancelling first stops a load that was started for this recycled view
                        // from later replacing the placeholder.
                        imageLoader.cancelDisplayTask(mHolder.imgIcon);
                        mHolder.spinner.setVisibility(View.GONE);
                        mHolder.imgIcon.setImageResource(R.drawable.news_no_pic);
                    }
                } else {
                    mHolder.imgIcon.setVisibility(View.GONE);
                }
            } else {
                mHolder.imgIcon.setVisibility(View.VISIBLE);
                if (!mList.get(position).getInfoIcon().contains("nopic")) {
                    imageLoader.displayImage(mList.get(position).getInfoIcon(), mHolder.imgIcon, optionsMessage,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    mHolder.spinner.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    mHolder.spinner.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    mHolder.spinner.setVisibility(View.GONE);
                                }
                            });
                } else {
                    imageLoader.cancelDisplayTask(mHolder.imgIcon);
                    mHolder.spinner.setVisibility(View.GONE);
                    mHolder.imgIcon.setImageResource(R.drawable.news_no_pic);
                }

            }

            // Title and time are set on every call, because a recycled row still shows the values
            // of its previous item.
            mHolder.tvTitle.setText(mList.get(position).getTitle());
            mHolder.tvDate.setText(mList.get(position).getTime());
            return convertView;
        }
    };

    final class QueryMessageList implements PagingQry {

        /**
         * Always asks for the first page (offset 0, limit 10), whether it is the first load or a
         * pull-down.
         */
        public void doQuery() {
            mCurrentMode = MODE_REFRESH;
            Map<String, Object> req = new HashMap<String, Object>();
            req.put("offset", 0);
            req.put("limit", PAGE_SIZE);
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("news_getList", req));
        }

        public void queryMore() {
            // The offset is the number of items already loaded; with 20 items shown the request is
            // offset 20, limit 10.
            mCurrentIndex = mList.size();
            mCurrentMode = MODE_MORE;
            Map<String, Object> req = new HashMap<String, Object>();
            req.put("offset", mCurrentIndex);
            req.put("limit", PAGE_SIZE);
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("news_getList", req));
        }

        @Override
        public void showResult(JSONObject jsonObj) {

            if (jsonObj != null) {
                // optBoolean gives false when the field is missing, and that stops further pull-up
                // requests.
                haveNext = jsonObj.optBoolean("haveNext");
                JSONArray jsonArray = jsonObj.optJSONArray("list");
                List<Information> list = Information.getInformationListFromJsonObj(jsonArray);

                // An empty page shows the no-data view only in refresh mode; in more mode nothing
                // is added and the list stays as it is.
                if (list == null || list.size() == 0) {
                    // 没有数据
                    showNoData();
                } else {
                    // 数据不为空，隐藏浮动框
                    if (mCurrentMode == MODE_REFRESH) {
                        linearNoData.setVisibility(View.GONE);
                        lvMessage.setVisibility(View.VISIBLE);
                    }
                    switch (mCurrentMode) {
                    case MODE_REFRESH: {
                        // The reply's list becomes mList itself, and later load-more pages are
                        // appended to that same object; the view then scrolls back to the top.
                        mList = list;
                        mAdapter.notifyDataSetChanged();
                        ((ListView) lvMessage.getRefreshableView()).setSelection(0);
                    }
                        break;
                    case MODE_MORE: {
                        addData(list);
                        mAdapter.notifyDataSetChanged();
                    }
                        break;
                    }
                }
            }
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            // Ends the pull-to-refresh indicator and closes the first-load dialog if it is still
            // open.
            lvMessage.onRefreshComplete();
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            return false;
        }

        @Override
        public void showError(int errCode, String msg) {
            showToast(msg);
            // A failed refresh swaps the list for the network-error view, while a failed load-more
            // only shows the toast and keeps the loaded items.
            if (mCurrentMode == MODE_REFRESH) {
                lvMessage.setVisibility(View.GONE);
                linearNoData.setVisibility(View.VISIBLE);
                tvNoData.setText(mContext.getResources().getString(R.string.net_error));
            }
        }

    }

    /**
     * 显示没有数据的页面
     */
    private void showNoData() {
        // Only a refresh with no results replaces the list with the empty-state text; an empty
        // load-more leaves the screen unchanged.
        if (mCurrentMode == MODE_REFRESH) {
            linearNoData.setVisibility(View.VISIBLE);
            lvMessage.setVisibility(View.GONE);
            tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
        }
    }

    private void addData(List<Information> list) {
        // If mList is null the new page is adopted as it is; otherwise the page is appended at
        // index size(), which is the end of the list.
        if (mList == null) {
            mList = list;
        } else {
            mList.addAll(mList.size(), list);
        }
    }

    /**
     * Used only to post the delayed no-more-data completion in onPullUpToRefresh.
     */
    private static Handler mHandler = new Handler() {
    };
}
