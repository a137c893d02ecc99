/*
 * Shows a four-page guide inside a full-screen popup and animates the current user's statistics as
 * rising numbers. setViewStatus builds the popup and its ViewPager, then posts delayed messages to
 * mHandler: what 1 shows the popup centred over txt_Activity, and what 2, posted only when a user
 * exists, animates the first page's number. Each later page selection animates that page's value.
 * The last page's pass image records the user's uname through DBHelper, then opens HomeActivity
 * and finishes. onPageDestroy drops pending messages and dismisses the popup.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.db.DBHelper;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.widget.RiseNumberTextView;

import java.util.ArrayList;

public class BigDataActivity extends BaseActivity{

	private ArrayList<View> mViews;
	private ViewPager mViewPager;
	private PopupWindow mPopupWindow;
	private View mPopupView;
	private RiseNumberTextView tvOneTime;
	private RiseNumberTextView tvTwoTime;
	private RiseNumberTextView tvTrdTime;
	private RiseNumberTextView tvLastTime;

	private View viewOne,viewTwo,viewThree,viewLast;
	private LinearLayout reBackLayout;

	private DBHelper dbHelper;
	private User user;

	@Override
	public void onPageResume() {
		super.onPageResume();
		// 统计页面
		MobclickAgent.onPageStart(TAG);
		// 统计时长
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

	}

	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_guide);

		dbHelper = DBHelper.getInstance(getApplicationContext());

		// user may be null. Message 2 is posted, and page selections animate, only when it is
		// non-null.
		user = User.getCurrentUser();

	}

	@Override
	public void setViewStatus() {

		initHeadView();

		initViewPager();

		// initHeadView must run before this, because message 1 uses mPopupWindow. The 500 ms delay
		// shows the popup half a second after setup.
		Message msg = new Message();

		msg.what = 1;

		mHandler.sendMessageDelayed(msg,500);
	}

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				// 设置显示动画
				mPopupWindow.setAnimationStyle(R.style.anim);
				// 居中显示
				mPopupWindow.showAtLocation((View) findViewById(R.id.txt_Activity), Gravity.CENTER,0, 0);
			} else if (msg.what == 2) {
				// "".equals(null) is false, so the null check after it still guards the parse. For
				// example, dayNum "12" animates tvOneTime to 12 over 1000 ms.
				if (!"".equals(user.dayNum) && user.dayNum != null) {
					initTextNum(tvOneTime, Integer.valueOf(user.dayNum));
				}
			}

		}
	};

	/**
	 * Inflates the popup layout and later wraps it in a focusable PopupWindow with -1
	 * (MATCH_PARENT) width and height. mViewPager comes from this popup view, so this must run
	 * before initViewPager.
	 */
	private void initHeadView() {
		// 查找要弹出的视图
		mPopupView = getLayoutInflater().inflate(R.layout.popupwindow, null);
		mViewPager = (ViewPager) mPopupView.findViewById(R.id.pager);

		reBackLayout = (LinearLayout) mPopupView.findViewById(R.id.relaOut);

		// Pressing back inside the popup dismisses it and finishes the activity. Returning false
		// leaves the event unconsumed.
		reBackLayout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mPopupWindow.dismiss();
						finish();
					}
				}
				return false;
			}
		});
		// 创建一个PopuWidow对象
		mPopupWindow = new PopupWindow(mPopupView, -1, -1, true);

	}

	/**
	 * Restarts the rise to num over 1000 ms. It is called on every selection of a page, so
	 * returning to a page replays its animation. The end listener does nothing.
	 */
	private void initTextNum(RiseNumberTextView teText,int num){
		teText.withNumber(num);
		teText.setDuration(1000);
		teText.start();
		teText.setOnEnd(new RiseNumberTextView.EndListener() {
			@Override
			public void onEndFinish() {
			}
		});
	}

	private void initViewPager() {
		viewOne= LayoutInflater.from(this).inflate(R.layout.guide_one,null);
		viewTwo= LayoutInflater.from(this).inflate(R.layout.guide_two,null);
		viewThree= LayoutInflater.from(this).inflate(R.layout.guide_three,null);
		viewLast= LayoutInflater.from(this).inflate(R.layout.guide_last,null);

		tvOneTime = (RiseNumberTextView)viewOne.findViewById(R.id.tvOneTime);
		tvTwoTime = (RiseNumberTextView)viewTwo.findViewById(R.id.tvTwoTime);
		tvTrdTime = (RiseNumberTextView)viewThree.findViewById(R.id.tvTrdTime);
		tvLastTime = (RiseNumberTextView)viewLast.findViewById(R.id.tvLastTime);

		ImageView imgPass = (ImageView)viewLast.findViewById(R.id.imgPass);
		imgPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Re-reads the current user rather than using the field, and passes its uname to
				 // dbHelper.addNewGuide before leaving for HomeActivity.
				 User user= User.getCurrentUser();
				dbHelper.addNewGuide(user.uname);
				mPopupWindow.dismiss();
				Intent intent =new Intent(getActivity(),HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// The insertion order fixes the positions that onPageSelected maps to User fields: 0
		// dayNum, 1 allScore, 2 ucOnline, 3 activeNum.
		mViews = new ArrayList<View>();
		mViews.add(viewOne);
		mViews.add(viewTwo);
		mViews.add(viewThree);
		mViews.add(viewLast);

		mViewPager.setAdapter(new MyPagerAdapter());
		mViewPager.setOnPageChangeListener(new MyPagerChangeListener());
		// ViewPager does not call onPageSelected for the initially shown page 0, so its number is
		// animated through message 2 instead.
		if(user!=null){
			Message msg =new Message();
			msg.what =2;
			mHandler.sendMessageDelayed(msg,500);
		}

	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		// Clearing every pending message stops a delayed what 1 or what 2 from touching the popup
		// after destruction.
		mHandler.removeCallbacksAndMessages(null);
		if (mPopupWindow != null) mPopupWindow.dismiss();
		
	}


	private class MyPagerAdapter extends PagerAdapter {

		// 销毁arg1位置的页面
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mViews.get(arg1));
		}

		// 给position位置添加一个页面
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));
			// Each page object is the prebuilt view itself, which is why isViewFromObject can
			// compare by identity.
			return mViews.get(position);
		}

		// 获取当前窗体界面数
		@Override
		public int getCount() {
			return mViews.size();
		}

		// 判断是否由对象生成过界面
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it is given.
			return null;
		}
	}
	
	private class MyPagerChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			Log.d(TAG, "onPageScrollStateChanged====="+arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			Log.d(TAG, "onPageScrolled arg0==="+arg0);
		}

		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "onPageSelected position==="+position);
			// Without a user, no page animates.
			if (user == null) return;
			// Each position parses its own User string field, and an empty or null value leaves
			// that page's number unchanged.
			if (position == 0) {
				if (user.dayNum != null && !"".equals(user.dayNum)){
					initTextNum(tvOneTime, Integer.valueOf(user.dayNum));}
			}else if(position == 1){
				if (user.allScore != null && !"".equals(user.allScore)){
					initTextNum(tvTwoTime, Integer.valueOf(user.allScore));}
			}else if(position == 2){
				if (user.ucOnline != null && !"".equals(user.ucOnline)){
					initTextNum(tvTrdTime, Integer.valueOf(user.ucOnline));}
			}else if(position == 3){
				if (user.activeNum != null && !"".equals(user.activeNum)){
					initTextNum(tvLastTime, Integer.valueOf(user.activeNum));}
			}
		}
		
	}

}
