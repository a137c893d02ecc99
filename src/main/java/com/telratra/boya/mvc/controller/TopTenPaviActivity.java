/*
 * Lists the top pavilions near the user and opens the detail page for a tapped row. Loading takes
 * two steps. First, setViewStatus shows a loading dialog and asks the app for a location with type
 * 2. Then the ActionLocation event delivered through EventBus starts the place_top10 request,
 * whose result replaces the list and feeds the adapter with the current coordinates. The EventBus
 * registration taken in initView is released in onDestroy.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.PavilionAdapter;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Pavilion;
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

/**
 * 热门亭
 * */
public class TopTenPaviActivity extends BaseActivity{
    
    private CustomTitleBar mTitleBar;
    
    private ListView mListView;
    
    private List<Pavilion> mPavilionList;
    private PavilionAdapter mAdapter;
    
    private Dialog msgDialog;
    
    private Context mContext;
    
    
    @Override
    public void initIntentParam(Intent intent) {
        super.initIntentParam(intent);
        
    }
    
    @Override
    public void onPageResume() {
        super.onPageResume();
        MobclickAgent.onPageStart(TAG);  //统计页面
        MobclickAgent.onResume(getActivity());
    }
    
    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd(TAG); //保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(getActivity());
    }
    
    @Override
    public void initView() {
        // Paired with unregister in onDestroy. Without it, onEventMainThread would never be
        // called.
        EventBus.getDefault().register(this);
        // An empty list lets the adapter and the click handler work before any data arrives.
        if (mPavilionList == null) {
            mPavilionList = new ArrayList<Pavilion>();
        }
        
        super.initView();
        setContentView(R.layout.top_ten_pavilion);
        
        /**
         * 设置系统颜色
         * */
        SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
        Util.systemBarTint(systemBarTintManager,R.color.navi_green);
        
        mContext = this;
        
        mTitleBar = (CustomTitleBar)findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setActivity(this);
        mTitleBar.setCenterTitle(getResources().getString(R.string.page_pavilion_title));
        
        mListView = (ListView)findViewById(R.id.lvTopTen);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent intent = new Intent(getActivity(), PavilionDetailActivity.class);
                // Reads from mPavilionList, which showResult replaces. The adapter is given the
                // same list, so a row position maps to the right pavilion. The extras are the
                // pavilion, its index and flagpush set to false.
                intent.putExtra("pavilion", (Serializable)mPavilionList.get(position));
                intent.putExtra("index", position);
                intent.putExtra("flagpush", false);
                startActivity(intent);
                
            }
        });
        
        mAdapter = new PavilionAdapter(mContext, mPavilionList);
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    public void setViewStatus() {
        super.setViewStatus();
        
        msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
        msgDialog.show();
        
        // The argument 2 tags this request, and onEventMainThread acts only on ActionLocation
        // events with type 2.
        YibanApp.getInstance().getLocation(2);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * 获取经纬度后查询热门亭
     * */
    public void onEventMainThread(ActionLocation action) {
        Log.d("EventFragment","ActionLocation");
        if(action.getType()==2){
            QueryPavilionTop queryPavilionTop = new QueryPavilionTop();
            queryPavilionTop.doQuery();
        }
    }
    
    final class QueryPavilionTop implements Qry{
        public QueryPavilionTop() {
        }
        
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            // The map is empty, so the request sends no coordinates. Location is applied only on
            // the client, through setLocation.
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("place_top10", params));

        }
        @Override
        public boolean showSuggestMsg(Jresp result) {
            // The loading dialog opened in setViewStatus is closed here.
            if (msgDialog != null && msgDialog.isShowing()) {
                msgDialog.dismiss();
            }
            return false;
        }
        @Override
        public void showResult(JSONObject jsonObj) {
            // A null body shows a no-data toast and leaves the previous list in place.
            if (jsonObj == null) {
                Toast.makeText(mContext, "暂无数据", Toast.LENGTH_SHORT).show();
            }else {
                JSONArray jsonArray = jsonObj.optJSONArray("placeList");
                // The field is replaced rather than filled, so the adapter must receive the same
                // list through setData to keep click positions in step.
                mPavilionList = Pavilion.getPavilionListFromJsonObj(jsonArray);
                mAdapter.setFlagTop(true);
                mAdapter.setData(mPavilionList);
                // Passes the latitude and longitude currently held by YibanApp.
                mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            // Shows the error message text as a short toast.
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
