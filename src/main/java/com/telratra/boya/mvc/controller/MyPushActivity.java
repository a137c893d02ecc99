package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.PrivatePush;
import com.telratra.boya.mvc.model.SystemPush;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.SystemBarTintManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPushActivity extends BaseActivity {

    private static Handler mHandler = new Handler() {
    };
    private Context mContext;
    private ImageView imgBack, imgClear;
    private TextView tvSystemNumSin, tvPrivateNumSin, tvSystemNumDou, tvPrivateNumDou;
    private PullToRefreshListView lvSystemPush, lvPrivatePush;
    private LinearLayout linearNoData, linearSystem, linearPrivate;
    private Dialog mDialog, msgDialog;
    private int sysDataPage = 1;
    private int priDataPage = 1;
    private static final int PAGE_SIZE = 20;
    private int lastPosSys, lastPosPri;
    private static final int MODE_REFRESH = 0; //刷新模式
    private static final int MODE_MORE = 1;//加载更多模式

    private QuerySystemPushList mQueryPushList;
    private QueryPrivatePushList mQueryPrivatePushList;
    private List<SystemPush> mSystemList;
    private List<PrivatePush> mPrivatePushs;
    private SystemPushAdapter mSystemAdapter;
    private PrivatePushAdapter mPrivatePushAdapter;
    private int selectIndex = 1;
    private static final int INDEX_SYSTEM = 1;
    private static final int INDEX_PRIVATE = 2;
    private boolean hasSystemNext, hasPrivateNext;


    private int mSysCurrentMode = MODE_REFRESH;
    private int mPriCurrentMode = MODE_REFRESH;

    private static final String SP_NAME = "pushmsg";
    private SharedPreferences shareMsgCount;
    private AlertDialog mDeleteDialog;
    private boolean isSysDel, flagTransfer;
    private CheckMessageQry mCheckMessageQry;
    private int systemNum, privateNum;
    private boolean flagFirst = true;//是否首次进入该页面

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
        Log.d(TAG, "initIntentParam");
        if (intent.getExtras() != null) {
            flagTransfer = intent.getExtras().getBoolean("transfer");
            Log.d(TAG, "flagTransfer==" + flagTransfer);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent");
        if (intent.getExtras() != null) {
            flagTransfer = intent.getExtras().getBoolean("transfer");
            Log.d(TAG, "flagTransfer==" + flagTransfer);
        }

        if (flagTransfer) {
            showPrivate();
            flagTransfer = false;
        } else {
            showSystem();
        }
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_mypush);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);
        mContext = MyPushActivity.this;
        if (shareMsgCount == null) {
            shareMsgCount = mContext.getSharedPreferences(SP_NAME,
                    Context.MODE_APPEND);
        }
        mCheckMessageQry = new CheckMessageQry(this);
        tvSystemNumSin = (TextView) findViewById(R.id.tvSystemNumSin);
        tvSystemNumDou = (TextView) findViewById(R.id.tvSystemNumDou);
        tvPrivateNumSin = (TextView) findViewById(R.id.tvPrivateNumSin);
        tvPrivateNumDou = (TextView) findViewById(R.id.tvPrivateNumDou);
        lvSystemPush = (PullToRefreshListView) findViewById(R.id.lvSystemPush);
        lvPrivatePush = (PullToRefreshListView) findViewById(R.id.lvPrivatePush);
        imgClear = (ImageView) findViewById(R.id.imgClear);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
        linearSystem = (LinearLayout) findViewById(R.id.linearSystem);
        linearPrivate = (LinearLayout) findViewById(R.id.linearPrivate);
        mQueryPushList = new QuerySystemPushList();
        mQueryPrivatePushList = new QueryPrivatePushList();
        mSystemList = new ArrayList<>();
        mPrivatePushs = new ArrayList<>();
        mSystemAdapter = new SystemPushAdapter();
        mPrivatePushAdapter = new PrivatePushAdapter();
    }

    @Override
    public void setViewStatus() {
        super.setViewStatus();
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectIndex == INDEX_SYSTEM) {
                    mDeleteDialog = new AlertDialog.Builder(mContext)
                            .setMessage(R.string.push_clear)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (!isSysDel) {
                                                isSysDel = true;
                                                msgDialog = Util.createLoadingDialog(mContext,
                                                        mContext.getResources().getString(R.string.delete_photo_ing));
                                                msgDialog.show();
                                                DeleteSystemPush mDeleteSystemPush = new DeleteSystemPush();
                                                mDeleteSystemPush.doQuery();
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.common_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                    mDeleteDialog.show();
                } else if (selectIndex == INDEX_PRIVATE) {
                    Intent intent = new Intent(mContext, SendPrivateActivity.class);
                    startActivity(intent);
                }
            }
        });

        linearSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSystem();
            }
        });

        linearPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivate();
            }
        });

        if (flagTransfer) {
            showPrivate();
            flagTransfer = false;
        } else {
            showSystem();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        if (!flagFirst) {
            //不是首次调用,需要刷新列表&未读状态
            mCheckMessageQry.doQuery();

            if (selectIndex == INDEX_SYSTEM) {
                sysDataPage = 1;
                mQueryPushList.doQuery();
            } else if (selectIndex == INDEX_PRIVATE) {
                //刷新悄悄话列表
                priDataPage = 1;
                mQueryPrivatePushList.doQuery();
            }
        }


    }

    private void showMsgNum() {
        if (systemNum > 0) {
            if (systemNum < 10) {
                tvSystemNumSin.setVisibility(View.VISIBLE);
                tvSystemNumDou.setVisibility(View.GONE);
                tvSystemNumSin.setText("" + systemNum);
            } else {
                tvSystemNumDou.setVisibility(View.VISIBLE);
                tvSystemNumSin.setVisibility(View.GONE);
                tvSystemNumDou.setText("" + systemNum);
            }
        } else {
            tvSystemNumSin.setVisibility(View.GONE);
            tvSystemNumDou.setVisibility(View.GONE);
        }
        if (privateNum > 0) {
            if (privateNum < 10) {
                tvPrivateNumSin.setVisibility(View.VISIBLE);
                tvPrivateNumDou.setVisibility(View.GONE);
                tvPrivateNumSin.setText("" + privateNum);
            } else {
                tvPrivateNumDou.setVisibility(View.VISIBLE);
                tvPrivateNumSin.setVisibility(View.GONE);
                tvPrivateNumDou.setText("" + privateNum);
            }
        } else {
            tvPrivateNumSin.setVisibility(View.GONE);
            tvPrivateNumDou.setVisibility(View.GONE);
        }
    }

    private void showSystem() {
        mDialog = Util.createLoadingDialog(mContext,
                mContext.getResources().getString(R.string.msg_loading));
        mDialog.show();

        mSysCurrentMode = MODE_REFRESH;
        sysDataPage = 1;
        linearSystem.setBackgroundResource(R.drawable.bg_system_focus);
        linearPrivate.setBackgroundResource(R.drawable.selector_pri_bg);
        imgClear.setImageResource(R.drawable.img_clear);
        selectIndex = 1;
        lvSystemPush.setVisibility(View.VISIBLE);
        lvPrivatePush.setVisibility(View.GONE);
        linearNoData.setVisibility(View.GONE);
        lvSystemPush.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
        lvSystemPush.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        }) {
        });
        lvSystemPush.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                sysDataPage = 1;
                mQueryPushList.doQuery();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (hasSystemNext) {
                    mQueryPushList.queryMore();
                } else {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            lvSystemPush.onRefreshComplete();
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        }
                    }, 500);

                }
            }
        });
        lvSystemPush.setAdapter(mSystemAdapter);
        lvSystemPush.setOnItemClickListener(onSystemItemClickListener);
        mQueryPushList.doQuery();
        mCheckMessageQry.doQuery();
    }

    private void showPrivate() {
        mDialog = Util.createLoadingDialog(mContext,
                mContext.getResources().getString(R.string.msg_loading));
        mDialog.show();
        mPrivatePushs.clear();
        mPrivatePushAdapter.notifyDataSetChanged();

        mPriCurrentMode = MODE_REFRESH;
        priDataPage = 1;
        linearPrivate.setBackgroundResource(R.drawable.bg_private_focus);
        linearSystem.setBackgroundResource(R.drawable.selector_sys_bg);
        imgClear.setImageResource(R.drawable.icon_send);
        selectIndex = 2;
        lvSystemPush.setVisibility(View.GONE);
        lvPrivatePush.setVisibility(View.VISIBLE);
        linearNoData.setVisibility(View.GONE);
        lvPrivatePush.setAdapter(mPrivatePushAdapter);
        lvPrivatePush.setOnItemClickListener(onPrivateItemClickListener);
        lvPrivatePush.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
        lvPrivatePush.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        }) {
        });
        lvPrivatePush.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                priDataPage = 1;
                mQueryPrivatePushList.doQuery();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (hasPrivateNext) {
                    mQueryPrivatePushList.queryMore();
                } else {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            lvPrivatePush.onRefreshComplete();
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        }
                    }, 500);
                }
            }
        });
        mQueryPrivatePushList.doQuery();
        mCheckMessageQry.doQuery();
    }

    class CheckMessageQry implements Qry {

        private android.app.Activity act;

        public CheckMessageQry(Activity act) {
            this.act = act;
        }

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<>();
            new YibanAsyTask(act, this).execute(new HttpQry(
                    "message_count", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (flagFirst) {
                flagFirst = false;
            }
            if (jsonObj != null) {
                systemNum = jsonObj.optInt("system");
                privateNum = jsonObj.optInt("private");
                SharedPreferences.Editor editor = shareMsgCount.edit();
                editor.putInt("systemNum", systemNum);
                editor.putInt("privateNum", privateNum);
                editor.commit();
                showMsgNum();
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            flagFirst = false;
        }
    }

    /**
     * 删除系统消息
     */
    final class DeleteSystemPush implements Qry {
        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<>();
            new YibanAsyTask(getActivity(), this).execute(new HttpQry(
                    "message_systemClean", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (msgDialog != null && msgDialog.isShowing()) {
                msgDialog.dismiss();
            }
            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            showToast(mContext.getResources().getString(
                    R.string.page_msg_message_delete_success));
            isSysDel = false;
            mSystemList.clear();
            mSystemAdapter.notifyDataSetChanged();
            linearNoData.setVisibility(View.VISIBLE);
            lvSystemPush.setVisibility(View.GONE);
            tvSystemNumSin.setVisibility(View.GONE);
            tvSystemNumDou.setVisibility(View.GONE);
        }

        @Override
        public void showError(int errCode, String msg) {
            isSysDel = false;
            showToast(mContext.getResources().getString(
                    R.string.push_delete_failed));
        }
    }

    /**
     * 通知服务器执行已读操作
     */
    final class NotifySystemRead implements Qry {
        private int readId;

        public NotifySystemRead(int id) {
            this.readId = id;
        }

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<>();
            params.put("id", readId);

            new YibanAsyTask(getActivity(), this).execute(new HttpQry(
                    "message_systemRead", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null && jsonObj.optJSONObject("data") != null) {
                JSONObject msgObject = jsonObj.optJSONObject("data").optJSONObject("all_msg_info");
                if (msgObject != null) {
                    systemNum = msgObject.optInt("system");
                    privateNum = msgObject.optInt("private");
                    Log.d(TAG, systemNum + "-------" + privateNum);
                    showMsgNum();
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            showToast(msg);
        }
    }

    final class QuerySystemPushList implements PagingQry {

        @Override
        public void doQuery() {
            mSysCurrentMode = MODE_REFRESH;
            Map<String, Object> params = new HashMap<>();
            params.put("page", sysDataPage);
            params.put("limit", PAGE_SIZE);

            new YibanAsyTask(getActivity(), this).execute(new HttpQry(
                    "message_system", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            lvSystemPush.onRefreshComplete();
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                hasSystemNext = jsonObj.optBoolean("haveNext");
                JSONArray jsonArray = jsonObj.optJSONArray("messages");
                List<SystemPush> list = SystemPush.getSystemPushListFromJsonObj(jsonArray);
                switch (mSysCurrentMode) {
                    case MODE_REFRESH:
                        if (list != null) {
                            if (list.size() == 0) {
                                linearNoData.setVisibility(View.VISIBLE);
                                lvPrivatePush.setVisibility(View.GONE);
                                lvSystemPush.setVisibility(View.GONE);
                            } else {
                                mSystemList = list;
                                linearNoData.setVisibility(View.GONE);
                                lvSystemPush.setVisibility(View.VISIBLE);
                                lvSystemPush.setAdapter(mSystemAdapter);
                                lvSystemPush.getRefreshableView().setSelection(0);
                            }
                        } else {
                            linearNoData.setVisibility(View.GONE);
                            lvSystemPush.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MODE_MORE:
                        if (list != null && list.size() != 0) {
                            lastPosSys = mSystemList.size();
                            mSystemList.addAll(mSystemList.size(), list);
                            mSystemAdapter.notifyDataSetChanged();
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    lvSystemPush.getRefreshableView().setSelection(lastPosSys);
                                }
                            }, 500);
                        }
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            if (mSysCurrentMode == MODE_MORE) {
                sysDataPage--;
            }
            showToast(msg);
        }

        @Override
        public void queryMore() {
            lastPosSys = 0;
            mSysCurrentMode = MODE_MORE;
            Map<String, Object> params = new HashMap<>();
            params.put("page", ++sysDataPage);
            params.put("limit", PAGE_SIZE);
            new YibanAsyTask(getActivity(), this).execute(new HttpQry(
                    "message_system", params));
        }
    }

    final class QueryPrivatePushList implements PagingQry {

        @Override
        public void doQuery() {
            mPriCurrentMode = MODE_REFRESH;
            Map<String, Object> params = new HashMap<>();
            params.put("page", priDataPage);
            params.put("limit", PAGE_SIZE);

            new YibanAsyTask(getActivity(), this).execute(new HttpQry(
                    "message_notification", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            lvPrivatePush.onRefreshComplete();
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                hasPrivateNext = jsonObj.optBoolean("haveNext");
                JSONArray jsonArray = jsonObj.optJSONArray("messages");
                List<PrivatePush> list = PrivatePush.getPrivatePushListFromJsonObj(jsonArray);
                switch (mPriCurrentMode) {
                    case MODE_REFRESH:
                        if (list != null) {
                            if (list.size() == 0) {
                                linearNoData.setVisibility(View.VISIBLE);
                                lvPrivatePush.setVisibility(View.GONE);
                                lvSystemPush.setVisibility(View.GONE);
                            } else {
                                mPrivatePushs = list;
                                linearNoData.setVisibility(View.GONE);
                                lvPrivatePush.setVisibility(View.VISIBLE);
                                lvPrivatePush.setAdapter(mPrivatePushAdapter);
                                lvPrivatePush.getRefreshableView().setSelection(0);
                            }
                        } else {
                            linearNoData.setVisibility(View.GONE);
                            lvPrivatePush.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MODE_MORE:
                        if (list != null && list.size() != 0) {
                            lastPosPri = mPrivatePushs.size();
                            mPrivatePushs.addAll(mPrivatePushs.size(), list);
                            mPrivatePushAdapter.notifyDataSetChanged();
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    lvPrivatePush.getRefreshableView().setSelection(lastPosPri);
                                }
                            }, 500);
                        }

                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            if (mPriCurrentMode == MODE_MORE) {
                priDataPage--;
            }
            showToast(msg);
        }

        @Override
        public void queryMore() {
            lastPosPri = 0;
            mPriCurrentMode = MODE_MORE;
            Map<String, Object> params = new HashMap<>();
            params.put("page", ++priDataPage);
            params.put("limit", PAGE_SIZE);
            new YibanAsyTask(getActivity(), this).execute(new HttpQry(
                    "message_notification", params));
        }
    }

    /**
     * 系统通知List适配器
     */
    private class SystemPushAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (mSystemList == null) ? 0 : mSystemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_system_push, null);
                mHolder = new ViewHolder();
                mHolder.tvTitle = (TextView) convertView
                        .findViewById(R.id.tvTitle);
                mHolder.tvTime = (TextView) convertView
                        .findViewById(R.id.tvTime);
                mHolder.imgMsgMark = (ImageView) convertView
                        .findViewById(R.id.imgMsgMark);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.tvTitle.setText(mSystemList.get(position).getContent());
            mHolder.tvTime.setText(mSystemList.get(position).getTime());
            if (!mSystemList.get(position).isRead()) {
                mHolder.imgMsgMark.setVisibility(View.VISIBLE);
            } else {
                mHolder.imgMsgMark.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView tvTitle, tvTime;
            ImageView imgMsgMark;
        }
    }

    private class PrivatePushAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mPrivatePushs == null ? 0 : mPrivatePushs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_private_push, null);
                mHolder = new ViewHolder();
                mHolder.tvContent = (TextView) convertView
                        .findViewById(R.id.tvContent);
                mHolder.tvTime = (TextView) convertView
                        .findViewById(R.id.tvTime);
                mHolder.imgIcon = (ImageView) convertView
                        .findViewById(R.id.imgIcon);
                mHolder.tvAuthor = (TextView) convertView
                        .findViewById(R.id.tvAuthor);
                mHolder.tvMsgCount = (TextView) convertView
                        .findViewById(R.id.tvMsgNum);
                mHolder.imgMsgMark = (ImageView) convertView
                        .findViewById(R.id.imgMsgMark);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.tvContent.setText(mPrivatePushs.get(position).getContent());
            mHolder.tvTime.setText(mPrivatePushs.get(position).getTime());
            mHolder.tvAuthor.setText(mPrivatePushs.get(position).getName());
            mHolder.tvMsgCount.setText(""
                    + mPrivatePushs.get(position).getMsgNum());
            if (mPrivatePushs.get(position).isFlagSend()) {
                mHolder.imgIcon.setImageResource(R.drawable.icon_in);
            } else {
                mHolder.imgIcon.setImageResource(R.drawable.icon_out);
            }
            if (!mPrivatePushs.get(position).isRead()) {
                mHolder.imgMsgMark.setVisibility(View.VISIBLE);
            } else {
                mHolder.imgMsgMark.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView tvContent, tvTime, tvAuthor, tvMsgCount;
            ImageView imgIcon, imgMsgMark;
        }
    }

    final AdapterView.OnItemClickListener onSystemItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index,
                                long id) {
            /*
             * 通知服务器该系统消息已读.
             */
            final NotifySystemRead mSystemRead = new NotifySystemRead(mSystemList.get(index - lvSystemPush.getRefreshableView().getHeaderViewsCount()).getSid());
            mSystemRead.doQuery();
            Intent intent = new Intent(MyPushActivity.this,
                    SystemDetailActivity.class);
            intent.putExtra("message", (Serializable) mSystemList.get(index - lvSystemPush.getRefreshableView().getHeaderViewsCount()));
            intent.putExtra("type", "1");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

    };

    final AdapterView.OnItemClickListener onPrivateItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index,
                                long id) {
            Intent intent = new Intent(MyPushActivity.this,
                    ChatListActivity.class);
            intent.putExtra("privateid", mPrivatePushs.get(index - lvPrivatePush.getRefreshableView().getHeaderViewsCount())
                    .getPid());
            intent.putExtra("name", mPrivatePushs.get(index - lvPrivatePush.getRefreshableView().getHeaderViewsCount()).getName());
            intent.putExtra("icon", mPrivatePushs.get(index - lvPrivatePush.getRefreshableView().getHeaderViewsCount()).getIconUrl());
            intent.putExtra("transfer", flagTransfer);
            startActivity(intent);
        }
    };

}
