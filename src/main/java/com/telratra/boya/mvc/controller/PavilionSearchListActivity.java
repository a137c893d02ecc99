package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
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
import com.telratra.boya.mvc.model.Action;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Category;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.Regional;
import com.telratra.boya.mvc.view.FragmentIndicatior;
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
 * 搜索展馆界面
 * 
 */
public class PavilionSearchListActivity extends BaseActivity {
	private boolean flagCrad;
	private CustomTitleBar mTitleBar;

	private static final int MODE_REFRESH = 0;
	private static final int MODE_MORE = 1;
	private static final int PAGE_SIZE = 10;
	private Context mContext;
	private int mCurrentMode = MODE_REFRESH;
	private int mCurrentIndex;
	private String mCurrentCategory = "";
	private String mCurrentRegional = "0";
	private String mCategory = "";
	private String mRegional = "";
	private String searchWord = "";
	private TextView cancelSearch, searchKeywords, dots;
	private ImageView backIcon;
	private int systemNum, privateNum;
	private List<Pavilion> mPavilionList;
	private List<Category> mCategoryList;
	private List<Regional> mRegionalList;
	private PullToRefreshListView mListView;
	private ListView mCategoryListView;
	private ListView mRegionalListView;
	private boolean flagSpinnerError = false;
	private PavilionAdapter mAdapter;
	private CategoryAdapter mCategoryAdapter;
	private RegionalAdapter mRegionalAdapter;
	private LinearLayout linearCategory;
	private LinearLayout linearRegional;
	private ImageView imgLeftUp;
	private ImageView imgRightUp;
	private ImageView imgPaviShade;
	private TextView mCategorySpinner;
	private TextView mRegionalSpinner;
	private QueryPavilionList mPavilionListQuery;
	private QueryPavilionSpinner mPavilionSpinnerQuery;
	private LinearLayout linearNoData;
	private TextView tvNoData;
	private Dialog mDialog;
	private static Handler mHandler = new Handler();
	private boolean haveNext;// 是否有更多数据
	private SystemBarTintManager manager;

	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart("PavilionSearchListActivity"); // 统计页面
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd("PavilionSearchListActivity");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		EventBus.getDefault().unregister(this);
		searchWord = "";
	}

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		// Registration is needed for the onEventMainThread handlers, including the location events
		// that drive every list load.
		EventBus.getDefault().register(this);
		searchWord = intent.getStringExtra("searchWord");
	}

	@Override
	public void initView() {
		mContext = this;
		if (mPavilionList == null) {
			mPavilionList = new ArrayList<Pavilion>();
		}
		if (mCategoryList == null) {
			mCategoryList = new ArrayList<Category>();
		}
		if (mRegionalList == null) {
			mRegionalList = new ArrayList<Regional>();
		}
		setContentView(R.layout.activity_pavilionsearchlist);

		manager = new SystemBarTintManager(this);
		Util.systemBarTint(manager, R.color.navi_green);

		mPavilionListQuery = new QueryPavilionList();
		searchKeywords = (TextView) findViewById(R.id.searchkeywords);
		dots = (TextView) findViewById(R.id.dots);
		// The dots are shown only for keywords longer than 7 characters.
		if (searchWord != null && searchWord.length() > 7) {
			dots.setVisibility(View.VISIBLE);
		} else {
			dots.setVisibility(View.GONE);
		}
		searchKeywords.setText(searchWord + "");
		backIcon = (ImageView) findViewById(R.id.backicon);
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cancelSearch = (TextView) findViewById(R.id.cancelsearch);
		cancelSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the search entry screen as well as this one, through its static instance.
				SearchPavilionEventActivity.instance.finish();
				finish();
			}
		});

		linearCategory = (LinearLayout) findViewById(R.id.linearCategory);
		linearRegional = (LinearLayout) findViewById(R.id.linearRegional);

		mCategorySpinner = (TextView) findViewById(R.id.tv_category);
		mRegionalSpinner = (TextView) findViewById(R.id.tv_regional);
		mCategoryListView = (ListView) findViewById(R.id.category_spinner);
		mRegionalListView = (ListView) findViewById(R.id.regional_spinner);

		mListView = (PullToRefreshListView) findViewById(R.id.pavilion_pull_to_refresh_listview);
		imgLeftUp = (ImageView) findViewById(R.id.imgLeftUp);
		imgRightUp = (ImageView) findViewById(R.id.imgRightUp);
		imgPaviShade = (ImageView) findViewById(R.id.imgPaviShade);
		imgPaviShade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (imgPaviShade.getVisibility() == View.VISIBLE) {
					imgPaviShade.setVisibility(View.GONE);
					mCategoryListView.setVisibility(View.GONE);
					imgLeftUp.setVisibility(View.GONE);
					imgRightUp.setVisibility(View.GONE);
					mRegionalListView.setVisibility(View.GONE);
				}
			}
		});

		linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
		tvNoData = (TextView) findViewById(R.id.tvNoData);

		mAdapter = new PavilionAdapter(mContext, mPavilionList);
		mAdapter.setFlagTop(false); // 不加入置顶
		mCategoryAdapter = new CategoryAdapter(getActivity(), mCategoryList);
		mRegionalAdapter = new RegionalAdapter(getActivity(), mRegionalList);
		mPavilionSpinnerQuery = new QueryPavilionSpinner();

		mListView.getLoadingLayoutProxy().setLastUpdatedLabel(Util.getLastUpdateLabel());
		// The scroll listener pauses image loading while scrolling but not during a fling.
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
				// This does not query directly. It requests a location tagged 3, and the matching
				// ActionLocation event then calls doQuery.
				YibanApp.getInstance().getLocation(3);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (haveNext) {
					// Tag 14 comes back as an ActionLocation event that calls queryMore. This path
					// is taken only while the last response reported haveNext.
					YibanApp.getInstance().getLocation(14);
				} else {
					// With no further page, the pull indicator must still be ended or it stays on
					// screen. The completion and toast are posted 500 ms later instead of being
					// run inline.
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

		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(onListItemClickListener); // 列表点击事件

		mCategoryListView.setAdapter(mCategoryAdapter);
		mRegionalListView.setAdapter(mRegionalAdapter);
		mCategoryListView.setOnItemClickListener(onSpinnerItemClickListener); // 子选项点击事件
		mRegionalListView.setOnItemClickListener(onSpinnerItemClickListener); // 子选项点击事件

		linearCategory.setOnClickListener(onClickListener); // 大选项点击事件
		linearRegional.setOnClickListener(onClickListener);

		imgLeftUp.setVisibility(View.GONE);
		imgRightUp.setVisibility(View.GONE);

		mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
		mDialog.show();

		// Null clears both filters for the first load, overriding the field initializers "" and
		// "0".
		mCurrentCategory = null;
		mCategory = getResources().getString(R.string.common_category);
		mCategorySpinner.setText(mCategory);

		mCurrentRegional = null;
		mRegional = getResources().getString(R.string.common_regional);
		mRegionalSpinner.setText(mRegional);

		mPavilionSpinnerQuery.doQuery(); // 加载筛选栏的数据内容
		mPavilionListQuery.doQuery();
	}

	/**
	 * Only a full reload empties the list. An empty or null result while paging leaves the loaded
	 * items in place.
	 */
	private void showNoData() {
		if (mCurrentMode == MODE_REFRESH) {
			mPavilionList.clear();
			linearNoData.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			tvNoData.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
		}
	}

	// 追加数据
	private void addData(List<Pavilion> list) {
		if (mPavilionList == null) {
			mPavilionList = list;
		} else {
			mPavilionList.addAll(mPavilionList.size(), list);
		}
	}

	// 点击列表项进入展馆详情
	final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), PavilionDetailActivity.class);
			// The pull-to-refresh list can add header rows, so the click position is shifted by
			// the header count to index mPavilionList. The same index is passed as "index" and
			// comes back in Action events.
			intent.putExtra("pavilion", (Serializable) mPavilionList.get(position
					- ((ListView)mListView.getRefreshableView()).getHeaderViewsCount()));
			intent.putExtra("index", position - ((ListView)mListView.getRefreshableView()).getHeaderViewsCount());
			intent.putExtra("flagpush", false);
			startActivity(intent);
		}
	};

	// 选择筛选项后重新加载筛选栏和列表
	final AdapterView.OnItemClickListener onSpinnerItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
			case R.id.category_spinner:
				// After a failed filter load, the only row is the "refresh" placeholder. The label
				// is left unchanged, and picking the row just reruns the filter query below.
				if (!flagSpinnerError) {
					mCategory = mCategoryAdapter.getItem(position).getName();
					mCategorySpinner.setText(mCategory);
				}
				// Id -1 marks the "all" item and the error placeholder. It maps to null, so the
				// request sends no type filter.
				mCurrentCategory =
						mCategoryAdapter.getItem(position).getId() != -1 ? String
								.valueOf(mCategoryAdapter.getItem(position).getId()) : null;
				break;
			case R.id.regional_spinner:
				if (!flagSpinnerError) {
					mRegional = mRegionalAdapter.getItem(position).getName();
					mRegionalSpinner.setText(mRegional);
				}
				mCurrentRegional =
						mRegionalAdapter.getItem(position).getId() != -1 ? String.valueOf(mRegionalAdapter.getItem(position)
								.getId()) : null;
				break;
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

	// 展开或收起筛选列表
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
				// Opening one dropdown always closes the other, so at most one is visible.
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
			default:
				break;
			}
			// The shade is shown while either dropdown is open and hidden once both are closed.
			// Tapping it closes both.
			if (mRegionalListView.getVisibility() == View.VISIBLE || mCategoryListView.getVisibility() == View.VISIBLE) {
				imgPaviShade.setVisibility(View.VISIBLE);
			}
			if (mRegionalListView.getVisibility() == View.GONE && mCategoryListView.getVisibility() == View.GONE) {
				imgPaviShade.setVisibility(View.GONE);
			}
		}
	};

	// Get the Spinner data and the limit information
	// *************************************************************//
	final class QueryPavilionSpinner implements Qry {
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", mCurrentCategory);
			params.put("area", mCurrentRegional);
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("place_filterList", params) });
		}

		public boolean showSuggestMsg(Jresp rep) {
			return false;
		}

		public void showResult(JSONObject jsonObj) {
			// Cleared on every response so that later selections update the labels again.
			flagSpinnerError = false;
			if (jsonObj == null) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.spinner_nodata), Toast.LENGTH_SHORT)
						.show();
			} else {
				// The lists are replaced, not refilled. The adapters are handed the new references
				// through setData.
				mCategoryList = Category.getCategoryListFromJsonObj(jsonObj.optJSONArray("typeList"));
				mRegionalList = Regional.getRegionalListFromJsonObj(jsonObj.optJSONArray("areaList"));
				addAllCategoryItem(mCategoryList); // 在最前面加上“全部”
				addAllRegionalItem(mRegionalList);
				mCategoryAdapter.setData(mCategoryList);
				mRegionalAdapter.setData(mRegionalList);
				mCategoryAdapter.notifyDataSetChanged();
				mRegionalAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Both dropdowns are reduced to one placeholder with id -1, so choosing it clears the
		 * filter and fetches again. The flag stops its text from replacing the current label.
		 */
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
				// "All" sits at index 0 with id -1, and "near me" at index 1 with id 0. Id 0 is
				// what becomes the regional value "0" that triggers the distance query.
				list.add(0, r);
				Regional nearMe = new Regional();
				nearMe.setId(0);
				nearMe.setName(mContext.getResources().getString(R.string.near_me));
				nearMe.setCount(0);
				list.add(1, nearMe);
			}
		}
	}

	// the main list of the pavilion listing
	// *************************************************************//
	final class QueryPavilionList implements PagingQry {
		/**
		 * A full reload resets the mode and the offset, so the next queryMore continues from the
		 * first page.
		 */
		public void doQuery() {
			mCurrentMode = MODE_REFRESH;
			mCurrentIndex = 0;
			// pavilion的请求
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", mCurrentCategory);
			params.put("area", mCurrentRegional);
			params.put("last", 0);
			params.put("size", PAGE_SIZE);
			params.put("keywords", searchWord);
			Log.e(TAG, "searchWord222222222222222 = " + searchWord);
			// Category "-2" or "-3", or regional "0" (the "near me" item), sends the current
			// coordinates. The radius is "5" when "near me" is chosen and "50000" for the two
			// categories in any other area. queryMore repeats this block, so both must be changed
			// together.
			if (mCurrentCategory != null && (mCurrentCategory.equals("-2") || mCurrentCategory.equals("-3"))) {
				if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
					params.put("distance", "5");
				} else {
					params.put("distance", "50000");
				}
				params.put("longitude", YibanApp.getInstance().getLongitude());
				params.put("latitude", YibanApp.getInstance().getLatitude());

			} else if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
				params.put("distance", "5");
				params.put("longitude", YibanApp.getInstance().getLongitude());
				params.put("latitude", YibanApp.getInstance().getLatitude());
			}
			new YibanAsyTask(getActivity(), this).execute(new HttpQry[] { new HttpQry("place_placeList",
					params) });
		}

		/**
		 * This is where the list query ends the pull animation and closes the loading dialog that
		 * the initial load, filter picks and type-107 events open.
		 */
		public boolean showSuggestMsg(Jresp rep) {
			mListView.onRefreshComplete();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			return false;
		}

		public void showResult(JSONObject jsonObj) {
			if (jsonObj == null) {
				showNoData();
			} else {
				// Any nonzero value means more pages exist. A missing key reads as 0, which means
				// no more.
				haveNext = jsonObj.optInt("haveNext") == 0 ? false : true;
				JSONArray jsonArray = jsonObj.optJSONArray("placeList");
				List<Pavilion> list = Pavilion.getPavilionListFromJsonObj(jsonArray);
				if (list == null || list.size() == 0) {
					showNoData();
				} else {
					if (mCurrentMode == MODE_REFRESH) {
						linearNoData.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					// The offset advances only when a non-empty page arrives, and it is sent as
					// "last" by queryMore. For example, after the first page it is 10, so the next
					// request asks for items 10 onward.
					mCurrentIndex += PAGE_SIZE;
					switch (mCurrentMode) {
					case MODE_REFRESH:
						if (list != null) {
							// The list reference is replaced and handed to the adapter, so the
							// adapter and this field always hold the same list.
							mPavilionList = list;
							mAdapter.setData(mPavilionList);
							mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
							mAdapter.notifyDataSetChanged();
							((ListView)mListView.getRefreshableView()).setSelection(0);
						}
						break;
					case MODE_MORE:
						// Appending to mPavilionList keeps existing indexes valid for item clicks
						// and Action events.
						addData(list);
						mAdapter.setData(mPavilionList);
						mAdapter.setLocation(YibanApp.getInstance().getLatitude(), YibanApp.getInstance().getLongitude());
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}

		/**
		 * A paging failure only shows a toast and keeps the rows already loaded. The no-data panel
		 * replaces the list only on a full reload.
		 */
		public void showError(int errCode, String msg) {
			if (mCurrentMode == MODE_REFRESH) {
				YibanApp.getInstance().setFlagPavi(4);
				mListView.setVisibility(View.GONE);
				linearNoData.setVisibility(View.VISIBLE);
				tvNoData.setText(mContext.getResources().getString(R.string.net_error));
			}
			showToast(msg);
		}

		/**
		 * The offset is not reset here. It is whatever the last successful page left in
		 * mCurrentIndex.
		 */
		public void queryMore() {
			mCurrentMode = MODE_MORE;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", mCurrentCategory);
			params.put("area", mCurrentRegional);
			params.put("last", mCurrentIndex);
			params.put("size", PAGE_SIZE);
			if (mCurrentCategory != null && (mCurrentCategory.equals("-2") || mCurrentCategory.equals("-3"))) {
				if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
					params.put("distance", "5");
				} else {
					params.put("distance", "50000");
				}
				params.put("longitude", YibanApp.getInstance().getLongitude());
				params.put("latitude", YibanApp.getInstance().getLatitude());

			} else if (mCurrentRegional != null && mCurrentRegional.equals("0")) {
				params.put("distance", "5");
				params.put("longitude", YibanApp.getInstance().getLongitude());
				params.put("latitude", YibanApp.getInstance().getLatitude());
			}
			params.put("keywords", searchWord);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry[] { new HttpQry("place_placeList",
					params) });
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		searchWord = "";
	}

	public void onEventMainThread(ActionEvent action) {
		// Type 107 resets the filters to all categories and "near me", reloads the filters,
		// reloads the list through a type-3 location request, and refreshes the message and coupon
		// markers.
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
			CheckMessageQry checkMessageQry = new CheckMessageQry();
			checkMessageQry.doQuery();
			CheckCouponQry checkCouponQry = new CheckCouponQry();
			checkCouponQry.doQuery();
		}
	}

	public void onEventMainThread(Action action) {
		Log.d("PavilionFragment", "Action");
		// action.getIndex() is the list index sent from the item click. A refresh between the
		// click and the event can change which item it points to.
		mPavilionList.get(action.getIndex()).setFlagSign(1);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Location requests are tagged by number: type 3 reloads the list from the first page and type
	 * 14 fetches the next page. Every refresh path calls getLocation first, so the coordinates are
	 * fresh before the list query runs.
	 */
	public void onEventMainThread(ActionLocation event) {
		if (event.getType() == 3) {
			mPavilionListQuery.doQuery();
		} else if (event.getType() == 14) {
			mPavilionListQuery.queryMore();
		}
	}

	final class CheckMessageQry implements Qry { // 未读消息QRY
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry("message_count", params) });
		}

		public boolean showSuggestMsg(Jresp rep) {
			return false;
		}

		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				systemNum = jsonObj.optInt("system");
				privateNum = jsonObj.optInt("private");
				SharedPreferences.Editor editor = YibanApp.getInstance().getSharePush().edit();
				editor.putInt("systemNum", systemNum);
				editor.putInt("privateNum", privateNum);
				editor.commit();
				// The badge is hidden only when there are no unread messages and no coupon mark.
				// Each of the two queries reads the other's last stored value, so whichever
				// answers second decides with both results.
				if (systemNum == 0 && privateNum == 0 && flagCrad == false) {
					FragmentIndicatior.flagMoreMsg(2, false);
				} else {
					FragmentIndicatior.flagMoreMsg(2, true);
				}
			}

		}

		public void showError(int errCode, String msg) {
		}
	}

	final class CheckCouponQry implements Qry { // 优惠券QRY
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this).execute(new HttpQry[] { new HttpQry("coupon_getMark",
					params) });
		}

		public boolean showSuggestMsg(Jresp rep) {
			return false;
		}

		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				flagCrad = jsonObj.optBoolean("mark");
				SharedPreferences.Editor editor = YibanApp.getInstance().getSharePush().edit();
				editor.putBoolean("mark", flagCrad);
				editor.commit();
				// This mirrors the check in CheckMessageQry. Both conditions must stay identical
				// or the badge will flip depending on which response arrives last.
				if (flagCrad == false && systemNum == 0 && privateNum == 0) {
					FragmentIndicatior.flagMoreMsg(2, false);
				} else {
					FragmentIndicatior.flagMoreMsg(2, true);
				}
			}
		}

		public void showError(int errCode, String msg) {
		}
	}
}
