/*
 * Shows a discovery screen whose entry rows open activity lists, a people screen and a ranking
 * page, and whose middle area previews up to three recommended events fetched from the server.
 * initView inflates the layout, looks up each widget, wires the click handlers and creates the one
 * RecoEventQry. initData then fires the first query. The query callbacks hide the loading row,
 * store the parsed list in mEvents and call addRecoEvent, which fills one slot per event through
 * showRecoEvent. A reported error, or a parsed list that is null, shows the network-error row;
 * clicking that row shows the loading row again and repeats the query.
 */
package com.telratra.boya.mvc.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.PeopleActivity;
import com.telratra.boya.mvc.controller.SpecialActivity;
import com.telratra.boya.mvc.controller.TopTenPaviActivity;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FoundFragment extends BaseFragment {

	/**
	 * Root view inflated in initView; every widget field below is looked up from it, so none of
	 * them is usable before initView runs.
	 */
	private View mView;

	private LinearLayout linearTeam;// 行业
	private LinearLayout linearFamily;
	private LinearLayout linearAround;// 校园
	private LinearLayout linearPeople;// 发现好友
	private LinearLayout linearTopTen;// 排行榜
	private ImageView imgRound;
	/**
	 * Progress rows shown while the matching event image downloads; the image-loading listener
	 * hides them again on success or on failure.
	 */
	private LinearLayout spinnerEventOne;
	private LinearLayout spinnerEventTwo;
	private LinearLayout spinnerEventTrd;

	private LinearLayout linearEventOne;
	private LinearLayout linearEventTwo;
	private LinearLayout linearEventTrd;
	private TextView tvEventOne;
	private TextView tvEventTwo;
	private TextView tvEventTrd;
	private RelativeLayout relaEventOne;
	private RelativeLayout relaEventTwo;
	private RelativeLayout relaEventTrd;
	private ImageView imgEventOne;
	private ImageView imgEventTwo;
	private ImageView imgEventTrd;
	private ImageView imgEventOneTag;
	private ImageView imgEventTwoTag;
	private ImageView imgEventTrdTag;
	private TextView tvEventMsgMore;
	private LinearLayout linearLoadingEvent;
	private LinearLayout linearNetErrorEvent;
	/**
	 * Events from the last successful query, or null before one arrives; only the first three
	 * entries are ever shown.
	 */
	private List<Event> mEvents;
	/**
	 * Created only when null in initView, so a re-inflated view keeps the same query object.
	 */
	private RecoEventQry eventQry;
	private CustomTitleBar mTitleBar;
	/**
	 * Picks the placeholder drawable showRecoEvent sets for an event without a picture:
	 * FLAG_EVENTONE for the first slot, FLAG_EVENTTWO for the second and third.
	 */
	private static final int FLAG_EVENTONE = 1;
	private static final int FLAG_EVENTTWO = 2;

	/**
	 * Static, so they are built once and shared by every instance; the first slot uses
	 * optionsEventOne and the other two slots share optionsEventTwo.
	 */
	private static DisplayImageOptions optionsEventOne;
	private static DisplayImageOptions optionsEventTwo;
	static {
		// EXACTLY scaling with RGB_565 decoding keeps bitmaps near the target view size at two
		// bytes per pixel, and memory plus disk caching lets later visits reuse a downloaded
		// picture.
		optionsEventOne = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_noact_one)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon_noact_one)// 设置图片加载或解码过程中发生错误显示的图片
				.resetViewBeforeLoading(true)// 设置图片在加载前是否重置、复位
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(
						ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.considerExifParams(true)// 设置图片可以旋转
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.build();// 构建完成
		optionsEventTwo = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_noact_two)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon_noact_two)// 设置图片加载或解码过程中发生错误显示的图片
				.resetViewBeforeLoading(true)// 设置图片在加载前是否重置、复位
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(
						ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.considerExifParams(true)// 设置图片可以旋转
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.build();// 构建完成
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses the same page name as onResume so the analytics start and end records pair up.
		MobclickAgent.onPageEnd("FoundFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FoundFragment");
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container) {
		mView = inflater.inflate(R.layout.fragment_found, container, false);
		if (eventQry == null)
			eventQry = new RecoEventQry();

		mTitleBar = (CustomTitleBar) mView
				.findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(R.string.page_found_title);
		linearTeam = (LinearLayout) mView.findViewById(R.id.linearTeam);
		linearFamily = (LinearLayout) mView.findViewById(R.id.linearFamily);
		linearAround = (LinearLayout) mView.findViewById(R.id.linearAround);
		linearTopTen = (LinearLayout) mView.findViewById(R.id.linearTopTen);
		linearPeople = (LinearLayout) mView.findViewById(R.id.linearPeople);
		imgRound = (ImageView) mView.findViewById(R.id.imgRound);

		linearPeople.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PeopleActivity.class);
				startActivity(intent);
			}
		});

		// The three SpecialActivity rows differ only in the eventType extra: 1 for linearFamily, 2
		// for linearAround and 3 for linearTeam.
		linearFamily.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SpecialActivity.class);
				intent.putExtra("eventType", 1);// 家庭活动
				startActivity(intent);
			}
		});
		linearAround.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SpecialActivity.class);
				intent.putExtra("eventType", 2);// 分享活动当校园
				startActivity(intent);
			}
		});
		linearTeam.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SpecialActivity.class);
				intent.putExtra("eventType", 3);// 分享活动当行业
				startActivity(intent);
			}
		});
		linearTopTen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TopTenPaviActivity.class);
				startActivity(intent);
			}
		});

		tvEventOne = (TextView) mView.findViewById(R.id.tvEventOne);
		tvEventTwo = (TextView) mView.findViewById(R.id.tvEventTwo);
		tvEventTrd = (TextView) mView.findViewById(R.id.tvEventTrd);
		spinnerEventOne = (LinearLayout) mView
				.findViewById(R.id.loadingEventOne);
		spinnerEventTwo = (LinearLayout) mView
				.findViewById(R.id.loadingEventTwo);
		spinnerEventTrd = (LinearLayout) mView
				.findViewById(R.id.loadingEventTrd);
		relaEventOne = (RelativeLayout) mView.findViewById(R.id.relaEventOne);
		relaEventTwo = (RelativeLayout) mView.findViewById(R.id.relaEventTwo);
		relaEventTrd = (RelativeLayout) mView.findViewById(R.id.relaEventTrd);
		imgEventOne = (ImageView) mView.findViewById(R.id.imgEventOne);
		imgEventTwo = (ImageView) mView.findViewById(R.id.imgEventTwo);
		imgEventTrd = (ImageView) mView.findViewById(R.id.imgEventTrd);
		imgEventOneTag = (ImageView) mView.findViewById(R.id.imgEventOneTag);
		imgEventTwoTag = (ImageView) mView.findViewById(R.id.imgEventTwoTag);
		imgEventTrdTag = (ImageView) mView.findViewById(R.id.imgEventTrdTag);
		linearEventOne = (LinearLayout) mView.findViewById(R.id.linearEventOne);
		linearEventTwo = (LinearLayout) mView.findViewById(R.id.linearEventTwo);
		linearEventTrd = (LinearLayout) mView.findViewById(R.id.linearEventTrd);
		tvEventMsgMore = (TextView) mView.findViewById(R.id.tvEventMsgMore);
		// The "more" link switches the host to the event fragment through changeSelected(3).
		tvEventMsgMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changeSelected(3);
			}
		});

		linearLoadingEvent = (LinearLayout) mView
				.findViewById(R.id.linearLoadingEvent);
		linearNetErrorEvent = (LinearLayout) mView
				.findViewById(R.id.linearNetErrorEvent);
		// Retry handler: swaps the error row for the loading row before querying again, so the
		// user sees progress instead of the old error.
		linearNetErrorEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				linearLoadingEvent.setVisibility(View.VISIBLE);
				linearNetErrorEvent.setVisibility(View.GONE);
				eventQry.doQuery();
			}
		});
		return mView;
	}

	/**
	 * Runs the first query; initView must have run first, because eventQry is created there and
	 * would otherwise be null.
	 */
	@Override
	public void initData() {
		eventQry.doQuery();
	}

	/**
	 * Replaces the content of R.id.home with the event fragment and highlights the event tab.
	 * Before that, it redraws the dot on tab 3: the dot is drawn if systemNum or privateNum from
	 * getSharePush() is non-zero or mark is true. index is shifted down by one, so the call with 3
	 * from tvEventMsgMore passes 2, and tab 3 therefore gets its unselected icon variant.
	 */
	private void changeSelected(int index) {
		if (YibanApp.getInstance().getSharePush().getInt("systemNum", 0) == 0
				&& YibanApp.getInstance().getSharePush().getInt("privateNum", 0) == 0
				&& YibanApp.getInstance().getSharePush().getBoolean("mark", false) == false) {
			FragmentIndicatior.flagMoreMsg(index - 1, false);
		} else {
			FragmentIndicatior.flagMoreMsg(index - 1, true);
		}

		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.home, EventFragment.getInstance(), "INDEX_EVENT");
		// Moves the bar highlight to tab 2 directly, so the bar's OnIndicateListener is not called
		// for this switch.
		FragmentIndicatior.eventClickSet();
		
		ft.commit();
	}

	/**
	 * Shared instance handed out by getInstance; clear() drops it so the next call builds a new
	 * fragment.
	 */
	private static FoundFragment _instance;

	public static FoundFragment getInstance() {
		if (_instance == null)
			_instance = new FoundFragment();
		return _instance;
	}

	/**
	 * Fills one slot from mEvents.get(i). It shows the slot and picks the badge from the event
	 * flag: 1 gives the "about to start" badge and any other value gives the "in progress" one. It
	 * then sets the title and a click handler, and loads the image. The click handler reads
	 * mEvents when clicked, so it opens whatever event holds index i at that moment.
	 */
	private void showRecoEvent(int eventType, LinearLayout linearEvent,
			ImageView imagEventTag, TextView tvEvent,
			RelativeLayout relaEvent, final int i, ImageView imgEvent,
			DisplayImageOptions optionsEvent,final LinearLayout spinnerEvent) {
		linearEvent.setVisibility(View.VISIBLE);
		imagEventTag.setVisibility(View.VISIBLE);
		switch (mEvents.get(i).getFlag()) {
		case 1:// 活动即将开始
			imagEventTag.setImageResource(R.drawable.adv_eventtag_start);
			break;
		case 2:// 正在进行
			imagEventTag.setImageResource(R.drawable.adv_eventtag_access);
			break;
		default:// 正在进行
			imagEventTag.setImageResource(R.drawable.adv_eventtag_access);
			break;
		}
		tvEvent.setText(mEvents.get(i).getTitle());
		relaEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEventDetail(mEvents.get(i), i);
			}
		});

		// An image URL containing "nopic" counts as no picture. Nothing is downloaded, the spinner
		// stays as it was, and eventType picks the placeholder. For example, the third slot passes
		// FLAG_EVENTTWO and gets icon_noact_two.
		if (!mEvents.get(i).getImage().contains("nopic"))
			ImageLoader.getInstance().displayImage(mEvents.get(i).getImage(),
					imgEvent, optionsEvent, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinnerEvent.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinnerEvent.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinnerEvent.setVisibility(View.GONE);
						}
					});
		else if (eventType == FLAG_EVENTONE)
			imgEvent.setImageResource(R.drawable.icon_noact_one);
		else if (eventType == FLAG_EVENTTWO)
			imgEvent.setImageResource(R.drawable.icon_noact_two);
	}

	/**
	 * A null list means no events could be parsed, so the error row replaces the loading row.
	 * Otherwise at most three slots are filled, and the slots past the list size are left
	 * untouched.
	 */
	private void addRecoEvent() {
		if (mEvents == null) {
			linearLoadingEvent.setVisibility(View.GONE);
			linearNetErrorEvent.setVisibility(View.VISIBLE);
			return;
		}
		Log.d("FoundFragment", "mEvents.size()===="+mEvents.size());
		// With five events, i runs 0, 1 and 2 and events 3 and 4 are skipped; with one event only
		// the first slot is filled.
		for (int i = 0; i < mEvents.size() && i <= 2; i++) {
			if (i == 0) {
				showRecoEvent(FLAG_EVENTONE, linearEventOne, imgEventOneTag,
						tvEventOne, relaEventOne, i, imgEventOne,
						optionsEventOne, spinnerEventOne);
			} else if (i == 1) {
				showRecoEvent(FLAG_EVENTTWO, linearEventTwo, imgEventTwoTag,
						tvEventTwo, relaEventTwo, i, imgEventTwo,
						optionsEventTwo, spinnerEventTwo);
			} else if (i == 2) {
				showRecoEvent(FLAG_EVENTTWO, linearEventTrd, imgEventTrdTag,
						tvEventTrd, relaEventTrd, i, imgEventTrd,
						optionsEventTwo, spinnerEventTrd);
			}
		}
	}

	/**
	 * Passes the event object and its slot position (0 to 2) to the detail screen; putExtra with
	 * an Event compiles only because Event is storable in an Intent.
	 */
	private void showEventDetail(Event mEvent, int index) {
		Intent intent = new Intent(getActivity(), EventDetailActivity.class);
		intent.putExtra("event", mEvent);
		intent.putExtra("index", index);
		startActivity(intent);
	}

	/**
	 * 查询热门活动接口
	 * 
	 */
	final class RecoEventQry implements Qry {

		/**
		 * Sends a request named Active_hotactive with an empty parameter map through YibanAsyTask;
		 * the results come back through the callbacks below, which change this fragment's views.
		 */
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry("Active_hotactive", params));

		}

		/**
		 * Hides the loading row whatever the response holds, and returns false in every case.
		 */
		public boolean showSuggestMsg(Jresp result) {
			linearLoadingEvent.setVisibility(View.GONE);
			return false;
		}

		/**
		 * A null object is ignored and the rows stay as they are. Otherwise the error row is
		 * hidden, the "list" array is parsed into mEvents and the slots are refilled. optJSONArray
		 * yields null when the key is missing or is not an array.
		 */
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				linearNetErrorEvent.setVisibility(View.GONE);
				mEvents = Event.getEventListFromJsonObj(jsonObj
						.optJSONArray("list"));
				addRecoEvent();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// Shows the retry row; errCode and msg are not used.
			linearNetErrorEvent.setVisibility(View.VISIBLE);
		}

	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Resets only the static reference, so the next getInstance call creates a new fragment; this
	 * object itself is unchanged.
	 */
	public void clear() {
		_instance = null;
	}
}
