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
import com.telratra.boya.adapter.PavilionAdapter;
import com.telratra.boya.adapter.RegionalAdapter;
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.controller.PavilionDetailActivity;
import com.telratra.boya.mvc.model.Action;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Category;
import com.telratra.boya.mvc.model.Pavilion;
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

public class PavilionFragment extends BaseFragment {
    private View mView;
    private CustomTitleBar mTitleBar; //标题区栏
    private PullToRefreshListView mListView;
    private List<Pavilion> mPavilionList;
    private List<Regional> mRegionalList;
    private List<Category> mCategoryList;
    private ListView mRegionalListView;
    private ListView mCategoryListView;
    private TextView tvNoData;
    private TextView mCategorySpinner;
    private TextView mRegionalSpinner;
    private LinearLayout linearCategory;
    private LinearLayout linearRegional;
    private LinearLayout linearNoData;
    private ImageView imgPaviShade;

    private Dialog mDialog;
    private PavilionAdapter mAdapter;
    private RegionalAdapter mRegionalAdapter;
    private CategoryAdapter mCategoryAdapter;
    private boolean flagSpinnerError = false;
    private int mCurrentMode = MODE_REFRESH;
    private int mCurrentIndex;
    private boolean haveNext;
    private static final int PAGE_SIZE = 10;

    private QueryPavilionList mPavilionListQuery;
    private QueryPavilionSpinner mPavilionSpinnerQuery;

    private String mCurrentCategory = "";
    private String mCurrentRegional = "0";
    private String mCategory = "";
    private String mRegional = "";
    private String searchWord;
    private int flagShowPavi;
    private ImageView imgLeftUp, imgRightUp;

    //判断优惠券是否有新的
    private boolean flagCrad;
    //系统消息数
    private int systemNum;
    //私信数
    private int privateNum;

    public int getFlagShowPavi() {
        return flagShowPavi;
    }

    public void setFlagShowPavi(int flagShowPavi) {
        this.flagShowPavi = flagShowPavi;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    private static Handler mHandler = new Handler() {
    };


    private static PavilionFragment _instance;

    public static PavilionFragment getInstance() {
        if (_instance == null) {
            _instance = new PavilionFragment();
        }
        return _instance;
    }

    private static final int MODE_REFRESH = 0;
    private static final int MODE_MORE = 1;

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PavilionFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PavilionFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        Log.d("PavilionFragment", "initView");
        if (mPavilionList == null) mPavilionList = new ArrayList<Pavilion>();
        if (mCategoryList == null) mCategoryList = new ArrayList<Category>();
        if (mRegionalList == null) mRegionalList = new ArrayList<Regional>();

        mView = inflater.inflate(R.layout.fragment_pavilion, container, false);
        mPavilionListQuery = new QueryPavilionList();
        mTitleBar = (CustomTitleBar) mView.findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(R.string.page_pavilion_title);

        linearCategory = (LinearLayout) mView.findViewById(R.id.linearCategory);
        linearRegional = (LinearLayout) mView.findViewById(R.id.linearRegional);
        mCategorySpinner = (TextView) mView.findViewById(R.id.tv_category);
        mRegionalSpinner = (TextView) mView.findViewById(R.id.tv_regional);
        mCategoryListView = (ListView) mView.findViewById(R.id.category_spinner);
        mRegionalListView = (ListView) mView.findViewById(R.id.regional_spinner);
        mListView = (PullToRefreshListView) mView.findViewById(R.id.pavilion_pull_to_refresh_listview);

        imgLeftUp = (ImageView)mView.findViewById(R.id.imgLeftUp);
        imgRightUp = (ImageView)mView.findViewById(R.id.imgRightUp);

        imgPaviShade = (ImageView)mView.findViewById(R.id.imgPaviShade);
        imgPaviShade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imgPaviShade.getVisibility()==View.VISIBLE){
                    imgPaviShade.setVisibility(View.GONE);
                    mCategoryListView.setVisibility(View.GONE);
                    imgLeftUp.setVisibility(View.GONE);
                    imgRightUp.setVisibility(View.GONE);
                    mRegionalListView.setVisibility(View.GONE);
                }
            }
        });

        linearNoData = (LinearLayout) mView.findViewById(R.id.linearNoData);
        tvNoData = (TextView) mView.findViewById(R.id.tvNoData);

        mAdapter = new PavilionAdapter(mContext, mPavilionList);
        mAdapter.setFlagTop(false);
        mCategoryAdapter = new CategoryAdapter(getActivity(), mCategoryList);
        mRegionalAdapter = new RegionalAdapter(getActivity(), mRegionalList);
        mPavilionSpinnerQuery = new QueryPavilionSpinner();
        mListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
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
                YibanApp.getInstance().getLocation(3);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (haveNext) {
                    YibanApp.getInstance().getLocation(14);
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
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(onListItemClickListener);
        mCategoryListView.setAdapter(mCategoryAdapter);
        mRegionalListView.setAdapter(mRegionalAdapter);
        mCategoryListView.setOnItemClickListener(onSpinnerItemClickListener);
        mRegionalListView.setOnItemClickListener(onSpinnerItemClickListener);

        linearCategory.setOnClickListener(onClickListener);
        linearRegional.setOnClickListener(onClickListener);
        imgLeftUp.setVisibility(View.GONE);
        imgRightUp.setVisibility(View.GONE);
        return mView;
    }

    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.linearCategory:
                    if (mCategoryListView.getVisibility() == View.GONE) {
                        mCategoryListView.setVisibility(View.VISIBLE);
                        imgLeftUp.setVisibility(View.VISIBLE);
                        imgRightUp.setVisibility(View.GONE);
                    } else {
                        mCategoryListView.setVisibility(View.GONE);
                        imgLeftUp.setVisibility(View.GONE);
                        imgRightUp.setVisibility(View.GONE);
                    }
                    mRegionalListView.setVisibility(View.GONE);
                    break;
                case R.id.linearRegional:
                    if (mRegionalListView.getVisibility() == View.GONE) {
                        mRegionalListView.setVisibility(View.VISIBLE);
                        imgLeftUp.setVisibility(View.GONE);
                        imgRightUp.setVisibility(View.VISIBLE);
                    } else {
                        mRegionalListView.setVisibility(View.GONE);
                        imgLeftUp.setVisibility(View.GONE);
                        imgRightUp.setVisibility(View.GONE);
                    }
                    mCategoryListView.setVisibility(View.GONE);
                    break;
            }
            if (mRegionalListView.getVisibility()==View.VISIBLE
                    || mCategoryListView.getVisibility()==View.VISIBLE){
                imgPaviShade.setVisibility(View.VISIBLE);
            }
            if (mRegionalListView.getVisibility()==View.GONE
                    && mCategoryListView.getVisibility()==View.GONE){
                imgPaviShade.setVisibility(View.GONE);
            }
        }
    };

    //分类和区域
    final AdapterView.OnItemClickListener onSpinnerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.category_spinner:
                    if (!flagSpinnerError) {
                        mCategory = ((Category) mCategoryAdapter.getItem(position)).getName();
                        mCategorySpinner.setText(mCategory);
                    }
                    mCurrentCategory = ((Category) mCategoryAdapter.getItem(position)).getId() == -1 ? null : String.valueOf(((Category) mCategoryAdapter.getItem(position)).getId());
                    break;
                case R.id.regional_spinner:
                    if (!flagSpinnerError) {
                        mRegional = ((Regional) mRegionalAdapter.getItem(position)).getName();
                        mRegionalSpinner.setText(mRegional);
                    }
                    mCurrentRegional = ((Regional) mRegionalAdapter.getItem(position)).getId() == -1 ? null : String.valueOf(((Regional) mRegionalAdapter.getItem(position)).getId());
                    break;
            }
            if (flagShowPavi==2){
                searchWord = "";
                flagShowPavi = 3;
            }
            imgLeftUp.setVisibility(View.GONE);
            imgRightUp.setVisibility(View.GONE);
            mCategoryListView.setVisibility(View.GONE);
            mRegionalListView.setVisibility(View.GONE);
            imgPaviShade.setVisibility(View.GONE);
            mDialog = Util.createLoadingDialog(getActivity(), "加载中...");
            mDialog.show();
            mPavilionSpinnerQuery.doQuery();
            YibanApp.getInstance().getLocation(3);
        }
    };

    final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), PavilionDetailActivity.class);
            intent.putExtra("pavilion", (Serializable) mPavilionList.get(position - ((ListView) mListView.getRefreshableView()).getHeaderViewsCount()));
            intent.putExtra("index", position - ((ListView) mListView.getRefreshableView()).getHeaderViewsCount());
            intent.putExtra("flagpush", false);
            startActivity(intent);
        }

    };

    @Override
    public void initData() {
        Log.d("PavilionFragment", "initData");
        if (flagShowPavi == 3) {
            if (YibanApp.getInstance().getFlagPavi() == flagShowPavi){
                if(YibanApp.getInstance().isFlagRefreshPavi()){
                    YibanApp.getInstance().setFlagRefreshPavi(false);
                    mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
                    mDialog.show();
                    mCurrentCategory = null;
                    mCategory = getResources().getString(R.string.common_category);
                    mCurrentRegional = "0";
                    mRegional = getResources().getString(R.string.near_me);
                    mCategorySpinner.setText(mCategory);
                    mRegionalSpinner.setText(mRegional);
                    mPavilionSpinnerQuery.doQuery();
                    YibanApp.getInstance().getLocation(3);
                }else {
                    mCategorySpinner.setText(mCategory);
                    mRegionalSpinner.setText(mRegional);
                    mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
                    if (mPavilionList.size() == 0) {
                        linearNoData.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                        tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
                    }
                }
            }else{
                mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
                mDialog.show();
                mCurrentCategory = null;
                mCategory = getResources().getString(R.string.common_category);
                mCurrentRegional = "0";
                mRegional = getResources().getString(R.string.near_me);
                mCategorySpinner.setText(mCategory);
                mRegionalSpinner.setText(mRegional);
                mPavilionSpinnerQuery.doQuery();
                YibanApp.getInstance().getLocation(3);
            }
        } else if (flagShowPavi == 2) {
            mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
            mDialog.show();
            mCurrentCategory = null;
            mCategory = getResources().getString(R.string.common_category);
            mCategorySpinner.setText(mCategory);
            mCurrentRegional = null;
            mRegional = getResources().getString(R.string.common_regional);
            mRegionalSpinner.setText(mRegional);
            mPavilionSpinnerQuery.doQuery();
            mPavilionListQuery.doQuery();

        }else if(flagShowPavi == 1){
            if (YibanApp.getInstance().getFlagPavi() == flagShowPavi){
                if(YibanApp.getInstance().isFlagRefreshPavi()){
                    YibanApp.getInstance().setFlagRefreshPavi(false);
                    mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
                    mDialog.show();
                    mCategory = getResources().getString(R.string.common_coupon);
                    mCurrentCategory = "-2";
                    mCategorySpinner.setText(mCategory);
                    mCurrentRegional = null;
                    mRegional = getResources().getString(R.string.common_regional);
                    mRegionalSpinner.setText(mRegional);
                    mPavilionSpinnerQuery.doQuery();
                    YibanApp.getInstance().getLocation(3);
                }else {
                    mCategory = getResources().getString(R.string.common_coupon);
                    mCurrentCategory = "-2";
                    mCategorySpinner.setText(mCategory);
                    mCurrentRegional = null;
                    mRegional = getResources().getString(R.string.common_regional);
                    mRegionalSpinner.setText(mRegional);
                    mPavilionSpinnerQuery.doQuery();
                    if (mPavilionList.size() == 0) {
                        linearNoData.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                        tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
                    }
                }
            }else {
                mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
                mDialog.show();
                mCategory = getResources().getString(R.string.common_coupon);
                mCurrentCategory = "-2";
                mCategorySpinner.setText(mCategory);
                mCurrentRegional = null;
                mRegional = getResources().getString(R.string.common_regional);
                mRegionalSpinner.setText(mRegional);
                mPavilionSpinnerQuery.doQuery();
                YibanApp.getInstance().getLocation(3);
            }

        }
    }

    private void showNoData() {
        if (mCurrentMode == MODE_REFRESH) {
            mPavilionList.clear();
            linearNoData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
        }
    }

    final class QueryPavilionList implements PagingQry {
        @Override
        public void doQuery() {
            mCurrentMode = MODE_REFRESH;
            // a refresh starts again from the first page
            mCurrentIndex = 0;
            Map<String, Object> params = new HashMap<>();
            params.put("type", mCurrentCategory);
            params.put("area", mCurrentRegional);
            params.put("last", 0);
            params.put("size", PAGE_SIZE);
            if (flagShowPavi == 2) {
                params.put("keywords", searchWord);
            }

            if (mCurrentCategory != null && (mCurrentCategory.equals("-2")||mCurrentCategory.equals("-3"))) {
                if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
                    params.put("distance", "5");
                } else {
                    params.put("distance", "50000");
                }
                params.put("longitude", YibanApp.getInstance().getLongitude());
                params.put("latitude", YibanApp.getInstance().getLatitude());
            } else {
                if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
                    params.put("distance", "5");
                    params.put("longitude", YibanApp.getInstance().getLongitude());
                    params.put("latitude", YibanApp.getInstance().getLatitude());
                }
            }

            new YibanAsyTask(getActivity(), this).execute(new HttpQry("place_placeList", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            mListView.onRefreshComplete();
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj == null) {
                showNoData();
            } else {
                if (mCurrentMode == MODE_REFRESH) {
                    YibanApp.getInstance().setFlagPavi(flagShowPavi);
                }
                haveNext = jsonObj.optInt("haveNext") != 0 ? true : false;
                JSONArray jsonArray = jsonObj.optJSONArray("placeList");
                List<Pavilion> list = Pavilion.getPavilionListFromJsonObj(jsonArray);
                if (list == null || list.size() == 0) {
                    showNoData();
                } else {
                    if (mCurrentMode == MODE_REFRESH) {
                        linearNoData.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    mCurrentIndex += PAGE_SIZE;
                    switch (mCurrentMode) {
                        case MODE_REFRESH:
                            if (list != null) {
                                mPavilionList = list;
                                mAdapter.setData(mPavilionList);
                                mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
                                mAdapter.notifyDataSetChanged();
                                ((ListView) mListView.getRefreshableView()).setSelection(0);
                            }
                            break;
                        case MODE_MORE:
                            addData(list);
                            mAdapter.setData(mPavilionList);
                            mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            if (mCurrentMode==MODE_REFRESH) {
                YibanApp.getInstance().setFlagPavi(4);
                mListView.setVisibility(View.GONE);
                linearNoData.setVisibility(View.VISIBLE);
                tvNoData.setText(mContext.getResources().getString(R.string.net_error));
            }
            showToast(msg);
        }

        @Override
        public void queryMore() {
            mCurrentMode = MODE_MORE;
            Map<String, Object> params = new HashMap<>();
            params.put("type", mCurrentCategory);
            params.put("area", mCurrentRegional);
            params.put("last", mCurrentIndex);
            params.put("size", PAGE_SIZE);
            if (mCurrentCategory != null && (mCurrentCategory.equals("-2")||mCurrentCategory.equals("-3"))) {
                if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
                    params.put("distance", "5");
                } else {
                    params.put("distance", "50000");
                }
                params.put("longitude", YibanApp.getInstance().getLongitude());
                params.put("latitude", YibanApp.getInstance().getLatitude());
            } else {
                if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
                    params.put("distance", "5");
                    params.put("longitude", YibanApp.getInstance().getLongitude());
                    params.put("latitude", YibanApp.getInstance().getLatitude());
                }
            }
            if (flagShowPavi == 2) {
                params.put("keywords", searchWord);
            }
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("place_placeList", params));
        }
    }

    final class QueryPavilionSpinner implements Qry {
        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<>();
            params.put("type", mCurrentCategory);
            params.put("area", mCurrentRegional);
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("place_filterList", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            flagSpinnerError = false;
            if (jsonObj == null) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.spinner_nodata), Toast.LENGTH_SHORT).show();
            } else {
                mCategoryList = Category.getCategoryListFromJsonObj(jsonObj.optJSONArray("typeList"));
                mRegionalList = Regional.getRegionalListFromJsonObj(jsonObj.optJSONArray("areaList"));
                addAllCategoryItem(mCategoryList);
                addAllRegionalItem(mRegionalList);
                mCategoryAdapter.setData(mCategoryList);
                mRegionalAdapter.setData(mRegionalList);
                mCategoryAdapter.notifyDataSetChanged();
                mRegionalAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            flagSpinnerError = true;
            mCategoryList.clear();
            mRegionalList.clear();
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
            mCategoryAdapter.setData(mCategoryList);
            mRegionalAdapter.setData(mRegionalList);
            mCategoryAdapter.notifyDataSetChanged();
            mRegionalAdapter.notifyDataSetChanged();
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
            if (list != null) {
                Regional r = new Regional();
                r.setId(-1);
                r.setName(mContext.getResources().getString(R.string.common_regional));
                r.setCount(0);
                list.add(0, r);
                Regional regional = new Regional();
                regional.setId(0);
                regional.setName(mContext.getResources().getString(R.string.near_me));
                regional.setCount(0);
                list.add(1,regional);
            }
        }
    }

    private void addData(List<Pavilion> list) {
        if (mPavilionList == null) {
            mPavilionList = list;
        } else {
            mPavilionList.addAll(mPavilionList.size(), list);
        }
    }

    public void clear() {
        _instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        flagShowPavi = 0;
        searchWord = "";
    }

    public void onEventMainThread(ActionEvent action) {
        if (action.getType() == 107) {
            mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
            mDialog.show();
            mCurrentCategory = null;
            mCategory = getResources().getString(R.string.common_category);
            mCurrentRegional = "0";
            mRegional = getResources().getString(R.string.near_me);
            mCategorySpinner.setText(mCategory);
            mRegionalSpinner.setText(mRegional);
            mPavilionSpinnerQuery.doQuery();
            YibanApp.getInstance().getLocation(3);
            //查看优惠券标记和系统/私信消息是否有未读
            CheckMessageQry checkMessageQry = new CheckMessageQry();
            checkMessageQry.doQuery();
            CheckCouponQry checkCouponQry = new CheckCouponQry();
            checkCouponQry.doQuery();
        }
    }

    final class CheckCouponQry implements Qry{

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj!=null){
                flagCrad = jsonObj.optBoolean("mark");
                SharedPreferences.Editor spu = YibanApp.getInstance().getSharePush().edit();
                spu.putBoolean("mark",flagCrad);
                spu.commit();

                if (flagCrad==false && systemNum==0 && privateNum==0){
                    FragmentIndicatior.flagMoreMsg(2, false);
                }else{
                    FragmentIndicatior.flagMoreMsg(2, true);
                }
            }
        }

        @Override
        public void showError(int errCode, String msg) {

        }

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<>();
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("coupon_getMark", params));
        }
    }

    final class CheckMessageQry implements Qry{

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
           if (jsonObj!=null){
                systemNum = jsonObj.optInt("system");
                privateNum = jsonObj.optInt("private");
               SharedPreferences.Editor spu = YibanApp.getInstance().getSharePush().edit();
               spu.putInt("systemNum",systemNum);
               spu.putInt("privateNum",privateNum);
               spu.commit();
               if (systemNum==0 && privateNum==0 && flagCrad==false){
                   FragmentIndicatior.flagMoreMsg(2, false);
               }else{
                   FragmentIndicatior.flagMoreMsg(2, true);
               }
            }
        }

        @Override
        public void showError(int errCode, String msg) {

        }

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<>();
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("message_count", params));
        }
    }

    public void onEventMainThread(Action action) {
        Log.d("PavilionFragment", "Action");
        mPavilionList.get(action.getIndex()).setFlagSign(1);
        mAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(ActionLocation action) {
        if (action.getType() == 3) {
            mPavilionListQuery.doQuery();
        } else if (action.getType() == 14){
            mPavilionListQuery.queryMore();
        }
    }

}
