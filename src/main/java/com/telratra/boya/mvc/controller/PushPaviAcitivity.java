/*
 * Reads the pushed pavilion list and a reference position from the intent, then shows them through
 * PavilionAdapter with distances measured from that position. The adapter is built in initView
 * from the list read earlier, and it is given the position in setViewStatus and then redrawn.
 * Tapping a row opens PavilionDetailActivity with that pavilion, its row index and the push flag.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.PavilionAdapter;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.io.Serializable;
import java.util.List;

/**
 * 附近场馆推送列表
 * Opened from PaviService's "you are near" notification (extras pavis, longitude, latitude) and
 * from StartActivity (pavis only). Distances are measured from the position the service had when
 * it pushed. A row opens the pavilion detail with flagpush true.
 */
public class PushPaviAcitivity extends BaseActivity {

	private CustomTitleBar mTitleBar;
	private ListView mListView;

	private List<Pavilion> mPavilionList;
	private PavilionAdapter mAdapter;
	private double longitude;
	private double latitude;

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		// The list object is shared with the adapter, so row clicks index the same list the
		// adapter draws.
		mPavilionList = (List<Pavilion>) intent.getSerializableExtra(Util.PAVIS_LIST);
		// StartActivity sends no position: the app's last known one is used then.
		longitude = intent.getDoubleExtra(Util.PAVIS_LONTITUDE, YibanApp.getInstance().getLongitude());
		// The same fallback for latitude: the app's last known latitude when no extra was sent.
		latitude = intent.getDoubleExtra(Util.PAVIS_LATITUDE, YibanApp.getInstance().getLatitude());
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
	public void initView() {
		setContentView(R.layout.activity_push_pavi);
		SystemBarTintManager manager = new SystemBarTintManager(this);
		Util.systemBarTint(manager, R.color.navi_green);

		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this);
		mTitleBar.setCenterTitle(getResources().getString(R.string.push_pavi_title));

		mListView = (ListView) findViewById(R.id.lvTopTen);

		// This relies on initIntentParam having run first; BaseActivity calls it before initView.
		mAdapter = new PavilionAdapter(getActivity(), mPavilionList);
		mAdapter.setFlagTop(false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), PavilionDetailActivity.class);
				// The row index goes along so the detail page can report the row back, for example
				// in an Action event after a sign-in.
				intent.putExtra("pavilion", (Serializable) mPavilionList.get(position));
				intent.putExtra("index", position);
				intent.putExtra("flagpush", true);
				startActivity(intent);
			}
		});
	}

	@Override
	public void setViewStatus() {
		// Latitude comes first here. The position is set after the adapter is attached, so
		// notifyDataSetChanged is needed to redraw the rows with distances.
		mAdapter.setLocation(latitude, longitude);
		mAdapter.notifyDataSetChanged();
	}
}
