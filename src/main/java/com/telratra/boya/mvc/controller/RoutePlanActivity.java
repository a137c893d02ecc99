/*
 * Reads the route kind and the two end points from the intent, creates a Baidu RoutePlanSearch and
 * starts one search of that kind behind a loading dialog. The SDK calls back into one of three
 * result methods, and each passes its result to showRoute. showRoute dismisses the dialog and
 * either reports that no route was found or joins the way points of each step into one green line
 * with the length above it. The MapView's lifecycle follows the page hooks, and the search is
 * destroyed with the screen.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线规划
 * Opened from a pavilion's route row when no map app is installed. Extras: searchType
 * (Util.DRIVE_TYPE 0, TRANSIT_TYPE 1, WALK_TYPE 2), startlo/startla (the user) and endlo/endla
 * (the pavilion). The route of that kind is searched with the Baidu map SDK and drawn on the
 * map, with its length above it.
 */
public class RoutePlanActivity extends BaseActivity implements OnGetRoutePlanResultListener {

	private int searchType;
	private double startlo, startla, endlo, endla;

	private CustomTitleBar mTitleBar;
	private TextView tvDesc;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private RoutePlanSearch mSearch;
	private Dialog mDialog;

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		// With no searchType extra the route is a driving one.
		searchType = intent.getIntExtra("searchType", Util.DRIVE_TYPE);
		// A missing coordinate becomes 0.
		startlo = intent.getDoubleExtra("startlo", 0);
		startla = intent.getDoubleExtra("startla", 0);
		endlo = intent.getDoubleExtra("endlo", 0);
		endla = intent.getDoubleExtra("endla", 0);
	}

	@Override
	public void onPageResume() {
		super.onPageResume();
		// The Baidu MapView must be told about resume, pause and destroy, or the map does not
		// render or release properly.
		mMapView.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		mMapView.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		// mSearch is created in setViewStatus, which runs during onCreate, so it exists by the
		// time this hook runs.
		mSearch.destroy();
		mMapView.onDestroy();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_routeplan);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this);
		mTitleBar.setCenterTitle(getResources().getString(R.string.road_search));
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		// 地图
		LinearLayout linearContent = (LinearLayout) findViewById(R.id.linearContent);
		// The map is inflated from its own layout and added into linearContent.
		mMapView = (MapView) getLayoutInflater().inflate(R.layout.item_mapview, linearContent, false);
		linearContent.addView(mMapView);
		mBaiduMap = mMapView.getMap();
	}

	@Override
	public void setViewStatus() {
		// The listener is set before any search starts, so no result can arrive without a
		// receiver.
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		// LatLng takes latitude first, so the fields are passed in the order la, lo.
		PlanNode stNode = PlanNode.withLocation(new LatLng(startla, startlo));
		PlanNode enNode = PlanNode.withLocation(new LatLng(endla, endlo));

		// The mode name is shown while searching; showRoute replaces it with either the length or
		// a not-found message.
		tvDesc.setText(getModeName());
		mDialog = Util.createLoadingDialog(this, getResources().getString(R.string.msg_loading));
		mDialog.show();
		// Any other value, including DRIVE_TYPE, falls to driving, the same default getModeName
		// uses.
		switch (searchType) {
		case Util.TRANSIT_TYPE:
			mSearch.transitSearch(new TransitRoutePlanOption().from(stNode).to(enNode));
			break;
		case Util.WALK_TYPE:
			mSearch.walkingSearch(new WalkingRoutePlanOption().from(stNode).to(enNode));
			break;
		default:
			mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(enNode));
			break;
		}
	}

	private String getModeName() {
		switch (searchType) {
		case Util.TRANSIT_TYPE:
			return "公交";
		case Util.WALK_TYPE:
			return "步行";
		default:
			return "驾车";
		}
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		// All three result kinds go to showRoute with their route lines.
		showRoute(result, result.getRouteLines());
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
		showRoute(result, result.getRouteLines());
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		showRoute(result, result.getRouteLines());
	}

	/** Draws the first route line found and shows its length, e.g. "驾车 约3.2公里". */
	private void showRoute(SearchResult result, List<RouteLine> lines) {
		// The dialog is dismissed whether or not a route was found.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Any error code ends here, with the dialog gone and no line drawn.
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			tvDesc.setText("未找到" + getModeName() + "路线");
			return;
		}
		// Only the first route the SDK offers is drawn.
		RouteLine line = lines.get(0);
		List<LatLng> points = new ArrayList<LatLng>();
		// Joins the way points of each step in order into one list, drawn as one polyline.
		for (RouteStep step : line.getAllStep()) {
			points.addAll(step.getWayPoints());
		}
		// Removes any earlier overlay before the new line is added.
		mBaiduMap.clear();
		mBaiduMap.addOverlay(new PolylineOptions().points(points).width(8)
				.color(getResources().getColor(R.color.navi_green)));
		// The distance is in metres: 12840 becomes 12.84 km and is written with one decimal as
		// 12.8. String.format uses the device's default locale, which sets the decimal mark.
		tvDesc.setText(getModeName() + " 约" + String.format("%.1f", line.getDistance() / 1000.0) + "公里");
	}
}
