/*
 * Builds one coloured text page for each entry of PAGES into a ViewPager, then keeps a page
 * counter and the finish button up to date as the user swipes. The finish button appears only on
 * the last page. It stores the guide flag in the guide preferences, starts HomeActivity and closes
 * this screen so Back does not return to the guide.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.util.Util;

import java.util.ArrayList;

/**
 * 新用户引导页
 * Shown by StartActivity to a new user (no cached account, or one the server does not flag as an
 * old user) until the guide has been gone through once: a few pages to swipe, the last with a
 * button that stores guide.flagnew = true and opens HomeActivity.
 */
public class GuideActivity extends BaseActivity {

	/** 每页的标题和说明 */
	private static final String[][] PAGES = {
			{ "场馆", "查找身边的场馆，到馆签到赢取积分，还能领取场馆优惠券" },
			{ "活动", "按分类、区域和时间浏览活动，在线报名，上传活动照片" },
			{ "积分", "参加活动、签到和答题都能获得积分，积分可以参与抽奖" } };

	/**
	 * Matched to PAGES by index, so it needs at least as many entries as PAGES has rows, or
	 * createPage throws for the missing colour.
	 */
	private static final int[] PAGE_COLORS = { R.color.new_guide_one, R.color.new_guide_two,
			R.color.new_guide_trd };

	private ViewPager mViewPager;
	private TextView tvIndex;
	private Button btnDone;
	private ArrayList<View> mViews;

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
		setContentView(R.layout.activity_guide);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// BigDataActivity anchors its popup on this view; here it shows the page number
		tvIndex = (TextView) findViewById(R.id.txt_Activity);
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toHome();
			}
		});
	}

	@Override
	public void setViewStatus() {
		// All pages are built once up front; the adapter adds and removes these same view objects
		// instead of building new ones.
		mViews = new ArrayList<View>();
		for (int i = 0; i < PAGES.length; i++) {
			mViews.add(createPage(i));
		}
		mViewPager.setAdapter(new GuidePagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The first page does not trigger onPageSelected, so the counter and button are set for
		// page 0 by hand.
		showIndex(0);
	}

	private View createPage(int index) {
		TextView page = new TextView(this);
		page.setGravity(Gravity.CENTER);
		// The padding is in raw pixels, so the side margin looks smaller on denser screens.
		page.setPadding(60, 0, 60, 0);
		// setTextSize with one argument takes scaled pixels.
		page.setTextSize(18);
		// 12 pixels are added to each line, with a multiplier of 1.
		page.setLineSpacing(12, 1);
		page.setTextColor(getResources().getColor(R.color.white));
		page.setBackgroundColor(getResources().getColor(PAGE_COLORS[index]));
		// Puts the title, a blank line and then the description in one centred text.
		page.setText(PAGES[index][0] + "\n\n" + PAGES[index][1]);
		return page;
	}

	/** 页码；最后一页显示进入按钮 */
	private void showIndex(int position) {
		// Position 0 of three pages shows "1/3".
		tvIndex.setText((position + 1) + "/" + mViews.size());
		// With three pages, only position 2 shows the button.
		btnDone.setVisibility(position == mViews.size() - 1 ? View.VISIBLE : View.GONE);
	}

	/** 引导已看过，进入首页 */
	private void toHome() {
		// commit writes synchronously, so the flag is stored before HomeActivity starts and
		// StartActivity can see it on the next launch.
		SharedPreferences.Editor editor = YibanApp.getInstance().getShareGuide().edit();
		editor.putBoolean(Util.FLAG_NEWGUIDE, true);
		editor.commit();
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack.
		finish();
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the same view it adds, which isViewFromObject compares against.
			container.addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the stored view for that position; it works the same as removing the passed
			// object, because both are the same view.
			container.removeView(mViews.get(position));
		}
	}
}
