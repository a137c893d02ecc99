/*
 * Shows the user's coupons in two switchable lists, usable and expired, each filled page by page
 * from the server. setViewStatus wires the two tab images and opens the usable tab first. Each
 * tab's show method attaches its adapter and a scroll listener, then reloads page 1. Each query
 * object keeps a refresh-or-more mode and a page counter in the activity's fields, and its
 * showResult either replaces the list or appends to it. After usable coupons arrive, CheckCardQry
 * sends their mark ids to the server: all ids after a refresh, only the newly appended ones after
 * a load-more.
 */
package com.telratra.boya.mvc.controller;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.adapter.MyCouponExpileAdapter;
import com.telratra.boya.adapter.MyCouponUseAdapter;
import com.telratra.boya.interfaces.PagingQry;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Coupon;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 我的优惠券
public class MyCouponActivity extends BaseActivity {

	private static final int MODE_REFRESH = 0; // 刷新
	private static final int MODE_MORE = 1; // 更多
	private static final int PAGE_SIZE = 10; // 默认每页条目数

	/**
	 * Count of all usable coupons as reported by the server, overwritten on every response; paging
	 * stops once mUseable holds this many.
	 */
	private int totalUse; // 总数
	private int totalExpile; // 总数

	private Context mContext;
	/**
	 * Set by doQuery or queryMore before the request, then read in showResult and showError to
	 * decide between replacing and appending.
	 */
	private int mUseCurrentMode = MODE_REFRESH; // 当前状态
	private int mExpileCurrentMode = MODE_REFRESH; // 当前状态
	private QueryUseableList queryUseableList; // 可使用的优惠券
	private QueryExpileList queryExpileList; // 过期的优惠券

	private CheckCardQry mCardQry;

	private CustomTitleBar mTitleBar;

	private List<Coupon> mUseable;
	private List<Coupon> mExpile;
	private MyCouponUseAdapter mUseAdapter;
	private MyCouponExpileAdapter mExpileAdapter;

	private ListView lvMyUse; // 可以使用
	private ListView lvMyExpile; // 过期

	/**
	 * Index just past the last visible row (firstVisibleItem plus visibleItemCount); it equals the
	 * list size only when the last row is on screen.
	 */
	private int lastItemUse, lastItemExpile; // 记录最后一条出现的item位置

	/**
	 * List size taken just before a page is appended, so it indexes the first new item; used to
	 * restore the scroll position and, for usable coupons, as the start of the mark-id range.
	 */
	private int lastPosUse, lastPosExpile; // 最后一条显示数据的位置，用于加载更多时的定位

	/**
	 * Last requested page, starting at 1; doQuery resets it and queryMore pre-increments it.
	 */
	private int pageUse = 1;
	private int pageExpile = 1;

	private ImageView imgUse, imgExpile; // 切换信息

	private static Handler mHandler = new Handler() {
		
	};

	/**
	 * 统计：页面开始
	 */
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(getActivity());
	}

	/**
	 * 统计：页面结束
	 */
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
		setContentView(R.layout.activity_mycoupon);
		mContext = this;
		mCardQry = new CheckCardQry();

		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		mUseable = new ArrayList<Coupon>();
		mExpile = new ArrayList<Coupon>();

		// The adapters start on these empty lists; showResult later hands them the received lists
		// through setData.
		mUseAdapter = new MyCouponUseAdapter(mContext, mUseable);
		mExpileAdapter = new MyCouponExpileAdapter(mContext, mExpile);
		queryUseableList = new QueryUseableList();
		queryExpileList = new QueryExpileList();
		lvMyUse = (ListView) findViewById(R.id.lvMyUse);
		lvMyExpile = (ListView) findViewById(R.id.lvMyExpile);

		imgUse = (ImageView) findViewById(R.id.imgUse);
		imgExpile = (ImageView) findViewById(R.id.imgExpile);

	}

	
	@Override
	public void setViewStatus() {
		super.setViewStatus();
		initBar();

		imgUse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showMyUse();
			}
		});
		imgExpile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showMyExpile();
			}
		});
		// Opening the usable tab also fires its first page request.
		showMyUse();

	}

	/*************
	 * 显示点击跳转
	 *************/
	private void showMyUse() {
		// Only the other list is hidden here; lvMyUse is made visible in showResult, and only when
		// the refresh returns coupons.
		lvMyExpile.setVisibility(View.GONE);
		imgUse.setImageResource(R.drawable.card_use_focus);
		imgExpile.setImageResource(R.drawable.selector_couponexpile_bg);
		lvMyUse.setAdapter(mUseAdapter);
		lvMyUse.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(mContext, MyCouponDetailActivity.class);
				Bundle bundle = new Bundle();
				// The tapped coupon goes to the detail screen as a Serializable extra "coupon",
				// with its index as "pos".
				bundle.putSerializable("coupon", (Serializable) mUseable.get(position));
				intent.putExtras(bundle);
				intent.putExtra("pos", position);
				startActivity(intent);
			}
		});
		
		lvMyUse.setOnScrollListener(new AbsListView.OnScrollListener() {

			 @Override
			 public void onScrollStateChanged(AbsListView view, int scrollState) {
			 // Example: 10 rows loaded, rows 5 to 9 visible gives lastItemUse 10; if scrolling
			 // stops there and totalUse is 23, page 2 is requested, and once 23 are loaded no more
			 // requests are made.
			 if (lastItemUse == mUseable.size() && scrollState == SCROLL_STATE_IDLE) {
			 if(mUseable.size() < totalUse) {
				 queryUseableList.queryMore();
			 }
			 }
			 }

			 @Override
			 public void onScroll(AbsListView view, int firstVisibleItem,
			 int visibleItemCount, int totalItemCount) {
			 lastItemUse = firstVisibleItem + visibleItemCount;
			 }
		});
		
		// Every switch to this tab reloads from page 1, dropping any pages loaded before.
		queryUseableList.doQuery();
	}

	/**
	 * Mirrors showMyUse for expired coupons, but sets no item-click listener, so expired coupons
	 * open no detail screen.
	 */
	private void showMyExpile() {
		lvMyUse.setVisibility(View.GONE);
		imgExpile.setImageResource(R.drawable.card_expile_focus);
		imgUse.setImageResource(R.drawable.selector_couponuse_bg);
		lvMyExpile.setAdapter(mExpileAdapter);
		lvMyExpile.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, lastItemExpile + "---" + totalExpile);
				if (lastItemExpile == mExpile.size() && scrollState == SCROLL_STATE_IDLE) {
					if (mExpile.size() < totalExpile) {
						queryExpileList.queryMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItemExpile = firstVisibleItem + visibleItemCount;
			}
		});
		queryExpileList.doQuery();
	}

	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(
				R.string.title_more_coupon));
		mTitleBar.setActivity(this);
		mTitleBar.displayBackBtn(true);

	}

	/**
	 * 我的优惠券查询
	 * 
	 */
	final class QueryUseableList implements PagingQry {

		@Override
		public void doQuery() {

			// A refresh always requests page 1 again.
			mUseCurrentMode = MODE_REFRESH;
			pageUse = 1;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", pageUse);
			params.put("pagesize", PAGE_SIZE);

			// This object is handed to the task together with the coupon_usablelist request and
			// its page parameters.
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("coupon_usablelist",
							params) });
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				JSONArray jsonArray = jsonObj.optJSONArray("data");
				// Read with optInt, so a missing "total" gives 0 and blocks any further load-more.
				totalUse = jsonObj.optInt("total");
				List<Coupon> list = Coupon.getMyCouponsFromJsonArray(jsonArray);
				switch (mUseCurrentMode) {
				case MODE_REFRESH:
					mUseable = list;
					mUseAdapter.setData(mUseable);
					mUseAdapter.notifyDataSetChanged();
					lvMyUse.setSelection(0);
					if(list != null){
						if(list.size() == 0){
							lvMyUse.setVisibility(View.GONE);
						}else {
							// Mark ids are sent only for a non-empty refresh; CheckCardQry.doQuery
							// walks mUseable, which is now this very list.
							mCardQry.doQuery();
							lvMyUse.setVisibility(View.VISIBLE);
						}
					}else {
						lvMyUse.setVisibility(View.GONE);
					}
					// Slides the list from 62.5% to 1% of the screen height over one second, e.g.
					// y 1200 to 19.2 on a 1920-pixel screen; it runs even when the list was just
					// hidden.
					ObjectAnimator objectAnimator = ObjectAnimator
							.ofFloat(
									lvMyUse,
									"y",
									new float[] {
											YibanApp.getInstance()
													.getScreenHeight() * 0.625F,
											YibanApp.getInstance()
													.getScreenHeight() * 0.01F });
					objectAnimator.setDuration(1000);
					objectAnimator.start();


					break;
				case MODE_MORE:
					// Must be taken before addData so it indexes the first appended item (10 after
					// one full page), and before mCardQry.queryMore, which starts its id loop
					// here.
					lastPosUse = mUseable.size();
					addData(list);
					mUseAdapter.setData(mUseable);
					mUseAdapter.notifyDataSetChanged();
					mCardQry.queryMore();
					// Selection is applied 500 ms later through the static handler, after the
					// adapter has been told of the change.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							lvMyUse.setSelection(lastPosUse);
						}
					}, 500);
					break;
				}

			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
			// A failed refresh hides the list; a failed load-more undoes the page increment, so a
			// failed page 2 sets pageUse back to 1 and the next queryMore asks for 2 again.
			if(mUseCurrentMode == MODE_REFRESH){
				lvMyUse.setVisibility(View.GONE);
			}else {
				pageUse--;
			}
		}

		@Override
		public void queryMore() {
			// Cleared here; showResult sets it to the pre-append size before anything reads it.
			lastPosUse = 0;
			mUseCurrentMode = MODE_MORE;
			Map<String, Object> params = new HashMap<String, Object>();
			// Pre-increment: after the first page this sends 2.
			params.put("page", ++pageUse);
			params.put("pagesize", PAGE_SIZE);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("coupon_usablelist",
							params) });

		}

		/**
		 * Appends in place at the end, keeping the list object the adapter already holds; a null
		 * mUseable is replaced by the page itself.
		 */
		private void addData(List<Coupon> list) {
			if (mUseable == null) {
				mUseable = list;
			}else {
				 mUseable.addAll(mUseable.size(), list);
			}
		}
	}

	/**
	 * Same paging flow as QueryUseableList, against coupon_disabledlist, but with no mark-id
	 * reporting afterwards.
	 */
	final class QueryExpileList implements PagingQry {

		@Override
		public void doQuery() {

			mExpileCurrentMode = MODE_REFRESH;
			pageExpile = 1;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", pageExpile);
			params.put("pagesize", PAGE_SIZE);

			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("coupon_disabledlist",
							params) });

		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				JSONArray jsonArray = jsonObj.optJSONArray("data");
				// As with totalUse, a missing "total" yields 0 and stops load-more for this list.
				totalExpile = jsonObj.optInt("total");
				List<Coupon> list = Coupon.getMyCouponsFromJsonArray(jsonArray);

				switch (mExpileCurrentMode) {
				case MODE_REFRESH:
					mExpile = list;
					mExpileAdapter.setData(mExpile);
					mExpileAdapter.notifyDataSetChanged();
					lvMyExpile.setSelection(0);
					if(list != null){
						if(list.size() == 0){
							lvMyExpile.setVisibility(View.GONE);
						}else {
							lvMyExpile.setVisibility(View.VISIBLE);
						}
					}else {
						lvMyExpile.setVisibility(View.GONE);
					}
					ObjectAnimator objectAnimator = ObjectAnimator
							.ofFloat(
									lvMyExpile,
									"y",
									new float[] {
											YibanApp.getInstance()
													.getScreenHeight() * 0.625F,
											YibanApp.getInstance()
													.getScreenHeight() * 0.01F });
					objectAnimator.setDuration(1000);
					objectAnimator.start();
					break;
				case MODE_MORE:
					lastPosExpile = mExpile.size();
					// lastPosExpile, set just above, keeps the pre-append size for the delayed
					// setSelection below.
					addData(list);
					mExpileAdapter.setData(mExpile);
					mExpileAdapter.notifyDataSetChanged();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							lvMyExpile.setSelection(lastPosExpile);
						}
					}, 500);
					break;
				}

			}

		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
			// Same rollback rule as the usable list: refresh failures hide the list, load-more
			// failures step pageExpile back.
			if(mExpileCurrentMode == MODE_REFRESH){
				lvMyExpile.setVisibility(View.GONE);
			}else {
				pageExpile--;
			}
		}

		@Override
		public void queryMore() {
			lastPosExpile = 0;
			mExpileCurrentMode = MODE_MORE;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", ++pageExpile);
			params.put("pagesize", PAGE_SIZE);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("coupon_disabledlist",
							params) });

		}

		private void addData(List<Coupon> list) {
			if (mExpile == null) {
				mExpile = list;
			}else {
				 mExpile.addAll(mExpile.size(), list);
			}
		}

	}
	
	/**
	 * 向服务器提交可使用优惠券的标记id
	 * 
	 */
	final class CheckCardQry implements Qry {

		@Override
		public void doQuery() {

			// Gathers the mark id of every coupon in mUseable into one list, sent as couponSms_id
			// to coupon_addMark.
			Map<String, Object> params = new HashMap<String, Object>();
			List<String> mData = new ArrayList<String>();
			for(int i = 0;i<mUseable.size();i++){
				mData.add(mUseable.get(i).getMarkId());
			}
			params.put("couponSms_id", mData);

			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("coupon_addMark",
							params) });
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		/**
		 * The response body is not used; only failures reach the user, as a toast.
		 */
		@Override
		public void showResult(JSONObject jsonObj) {
			
		}

		@Override
		public void showError(int errCode, String msg) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
		/**
		 * 提交加载更多后新增优惠券的标记id
		 */
		public void queryMore() {
			Map<String, Object> params = new HashMap<String, Object>();
			List<String> mData = new ArrayList<String>();
			// Starts at lastPosUse, so only the page just appended is reported; with 10 old and 10
			// new coupons it sends indexes 10 to 19.
			for(int i = lastPosUse;i<mUseable.size();i++){
				mData.add(mUseable.get(i).getMarkId());
			}
			params.put("couponSms_id", mData);

			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("coupon_addMark",
							params) });
		}


	}
}
