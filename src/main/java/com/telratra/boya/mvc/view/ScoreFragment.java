/*
 * Home-screen fragment that builds a pull-to-refresh page with three banner slots, up to three
 * recommended events, a rebuilt list of recommended pavilions, and shortcut icons that open other
 * screens or switch the bottom tab. Data flows through six inner Qry classes: each doQuery starts
 * a YibanAsyTask HTTP request, showSuggestMsg hides loading panels and clears refresh flags, and
 * showResult parses the JSON into fields (advList, mEvents, mPavilions, counters) and calls the
 * matching renderer (showAdv, addRecoEvent, addRecoPavilion). initData fires the queries only
 * while flagFirst is true and otherwise redraws from those kept fields. Pavilions are queried on
 * an ActionLocation event of type 1, on pull-to-refresh and on a retry tap, and a login
 * ActionEvent of type 19 re-runs the user-specific queries. Message, coupon and lottery counts are
 * written to the getSharePush preferences, which onResume and changeSelected read back.
 */
package com.telratra.boya.mvc.view;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.controller.BandEditActivity;
import com.telratra.boya.mvc.controller.BandPassPortActivity;
import com.telratra.boya.mvc.controller.BandWechatActivity;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.LotteryActivity;
import com.telratra.boya.mvc.controller.MessageActivity;
import com.telratra.boya.mvc.controller.MessageDetailActivity;
import com.telratra.boya.mvc.controller.PavilionDetailActivity;
import com.telratra.boya.mvc.controller.SearchPavilionEventActivity;
import com.telratra.boya.mvc.controller.TopTenPaviActivity;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.AdvPic;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.little_zxing.activity.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 首页界面
 * 1.GPS定位操作 
 * 2.条形码扫描操作
 * 3.抽奖入口
 * 4.推荐展馆
 * 5.推荐活动
 *
 */
public class ScoreFragment extends BaseFragment {
	/**
	 * Root view inflated by initView; every widget field below is looked up from it, so they all
	 * belong to the latest inflation.
	 */
	private View mView;
	private CustomTitleBar mTitleBar;
	
	/*推荐活动图片类型*/
	private static final int FLAG_EVENTONE = 1;
	private static final int FLAG_EVENTTWO = 2;
	
	/*活动推荐模块*/
	private ImageView imgEventOne, imgEventTwo, imgEventTrd;
	private ImageView imgEventOneTag, imgEventTwoTag,imgEventTrdTag;
	private TextView tvEventOne, tvEventTwo,tvEventTrd;
	private LinearLayout spinnerEventOne, spinnerEventTwo, spinnerEventTrd;
	private RelativeLayout relaEventOne, relaEventTwo,relaEventTrd;
	private LinearLayout linearEventOne, linearEventTwo,linearEventTrd;
	private TextView tvEventMsgMore; // 活动-更多
	private LinearLayout linearLoadingEvent;  //加载中
	private LinearLayout linearNetErrorEvent; //网络异常
	
	/*幻灯片模块*/
	private ImageView imgAdvOne,imgAdvTwo,imgAdvTrd;
	private LinearLayout spinnerAdvOne,spinnerAdvTwo,spinnerAdvTrd;
	private LinearLayout linearLoadingAdv;
	private LinearLayout linearNetErrorAdv; 
	
	/**
	 * True until the first onResume clears it; initData queries the server while it is true and
	 * otherwise only redraws from the fields already filled by earlier responses.
	 */
	private boolean flagFirst = true;
	private LinearLayout linerAdvRecommend; // 推荐展馆top10
	
	private ImageView imgLottery; // 抽奖
	private ImageView imgLotteryNum;
	private ImageView imgScanning; // 扫码
	private ImageView imgMessage; // 消息
	private LinearLayout linearLoadingPavi;
	
	private Dialog mDialog;
	private Dialog mRuleDialog;
    private Dialog mRuleRemindDialog;
	
	/*推荐展馆*/
	private LinearLayout linearPavi;
	private List<Pavilion> mPavilions;
	private LinearLayout linearNetErrorPavi; //网络异常
	private ImageView imgPavilion; 
	private FrameLayout frameSearch;
	private ImageView imgEvent;
	private ImageView imgPaviCoupon;
	private TextView tvPaviMore;//更多展馆
	
	private List<Event> mEvents;
	
	private PullToRefreshScrollView pullToRefreshScrollView;  //整屏
	
	/**
	 * Last lottery count and score from LotteryNumQry, also stored under "lotteryNum" and
	 * "userScore" so onResume can redraw the badge without a new request.
	 */
	private int lotteryNum = 0;
	private int userScore = 0;
	
	/*判断列表是否刷新*/
	private boolean recoPaviRefreshFlag = false;
	/**
	 * Each flag is set just before its query in onRefresh and cleared in that query's
	 * showSuggestMsg; the shared loading dialog is dismissed only when all three are false again.
	 */
	private boolean advRefreshFlag = false;
	private boolean recoEventRefreshFlag = false;
	
	/**
	 * Query objects are created once in initView behind null checks, so the same instances serve
	 * every later view inflation and EventBus callback.
	 */
	private RecoPaviQry recoPaviQry;
	private AdvQry advQry;
	private RecoEventQry eventQry;
	private LotteryNumQry lotteryNumQry;
	private CheckMessageQry messageQry;
	private CheckCouponQry mCouponQry;
	
	/**
	 * Message counts and the coupon mark from CheckMessageQry and CheckCouponQry; the badge on
	 * indicator 0 is off only when both counts are 0 and the mark is false.
	 */
	private int systemNum;
	private int privateNum;
	private boolean flagCrad;
	
	private Handler mHandler = new Handler();
	/**
	 * Mode handed to PavilionFragment in changeSelected: the coupon icon sets 1, the watcher sets
	 * 2 for non-empty text or 3 for empty text, and the pavilion icon, "more" link and banners
	 * with sid 0 set 3.
	 */
	private int flagShowPavi;
	
	/**
	 * Created empty in initView so showAdv can run before any banner response; AdvQry only
	 * replaces it with a non-empty list, so earlier banners survive an empty reply.
	 */
	private List<AdvPic> advList;
	
	/*搜索输入监听*/
	final TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length()!=0){
				flagShowPavi = 2;
				frameSearch.setClickable(true);
			}else{
				flagShowPavi = 3;
				frameSearch.setClickable(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ScoreFragment");
	}

	@Override
	public void onResume() {
		MobclickAgent.onPageStart("ScoreFragment");
		super.onResume();
		
		Log.d("ScoreFragment", "onResume====="+flagFirst);
		if(!flagFirst){
			//抽奖活动提示图标
			
			if(YibanApp.getInstance().getSharePush().getInt("lotteryNum", 0)>0){
				imgLotteryNum.setVisibility(View.VISIBLE);
			}else{
				imgLotteryNum.setVisibility(View.GONE);
			}
		
		}
		if(flagFirst){
			flagFirst = false;
		}
		
	}

	@Override
	public void onDestroy() {
		// Pairs with the register call in initView so the onEventMainThread handlers stop
		// receiving events once the fragment is destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Builds the page: creates the query objects if absent, registers for EventBus events,
	 * inflates fragment_newindex, binds every widget and attaches the click listeners; no data is
	 * requested here, that is left to initData and the event handlers.
	 */
	@Override
	public View initView(LayoutInflater inflater, ViewGroup container) {
		EventBus.getDefault().register(this);
		if (eventQry == null) {
			eventQry = new RecoEventQry();
		}
		if(advList == null){
			advList = new ArrayList<AdvPic>();
		}
		if (advQry == null) {
			advQry = new AdvQry();
		}
		if (recoPaviQry == null) {
			recoPaviQry = new RecoPaviQry();
		}
		if (messageQry == null) {
			messageQry = new CheckMessageQry();
		}
		if (lotteryNumQry == null) {
			lotteryNumQry = new LotteryNumQry();
		}
		
		if (mCouponQry == null) {
			mCouponQry = new CheckCouponQry();
		}
		mView = inflater.inflate(R.layout.fragment_newindex, container, false);
		pullToRefreshScrollView = (PullToRefreshScrollView) mView.findViewById(R.id.scrollReco);
		
		/*刷新模块*/
		pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshScrollView.getLoadingLayoutProxy()
		.setLastUpdatedLabel(Util.getLastUpdateLabel());
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
            public void onRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
				/*推荐展馆*/
				recoPaviRefreshFlag = true;
				// The flag is set before the request so that the matching showSuggestMsg, when it
				// clears it, can tell whether the other two requests are still pending.
				recoPaviQry.doQuery();
				/*幻灯展示*/
				advRefreshFlag = true;
				advQry.doQuery();
				/*推荐活动*/
				recoEventRefreshFlag = true;
				eventQry.doQuery();
				
				// All three flags were just set, so the loading dialog is shown here and stays up
				// until the last of the three showSuggestMsg callbacks clears its flag and
				// dismisses it.
				if(recoPaviRefreshFlag||advRefreshFlag||recoEventRefreshFlag){
					mDialog = Util.createLoadingDialog(mContext,
							mContext.getResources().getString(R.string.msg_loading));
					mDialog.show();
				}
				
				if(!recoPaviRefreshFlag&&!advRefreshFlag&&!recoEventRefreshFlag){
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mDialog != null&&mDialog.isShowing()) {
								mDialog.dismiss();
							}
							pullToRefreshScrollView.onRefreshComplete();
						}
					}, 1000);
				}
				
            }
        });
		
		/*幻灯片*/
		imgAdvOne = (ImageView) mView.findViewById(R.id.imgAdvOne);
		imgAdvTwo = (ImageView) mView.findViewById(R.id.imgAdvTwo);
		imgAdvTrd = (ImageView) mView.findViewById(R.id.imgAdvTrd);
		spinnerAdvOne = (LinearLayout) mView.findViewById(R.id.loadingAdvOne);
		spinnerAdvTwo = (LinearLayout) mView.findViewById(R.id.loadingAdvTwo);
		spinnerAdvTrd = (LinearLayout) mView.findViewById(R.id.loadingAdvTrd);
		imgLotteryNum = (ImageView) mView.findViewById(R.id.imgLotteryNum);
		
		/*更多展馆*/
		tvPaviMore = (TextView) mView.findViewById(R.id.tvPaviMsgMore);
		// Opens the pavilion tab in mode 3, which also clears any stored search word there.
		tvPaviMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagShowPavi = 3;
				changeSelected(2);
			}
		});
		
		/*标题栏*/
		mTitleBar = (CustomTitleBar) mView.findViewById(R.id.widget_custom_titlebar);
		mTitleBar.showSunFlower();
		mTitleBar.displayLeftItem(true);
		mTitleBar.displayLeftBtnTwo(true);
		mTitleBar.setLeftBtnTwoIcon(R.drawable.icon_task);
		mTitleBar.displayRightItem(true);
		mTitleBar.displayRightBtn(true);
		// An empty uname is treated as logged out, and the right button icon reflects that state;
		// onEventMainThread switches it after a login event.
		if(!"".equals(User.getCurrentUser().uname)){
			mTitleBar.setRightBtnIcon(R.drawable.icon_is_login);
		}else{
			mTitleBar.setRightBtnIcon(R.drawable.icon_no_login);
		}
		mTitleBar.setCenterTitle(R.string.home_index_title);
		
		//规则
		mTitleBar.setLeftBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_rule, null);
				ImageView imgRule = (ImageView) mView.findViewById(R.id.imgRule);
				imgRule.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(mRuleDialog!=null&&mRuleDialog.isShowing()){
							mRuleDialog.dismiss();
						}
					}
				});
				mRuleDialog = new Dialog(mContext,R.style.dialog);
				mRuleDialog.setContentView(mView);
				mRuleDialog.show();
			}
		});
		
		
		// Logged-in users go to BandEditActivity when bindpassport is 1 and to
		// BandPassPortActivity otherwise; logged-out users go to the login screen.
		mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = User.getCurrentUser();
				if(!"".equals(user.uname)){  //已登录
					//已绑定，跳转个人信息  未绑定 跳转绑定
					if(user.bindpassport == 1){
						Intent intent = new Intent(mContext,BandEditActivity.class);
						startActivity(intent);
					}else{
						Intent mIntent = new Intent(mContext,
								BandPassPortActivity.class);
						startActivity(mIntent);
					}
				}else{   //未登录  登录界面
					Intent intent = new Intent(mContext,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				
			}
		});
		
		/*搜索*/
		frameSearch = (FrameLayout) mView.findViewById(R.id.frameSearch);
		// Opens the search screen with request code 1001.
		frameSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SearchPavilionEventActivity.class);
				startActivityForResult(intent, 1001);
				
			}
		});
		
		/*展馆信息*/
		imgPavilion = (ImageView) mView.findViewById(R.id.imgPavilion);
		// Same effect as the "more pavilions" link: mode 3, then switch to tab 2.
		imgPavilion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				flagShowPavi = 3;
				changeSelected(2);
			}
		});
		/*展馆活动信息*/
		imgEvent = (ImageView) mView.findViewById(R.id.imgEvent);
		// Switches to the event tab, index 3 in changeSelected.
		imgEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//展馆活动
				changeSelected(3);
			}
		});
		/*消息中心*/
		imgMessage = (ImageView) mView.findViewById(R.id.imgMessage);
		imgMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getActivity(),
						MessageActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
		});
		/*条形码扫描*/
		imgScanning = (ImageView) mView.findViewById(R.id.imgScanning);
		imgScanning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getActivity(),CaptureActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
		});
		/*抽奖*/
		imgLottery = (ImageView) mView.findViewById(R.id.imgLottery);
		// The lottery screen needs a login, so an empty uname sends the user to LoginActivity
		// instead.
		imgLottery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(User.getCurrentUser().uname)){  //已登录
					Intent mIntent = new Intent(getActivity(),
							LotteryActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}else{
					Intent mIntent = new Intent(getActivity(),
							LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
				
			}
		});
		/*营销券*/
		imgPaviCoupon = (ImageView) mView.findViewById(R.id.imgMore);
		// Opens the pavilion tab in mode 1; the search word is cleared there as well.
		imgPaviCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flagShowPavi = 1;
				changeSelected(2);
			}
		});
		
		/*推荐展馆模块*/
		linearPavi = (LinearLayout) mView.findViewById(R.id.linearPaviRecom);
		linearLoadingPavi = (LinearLayout) mView.findViewById(R.id.linearLoadingPavi);
		linearNetErrorPavi = (LinearLayout) mView.findViewById(R.id.linearNetErrorPavi); //网络异常
		// Retry for the pavilion section: shows the loading panel again and repeats RecoPaviQry;
		// showSuggestMsg hides the loading panel when the reply arrives.
		linearNetErrorPavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				linearPavi.setVisibility(View.GONE);
				linearLoadingPavi.setVisibility(View.VISIBLE);
				linearNetErrorPavi.setVisibility(View.GONE);
				
				recoPaviQry.doQuery();
			}
		});
		linearLoadingAdv = (LinearLayout) mView.findViewById(R.id.linearLoadingAdv);
		linearNetErrorAdv = (LinearLayout) mView.findViewById(R.id.linearNetErrorAdv);
		// Retry for banners: loading panel back on, error panel off, then AdvQry again.
		linearNetErrorAdv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				linearLoadingAdv.setVisibility(View.VISIBLE);
				linearNetErrorAdv.setVisibility(View.GONE);
				advQry.doQuery();
			}
		});
		
		/*推荐活动*/
		tvEventOne = (TextView) mView.findViewById(R.id.tvEventOne);
		tvEventTwo = (TextView) mView.findViewById(R.id.tvEventTwo);
		tvEventTrd = (TextView) mView.findViewById(R.id.tvEventTrd);
		spinnerEventOne = (LinearLayout) mView.findViewById(R.id.loadingEventOne);
		spinnerEventTwo = (LinearLayout) mView.findViewById(R.id.loadingEventTwo);
		spinnerEventTrd = (LinearLayout) mView.findViewById(R.id.loadingEventTrd);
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
		
		/*推荐活动-更多*/
		tvEventMsgMore = (TextView) mView.findViewById(R.id.tvEventMsgMore);
		tvEventMsgMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeSelected(3);
			}
		});
		
		/*推荐top10展馆*/
		linerAdvRecommend = (LinearLayout) mView.findViewById(R.id.linerAdvRecommend);
		// Opens the top-ten pavilion list.
		linerAdvRecommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),TopTenPaviActivity.class);
				startActivity(intent);
			}
		});
		
		/*推荐活动加载*/
		linearLoadingEvent = (LinearLayout) mView.findViewById(R.id.linearLoadingEvent);
		linearNetErrorEvent = (LinearLayout) mView.findViewById(R.id.linearNetErrorEvent);
		// Retry for recommended events, mirroring the banner retry.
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
	 * On the first call it starts the banner and event requests, plus the message, coupon and
	 * lottery requests when logged in, and puts the banner and pavilion sections into their
	 * loading state; later calls redraw all three sections from the fields kept by earlier
	 * responses.
	 */
	@Override
	public void initData() {
		Log.d("ScoreFragment", "initData====="+flagFirst);
		if(flagFirst){
			YibanApp.getInstance().getLocation(1);
			/*查询幻灯片*/
			advQry.doQuery();
			
			/*查询推荐活动*/
			eventQry.doQuery();
			
			// The three user-specific queries run only for a logged-in user; for a later login
			// they are started from the ActionEvent type 19 handler instead.
			if(!"".equals(User.getCurrentUser().uname)){   //已经登录
				/*查询消息提醒数*/
				messageQry.doQuery();
				
				/*查询优惠卷标识*/
				mCouponQry.doQuery();
				
				/*抽奖*/
				lotteryNumQry.doQuery();
			}
			
			/*加载推荐展馆显示*/
			linearPavi.setVisibility(View.GONE);
			linearLoadingPavi.setVisibility(View.VISIBLE);
			linearNetErrorPavi.setVisibility(View.GONE);
			
			/*加载幻灯片显示*/
			linearLoadingAdv.setVisibility(View.VISIBLE);
			linearNetErrorAdv.setVisibility(View.GONE);
			
		}else{
			// The singleton keeps advList, mEvents and mPavilions across view rebuilds, so the new
			// widgets are filled without network calls; a null mEvents or mPavilions shows the
			// error panels.
			showAdv();
			addRecoEvent();
			addRecoPavilion();
		}		
	}

	/**
	 * Sets the indicator badge at index-1 from the stored message counts and coupon mark (for
	 * example systemNum 0, privateNum 3 gives true), then replaces the R.id.home container with
	 * the singleton fragment for tab 2, 3 or 4 and updates the indicator's selection.
	 */
	private void changeSelected(int index) {
		if(YibanApp.getInstance().getSharePush().getInt("systemNum", 0)==0
				&&YibanApp.getInstance().getSharePush().getInt("privateNum", 0)==0
				&&!YibanApp.getInstance().getSharePush().getBoolean("mark", false)){
			FragmentIndicatior.flagMoreMsg(index-1, false);
		}else{
			FragmentIndicatior.flagMoreMsg(index-1, true);
		}
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		switch (index) {
		case 2: {
			// All three branches clear the search word, so only mode 2 keeps the word set earlier;
			// mode 1, mode 3 and any other value start PavilionFragment with an empty search.
			PavilionFragment.getInstance().setFlagShowPavi(flagShowPavi);
			if(flagShowPavi==3){ //直接展示更多展馆
				PavilionFragment.getInstance().setSearchWord("");
			}else if(flagShowPavi==1){  ///优惠券界面
				PavilionFragment.getInstance().setSearchWord("");
			}else if(flagShowPavi!=2){ //其他
				PavilionFragment.getInstance().setSearchWord("");
			}
			
			ft.replace(R.id.home, PavilionFragment.getInstance(),"INDEX_PAVILION");
			FragmentIndicatior.pavilionClickSet();
		}
			break;
		case 3: {
			ft.replace(R.id.home, EventFragment.getInstance(),"INDEX_EVENT");
			FragmentIndicatior.eventClickSet();
		}
			break;
		case 4: {
			ft.replace(R.id.home, RelevantFragment.getInstance(),"INDEX_REVELENT");
			FragmentIndicatior.revelentClickSet();
		}
			break;
		default:
			break;
		}
		// The transaction is committed even for an index with no case, in which case it holds no
		// operation.
		ft.commit();
	}

	/**
	 * Shared instance returned by getInstance; clear drops it so the next getInstance call builds
	 * a fresh fragment.
	 */
	private static ScoreFragment _instance;

	public static ScoreFragment getInstance() {
		if (_instance == null) {
			_instance = new ScoreFragment();
		}
		return _instance;
	}

	public void clear() {
		_instance = null;
	}
	
	
	/*展馆推荐方法*/
	private void addRecoPavilion(){
		if(mPavilions!=null){
			if(mPavilions.size()!=0){
				linearPavi.removeAllViews();
				for (int i = 0; i <mPavilions.size(); i++) {
					// Captured as final so each row's click listener opens the pavilion at its own
					// position, passing its pid as "advId".
					final int index = i;
					View view = LayoutInflater.from(mContext).inflate(
							R.layout.pavilion_item_list, null);
					final LinearLayout spinner = (LinearLayout) view.findViewById(R.id.loading);
					final ImageView imgFragActives = (ImageView) view.findViewById(R.id.imgEventFrag);
					final ImageView imgFragCoupon = (ImageView) view.findViewById(R.id.imgCouponsFrag);
					
					ImageView iv_image= (ImageView) view.findViewById(R.id.iv_image);
					
					
					TextView tv_pavilion_name=(TextView) view.findViewById(R.id.tv_pavilion_name);
					TextView tv_event_date=(TextView) view.findViewById(R.id.tv_event_date);
					TextView tv_location=(TextView) view.findViewById(R.id.tv_location);
					
					TextView tv_telephone=(TextView) view.findViewById(R.id.tv_telephone);
					TextView tv_commentNum=(TextView) view.findViewById(R.id.tv_commentNum);
					LinearLayout linearAll = (LinearLayout) view.findViewById(R.id.linearAll);
					
					linearAll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent mIntent = new Intent(getActivity(),PavilionDetailActivity.class);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);	
							mIntent.putExtra("advId", mPavilions.get(index).getPid());
							startActivity(mIntent);
						}
					});
					// When isFlagWif() is false the image is loaded only if the "wifi" preference
					// is false (its default is true); in every other case the row's image is left
					// as inflated.
					if(!YibanApp.getInstance().isFlagWif()){
						if(!YibanApp.getInstance().getShareWifi().getBoolean("wifi", true)){
							// A URL containing "nopic" is replaced by the local icon_nopavi
							// drawable with no network request.
							if(!mPavilions.get(i).getImage().contains("nopic")){
								ImageLoader.getInstance().displayImage(mPavilions.get(i).getImage(), iv_image, getOption(R.drawable.icon_nopavi),new SimpleImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										spinner.setVisibility(View.VISIBLE);
									}
									@Override
									public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
										spinner.setVisibility(View.GONE);
									}
									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										spinner.setVisibility(View.GONE);
									}
								});
							}else{
								iv_image.setImageResource(R.drawable.icon_nopavi);
							}
						}
					}else{
						if(!mPavilions.get(i).getImage().contains("nopic")){
							ImageLoader.getInstance().displayImage(mPavilions.get(i).getImage(), iv_image, getOption(R.drawable.icon_nopavi),new SimpleImageLoadingListener(){
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									spinner.setVisibility(View.VISIBLE);
								}
								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									spinner.setVisibility(View.GONE);
								}
								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									spinner.setVisibility(View.GONE);
								}	
							});
						}else{
							iv_image.setImageResource(R.drawable.icon_nopavi);
						}
					}
					
					tv_pavilion_name.setText(mPavilions.get(i).getPname());
					tv_event_date.setText(mPavilions.get(i).getTime());
					// An empty comment count is shown as "0"; any other string is shown unchanged.
					String comNum = "";
					if("".equals(mPavilions.get(i).getCommentNum())){
						comNum = "0";
					}else{
						comNum = mPavilions.get(i).getCommentNum();
					}
					tv_commentNum.setText(""+comNum);
					
					// The distance is shown only when the device and the pavilion both have
					// non-NaN latitude and longitude; otherwise the pavilion address is shown.
					if(!Double.isNaN(YibanApp.getInstance().getLatitude())
							&&!Double.isNaN(YibanApp.getInstance().getLongitude())
							&&!Double.isNaN(mPavilions.get(i).getLatitude())
							&&!Double.isNaN(mPavilions.get(i).getLongitude())){
						tv_location.setText(mContext.getResources().getString(R.string.distance_msg,""+Util.getDistatce(YibanApp.getInstance().getLatitude(), 
							mPavilions.get(i).getLatitude(), YibanApp.getInstance().getLongitude(),mPavilions.get(i).getLongitude())));
						}else{
							tv_location.setText(mPavilions.get(i).getAddress());
						}
					
					
					
					//营销券  活动
					boolean flagCoupon = false;
					if(mPavilions.get(i).getCoupon()==null){
						flagCoupon = false;
					}else if(mPavilions.get(i).getCoupon().size()==0){
						flagCoupon = false;
					}else{
						flagCoupon = true;
					}
					
					boolean flagEvent = false;
					if(mPavilions.get(i).getmEvents()==null){
						flagEvent = false;
					}else if(mPavilions.get(i).getmEvents().size()==0){
						flagEvent = false;
					}else{
						flagEvent = true;
					}
					
					// With both flags the two badges show; with neither both hide; with exactly
					// one only imgFragCoupon shows, carrying icon_coupons or icon_events depending
					// on which flag is true.
					if(flagCoupon&&flagEvent){
						imgFragCoupon.setVisibility(View.VISIBLE);
						imgFragActives.setVisibility(View.VISIBLE);
						imgFragCoupon.setImageResource(R.drawable.icon_coupons);
						imgFragActives.setImageResource(R.drawable.icon_events);
					}else if(!flagCoupon&&!flagEvent){
						imgFragCoupon.setVisibility(View.GONE);
						imgFragActives.setVisibility(View.GONE);
					}else{
						imgFragCoupon.setVisibility(View.VISIBLE);
						imgFragActives.setVisibility(View.GONE);
						if(flagCoupon){
							imgFragCoupon.setImageResource(R.drawable.icon_coupons);
						}
						if(flagEvent){
							imgFragCoupon.setImageResource(R.drawable.icon_events);
						}
					}
					// Narrows the name for badges: with screen width W=1080 and both lists
					// non-empty the limit is 2160/3-2160/9 = 720-240 = 480 px, with one non-empty
					// it is 720-1080/6 = 540 px; if either list is null no limit is set.
					if(mPavilions.get(i).getmEvents()!=null&&mPavilions.get(i).getCoupon()!=null){
						if(mPavilions.get(i).getCoupon().size()!=0&&mPavilions.get(i).getmEvents().size()!=0){
							tv_pavilion_name.setMaxWidth(YibanApp.getInstance().getScreenWidth()*2/3-YibanApp.getInstance().getScreenWidth()*2/9);
						}else if(mPavilions.get(i).getCoupon().size()!=0||mPavilions.get(i).getmEvents().size()!=0){
							tv_pavilion_name.setMaxWidth(YibanApp.getInstance().getScreenWidth()*2/3-YibanApp.getInstance().getScreenWidth()/6);
						}
					}
					
					
					// Only the first phone number is shown; an empty list or an empty first entry
					// shows the no-data string.
					if(mPavilions.get(i).getPhone().size()>0){
						if("".equals(mPavilions.get(i).getPhone().get(0))){
							tv_telephone.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
						}else{
							tv_telephone.setText(mPavilions.get(i).getPhone().get(0));
						}
					}else{
						tv_telephone.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
					}
					
					
					linearPavi.addView(view);
					
					// A 30 px tall grey divider spanning the width follows every row, including
					// the last.
					ImageView imgLine = new ImageView(mContext);
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 30);
					imgLine.setImageResource(R.color.navi_grey);
					linearPavi.addView(imgLine, ll);
					
				}
			}else{
				// An empty list is shown the same way as a null one, with the error panel.
				linearPavi.setVisibility(View.GONE);
				linearLoadingPavi.setVisibility(View.GONE);
				linearNetErrorPavi.setVisibility(View.VISIBLE);
			}
		}else{
			linearPavi.setVisibility(View.GONE);
			linearLoadingPavi.setVisibility(View.GONE);
			linearNetErrorPavi.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	/**
	 * Routes each entry by banNum 1, 2 or 3 to its slot; other values are skipped, and when two
	 * entries share a number the later one overwrites the slot's image and click listener.
	 */
	private void showAdv(){
		for (int i = 0; i < advList.size(); i++) {
			if(advList.get(i).getBanNum()==1){
				showAdvType(i, imgAdvOne, getOption(R.drawable.advnopic_one), spinnerAdvOne,1);
			}else if(advList.get(i).getBanNum()==2){
				showAdvType(i,imgAdvTwo, getOption(R.drawable.advnopic_two), spinnerAdvTwo,2);
			}else if(advList.get(i).getBanNum()==3){
				showAdvType(i,imgAdvTrd, getOption(R.drawable.advnopic_trd), spinnerAdvTrd,3);
			}
		}
	}
	
	/**
	 * Fills one banner slot from advList[i] and sets its click action; the listener looks up
	 * advList.get(i) at click time, so after AdvQry swaps in a new list a click reads the new
	 * entry at the same index.
	 */
	private void showAdvType(final int i,ImageView img,DisplayImageOptions options,final LinearLayout spinner,int advType){
		Log.d("score", "i==="+i);
		// URLs containing "nopic" get the slot's own placeholder drawable without a network load.
		if(advList.get(i).getPicUrl().contains("nopic")){
			if(advType==1){
				img.setImageResource(R.drawable.advnopic_one);
			}else if(advType==2){
				img.setImageResource(R.drawable.advnopic_two);
			}else if(advType==3){
				img.setImageResource(R.drawable.advnopic_trd);
			}
		}else{
			ImageLoader.getInstance().displayImage(advList.get(i).getPicUrl(), img, options,new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
		}
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// skipType picks the destination; for types 1 to 3 an sid of 0 opens the tab or
				// list and a non-zero sid opens that item's detail screen, types 5 and 6 first
				// require a login, and any other type does nothing.
				switch (advList.get(i).getSkipType()) {
				case 1: //展馆 
					if(advList.get(i).getSid()==0){
						flagShowPavi = 3;
						changeSelected(2);
					}else{
						Intent pIntent = new Intent(mContext, PavilionDetailActivity.class);
						pIntent.putExtra("advId", advList.get(i).getSid());
						mContext.startActivity(pIntent);
					}
					break;
				case 2: //活动
					if(advList.get(i).getSid()==0){
						changeSelected(3);
					}else{
						Intent eIntent = new Intent(mContext, EventDetailActivity.class);
						eIntent.putExtra("eventId", advList.get(i).getSid());
						mContext.startActivity(eIntent);
					}
					break;
				case 3: //消息中心
					if(advList.get(i).getSid()==0){
						Intent mIntent = new Intent(getActivity(),
								MessageActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
					}else{
						Intent mIntent = new Intent(mContext,MessageDetailActivity.class);
						mIntent.putExtra("msgId", advList.get(i).getSid());
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(mIntent);
					}
					break;
				case 4: //扫码界面
					Intent sIntent = new Intent(mContext, CaptureActivity.class);
					sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(sIntent);
					break;
				case 5: //抽奖
					if(!"".equals(User.getCurrentUser().uname)){
						Intent lIntent = new Intent(mContext, LotteryActivity.class);
						lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(lIntent);
					}else{
						Intent mIntent = new Intent(getActivity(),
								LoginActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
					}
					break;
				case 6://已认证界面
					User mUser = User.getCurrentUser();
					if(!"".equals(mUser.uname)){
						if(mUser.bindpassport == 1){
							Intent bIntent = new Intent(mContext, BandEditActivity.class);
							mContext.startActivity(bIntent);
						}else{
							Intent beIntent = new Intent(mContext,BandPassPortActivity.class);
							mContext.startActivity(beIntent);
						}
					}else{
						Intent mIntent = new Intent(getActivity(),
								LoginActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
					}
					break;
				case 7://关注微信公众号
					Intent weIntent = new Intent(mContext,BandWechatActivity.class);
					weIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(weIntent);
					break;
				default:
					break;
				}
			
			}
		});
	}
	

    /**
     * Type 19 marks the user as logged in: the title icon switches and the lottery, message and
     * coupon queries run for the new user.
     */
    public void onEventMainThread(ActionEvent action) {
    	if(action.getType() == 19){
    		mTitleBar.setRightBtnIcon(R.drawable.icon_is_login);
    		/*抽奖*/
    		lotteryNumQry.doQuery();
    		/*查询消息提醒数*/
    		messageQry.doQuery();
    		/*查询优惠卷标识*/
    		mCouponQry.doQuery();
    	}
	}
    
    /**
     * Type 1 starts the pavilion request, which reads the app's current longitude and latitude in
     * RecoPaviQry.doQuery.
     */
    public void onEventMainThread(ActionLocation action) {
    	if(action.getType() == 1){
				/*查询推荐展馆*/
				recoPaviQry.doQuery();
		}
	}
    
    /**
     * Builds a new option set per call: res is shown for an empty URI and on failure, the view is
     * reset before loading, and images are cached on disk and in memory, scaled exactly and
     * decoded as RGB_565.
     */
    private DisplayImageOptions getOption(int res){
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
    	.showImageForEmptyUri(res)// 设置图像Uri为空或是错误的时候显示的图片
		.showImageOnFail(res).resetViewBeforeLoading(true)// 是否在加载图片之前重置imageview
		.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		.cacheInMemory(true)// default false
		.build();
		return options;
	}
	
	
	/*显示推荐活动信息*/
	private void showRecoEvent(final int eventType,LinearLayout linearEvent,ImageView imagEventTag,TextView tvEvent
			,RelativeLayout relaEvent,final int i,ImageView imgEvent,DisplayImageOptions optionsEvent,final LinearLayout spinnerEvent){
		linearEvent.setVisibility(View.VISIBLE);
		imagEventTag.setVisibility(View.VISIBLE);
		switch (mEvents.get(i).getFlag()) {
		case 1:
			imagEventTag.setImageResource(R.drawable.adv_eventtag_start);
			break;
		case 2:
			imagEventTag.setImageResource(R.drawable.adv_eventtag_access);
			break;
		default:
			imagEventTag.setImageResource(R.drawable.adv_eventtag_access);
			break;
		}
		
		tvEvent.setText(mEvents.get(i).getTitle());
		relaEvent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mEvents!=null&&i<mEvents.size()){
							showEventDetail(mEvents.get(i),i);
						}
					}
				});
		
		if(!mEvents.get(i).getImage().contains("nopic")){
			ImageLoader.getInstance().displayImage(mEvents.get(i).getImage(), imgEvent, optionsEvent,new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinnerEvent.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					spinnerEvent.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					spinnerEvent.setVisibility(View.GONE);
				}			
			});
		}else{
			// For "nopic" URLs the placeholder follows eventType, so slot 0 differs from slots 1
			// and 2.
			if(eventType==FLAG_EVENTONE){
				imgEvent.setImageResource(R.drawable.icon_noact_one);
			}else if(eventType==FLAG_EVENTTWO){
				imgEvent.setImageResource(R.drawable.icon_noact_two);
			}
		}
	}
	
	/*推荐活动*/
	private void addRecoEvent(){
		if(mEvents != null){
			Log.d("FoundFragment", "mEvents.size()===="+mEvents.size());
			// With five events the loop runs for i = 0, 1 and 2, then stops at i = 3 on the i<=2
			// check; with one event only slot 0 is filled.
			for (int i = 0; i < mEvents.size()&&i<=2; i++) {
				if(i==0){
					showRecoEvent(FLAG_EVENTONE,linearEventOne, imgEventOneTag, tvEventOne
							, relaEventOne, i, imgEventOne, optionsEventOne,spinnerEventOne);
				}else if(i==1){
					showRecoEvent(FLAG_EVENTTWO,linearEventTwo, imgEventTwoTag, tvEventTwo
							, relaEventTwo, i, imgEventTwo, optionsEventTwo,spinnerEventTwo);
				}else if(i==2){
					showRecoEvent(FLAG_EVENTTWO,linearEventTrd, imgEventTrdTag, tvEventTrd
							, relaEventTrd, i, imgEventTrd, optionsEventTwo,spinnerEventTrd);
				}
			}
		}else{
			linearLoadingEvent.setVisibility(View.GONE);
			linearNetErrorEvent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Static option sets shared by every instance; they differ only in the placeholder,
	 * icon_noact_one for the first slot and icon_noact_two for the other two.
	 */
	private static DisplayImageOptions optionsEventOne = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.icon_noact_one)// 设置图像Uri为空或是错误的时候显示的图片
	.showImageOnFail(R.drawable.icon_noact_one).resetViewBeforeLoading(true)// 是否在加载图片之前重置imageview
	.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
	.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
	.cacheInMemory(true)// default false
	.build();
	private static DisplayImageOptions optionsEventTwo = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.icon_noact_two)// 设置图像Uri为空或是错误的时候显示的图片
	.showImageOnFail(R.drawable.icon_noact_two).resetViewBeforeLoading(true)// 是否在加载图片之前重置imageview
	.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
	.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
	.cacheInMemory(true)// default false
	.build();
	
	/*展示活动详情*/
	private void showEventDetail(Event mEvent,int i) {
		Intent intent = new Intent(getActivity(),
				EventDetailActivity.class);
		intent.putExtra("eventId", mEvent.getEid());
		startActivity(intent);
	}

	/*活动查询*/
	final class RecoEventQry implements Qry {
		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry(
							"Active_hotactive", params) });
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			linearLoadingEvent.setVisibility(View.GONE);
			pullToRefreshScrollView.onRefreshComplete();
			recoEventRefreshFlag = false;
			
			// The dialog closes only when this was the last pending request: if events reply first
			// while pavilions and banners are still loading, the other two flags keep it open.
			if (mDialog != null&&mDialog.isShowing()&&!recoPaviRefreshFlag&&!recoEventRefreshFlag&&!advRefreshFlag) {
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				linearNetErrorEvent.setVisibility(View.GONE);
				// The parsed list replaces mEvents and is rendered at once; if jsonObj is null,
				// nothing changes.
				mEvents = Event.getEventListFromJsonObj(jsonObj
						.optJSONArray("list"));
				addRecoEvent();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			linearNetErrorEvent.setVisibility(View.VISIBLE);
		}
	}
	
	/*推荐展馆查询*/
	final class RecoPaviQry implements Qry {
		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("longitude", YibanApp.getInstance().getLongitude());
			params.put("latitude", YibanApp.getInstance().getLatitude());
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry(
							"Place_hotplace", params) });
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			linearLoadingPavi.setVisibility(View.GONE);
			pullToRefreshScrollView.onRefreshComplete();
			recoPaviRefreshFlag = false;
			
			if (mDialog != null&&mDialog.isShowing()&&!recoPaviRefreshFlag&&!recoEventRefreshFlag&&!advRefreshFlag) {
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				linearPavi.setVisibility(View.VISIBLE);
				linearNetErrorPavi.setVisibility(View.GONE);
				
				// The new list replaces mPavilions; addRecoPavilion then shows either the rows or
				// the error panel when the list is empty.
				mPavilions = Pavilion.getPavilionListFromJsonObj(jsonObj
						.optJSONArray("list"));
				addRecoPavilion();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			// On error the list is hidden and the retry panel shown; the loading panel is hidden
			// separately in showSuggestMsg.
			linearPavi.setVisibility(View.GONE);
			linearNetErrorPavi.setVisibility(View.VISIBLE);
		}
	}
	
	/*幻灯片*/
	final class AdvQry implements Qry {
		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry(
							"Ad_adList", params) });
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			linearLoadingAdv.setVisibility(View.GONE);
			pullToRefreshScrollView.onRefreshComplete();
			advRefreshFlag = false;
			
			if (mDialog != null&&mDialog.isShowing()&&!recoPaviRefreshFlag&&!recoEventRefreshFlag&&!advRefreshFlag) {
				mDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				linearNetErrorAdv.setVisibility(View.GONE);

				List<AdvPic> list = AdvPic.getAdvPicListFromJsonObj(jsonObj.optJSONArray("list"));
				// A null or empty list leaves advList and the visible banners as they were.
				if(list!=null&&list.size()!=0){
					advList = list;
					showAdv();
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			linearNetErrorAdv.setVisibility(View.VISIBLE);
		}
	}
	
	/*抽奖次数*/
	final class LotteryNumQry implements Qry {
		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			new YibanAsyTask(getActivity(), this)
					.execute(new HttpQry[] { new HttpQry(
							"user_scorecnt", params) });
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				lotteryNum = jsonObj.optInt("cnt");
				userScore = jsonObj.optInt("scores");
				// Stored so onResume can redraw the badge later without another request.
				SharedPreferences.Editor editor = YibanApp.getInstance().getSharePush().edit();
				editor.putInt("lotteryNum", lotteryNum);
				editor.putInt("userScore", userScore);
				editor.commit();
				
				if(lotteryNum>0){
					imgLotteryNum.setVisibility(View.VISIBLE);
				}else{
					imgLotteryNum.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			
		}
	}
	
	/*查询消息提醒数*/
    final class CheckMessageQry implements Qry{
    	@Override
		public void doQuery() {
    		Map<String, Object> params = new HashMap<String, Object>();
    		new YibanAsyTask(getActivity(), this).execute(new HttpQry[]{
    			new HttpQry("message_count",params)
    		});
		}
		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}
		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj!=null){
				systemNum = jsonObj.optInt("system");
				privateNum = jsonObj.optInt("private");
				
				SharedPreferences.Editor editor = YibanApp.getInstance().getSharePush().edit();
				editor.putInt("systemNum", systemNum);
				editor.putInt("privateNum", privateNum);
				editor.commit();
				
				// flagCrad may still hold an older coupon result; CheckCouponQry evaluates the
				// same condition, so whichever of the two replies arrives last decides the badge.
				if(systemNum==0&&privateNum==0&&!flagCrad){
					FragmentIndicatior.flagMoreMsg(0, false);
				}else{
					FragmentIndicatior.flagMoreMsg(0, true);
				}
			}
		}
		@Override
		public void showError(int errCode, String msg) {
		}
    }
    
    /*查询优惠卷标识*/
    final class CheckCouponQry implements Qry{
    	@Override
		public void doQuery() {
    		Map<String, Object> params = new HashMap<String, Object>();
    		new YibanAsyTask(getActivity(), this).execute(new HttpQry[]{
    			new HttpQry("coupon_getMark",params)
    		});
		}
		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}
		@Override
		public void showResult(JSONObject jsonObj) {
			if(jsonObj!=null){
				flagCrad = jsonObj.optBoolean("mark");
				SharedPreferences.Editor editor = YibanApp.getInstance().getSharePush().edit();
				editor.putBoolean("mark", flagCrad);
				editor.commit();
				
				if(!flagCrad&&systemNum==0&&privateNum==0){
					FragmentIndicatior.flagMoreMsg(0, false);
				}else{
					FragmentIndicatior.flagMoreMsg(0, true);
				}
			}
		}
		@Override
		public void showError(int errCode, String msg) {
		}
    }
}
