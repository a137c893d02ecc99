/*
 * Shows a multi-day itinerary screen: a title, a collapsible description, a row of day tabs and,
 * below them, one expandable card per stop of the chosen day, each card loading HTML into a web
 * view. The intent's eventType (1, 2 or 3) picks the variant: the title, the highlight drawable
 * for the selected day tab, and which card layout and expand behaviour addContent builds. initView
 * builds sample data (six days, where day i has i+1 stops) and finds the views; setViewStatus then
 * fills the text, builds the day tabs and shows day 0. Tapping a day tab re-highlights the tabs
 * and calls addContent for that day, which rebuilds every card and resets the per-stop open flags
 * in stepMap. Card child views are found again later through string tags built from the stop
 * index, and page start and pause are reported to Umeng analytics.
 */
package com.telratra.boya.mvc.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.mvc.model.DayFound;
import com.telratra.boya.mvc.model.SpecialStep;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.NoScrollWebview;
import com.telratra.boya.widget.SyncHscrollView;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpecialActivity extends BaseActivity {
	TextView tvPavi, tvDesc;
	ImageView imgMore;
	LinearLayout linearDay, linearContent, linearDayLess;
	private CustomTitleBar mTitleBar;
	SyncHscrollView hsScrollView;
	private Context mContext;
	/**
	 * Stops per day, keyed by zero-based day index; addContent(pos) reads stepList.get(pos), so
	 * every index a day tab can report needs an entry here.
	 */
	private HashMap<Integer, List<SpecialStep>> stepList;
	/**
	 * Day tabs in display order; a tab's tag is its index in this list, and isFlagSel marks the
	 * tab drawn highlighted when the tabs are built.
	 */
	private List<DayFound> dayList;
	/**
	 * Open or closed flag for each stop card of the day now shown, keyed by stop index; addContent
	 * sets each entry to false and each expand click flips one.
	 */
	private HashMap<Integer, Boolean> stepMap;
	/**
	 * Zero-based index of the day tab tapped last, read from the tab's Integer tag.
	 */
	private int stepPos;
	private static final int SHRINK_UP_STATE = 1;
	private static final int SPREAD_STATE = 2;
	/**
	 * Static, so one value is shared by every instance of this screen; setViewStatus resets it to
	 * collapsed each time the screen is set up.
	 */
	private static int mState = SHRINK_UP_STATE;
	/**
	 * Values 1, 2 and 3 select the variant everywhere below; it is 0 when the extra is missing,
	 * which gives the family title, no highlighted day and no cards from addContent.
	 */
	private int eventType;

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		eventType = intent.getIntExtra("eventType", 0);
	}

	@Override
	public void onPageResume() {
		super.onPageResume();
		// Umeng page tracking: the page named by TAG and the session start here and are closed by
		// onPageEnd and onPause in onPagePause.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(getActivity());
	}

	/**
	 * Static handler whose only use here is to delay the description line-count check until the
	 * text has been laid out.
	 */
	private static Handler mHandler = new Handler() {
	};

	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_special);
		mContext = this;
		// Created fresh on each initView; addContent fills it for the day shown.
		stepMap = new HashMap<Integer, Boolean>();
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		// initBar reads eventType, so initIntentParam has to have run before initView for the
		// right title to appear.
		initBar();
		dayList = new ArrayList<DayFound>();
		stepList = new HashMap<Integer, List<SpecialStep>>();
		// Six sample days named "第N天"; only the first is marked selected, so day 0's tab starts
		// highlighted, matching the addContent(0) call at the end of setViewStatus.
		for (int i = 0; i < 6; i++) {
			DayFound dayFound = new DayFound();
			dayFound.setName("第" + (i + 1) + "天");
			if (i == 0) {
				dayFound.setFlagSel(true);
			} else {
				dayFound.setFlagSel(false);
			}
			dayList.add(dayFound);
		}
		// Day i gets i+1 sample stops; for example day index 2 gets stops "第1站" to "第3站". Each
		// stop's content is the day number followed by the same HTML block from Util.transHtml.
		for (int i = 0; i < 6; i++) {
			List<SpecialStep> tmpList = new ArrayList<SpecialStep>();
			for (int j = 0; j < i + 1; j++) {
				SpecialStep specialStep = new SpecialStep();
				specialStep.setTitle("第" + (j + 1) + "站");
				specialStep
						.setContent((i + 1)
								+ Util.transHtml("<p>代表园林：拙政园</p><p> 作为“名园之城”的苏州有“江南园林甲天下，苏州园林甲江南”的美称。"
										+ "其中网师园、狮子林、拙政园、留园称为苏州的“四大园林”。拙政园，与留园、北京颐和园、承德避暑山庄并称为中国四大名园。是江南园林的代表，堪称中国私家园林经典。更值得一提的是，拙政园旅游四季皆宜，春观杜鹃夏观荷，"
										+ " 秋观芙蓉冬观梅。但由于拙政园依水而建，夏季有水之处便有荷花，堪称胜景。</p>"
										+ "<p style=\"line-height:2em;\"><br /></p>"
										+ "<p style=\"text-align:center;\"><img src=\"http://www.museum.example/main/dianping/images/upload/60261435051054.png\" "
										+ "style=\"float:none;\" border=\"0\" hspace=\"0\" vspace=\"0\" /><br /></p>"));
				tmpList.add(specialStep);
			}
			// Keys run 0 to 5, the same indices the day tabs carry as tags.
			stepList.put(i, tmpList);
		}

		tvPavi = (TextView) findViewById(R.id.tvPavi);
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		imgMore = (ImageView) findViewById(R.id.imgMore);
		linearDayLess = (LinearLayout) findViewById(R.id.linearDayLess);
		linearDay = (LinearLayout) findViewById(R.id.linearDay);
		linearContent = (LinearLayout) findViewById(R.id.linearContent);
		hsScrollView = (SyncHscrollView) findViewById(R.id.hsDay);
	}

	@Override
	public void setViewStatus() {
		super.setViewStatus();
		tvPavi.setText("上海博物馆");
		tvDesc.setText("简介简介简介简介简介简介简介简介简介简介"
				+ "简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简"
				+ "介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介"
				+ "简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简"
				+ "介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介简介");
		tvDesc.requestLayout();
		// Starts collapsed; the static field may still hold SPREAD_STATE from an earlier instance.
		mState = SHRINK_UP_STATE;

		// 监测展览文字是否被隐藏
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// After 500 ms the text has had a layout pass; exactly three lines is taken to
				// mean the text reaches the collapsed limit, so the expand arrow shows, and any
				// other count hides it.
				if (tvDesc.getLineCount() == 3) {
					imgMore.setVisibility(View.VISIBLE);
				} else {
					imgMore.setVisibility(View.GONE);
				}
			}
		}, 500);

		imgMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles between collapsed (three lines, open icon) and expanded (no line limit,
				// close icon); requestLayout makes the TextView measure again with the new limit.
				if (mState == SPREAD_STATE) {
					tvDesc.setMaxLines(3);
					tvDesc.requestLayout();
					imgMore.setImageResource(R.drawable.found_desc_open);
					mState = SHRINK_UP_STATE;
				} else if (mState == SHRINK_UP_STATE) {
					tvDesc.setMaxLines(Integer.MAX_VALUE);
					tvDesc.requestLayout();
					imgMore.setImageResource(R.drawable.found_desc_close);
					mState = SPREAD_STATE;
				}
			}
		});

		// With more than three days the tabs go in the horizontal scroller at 3/10 of the screen
		// width each, so a little over three show at once and the rest scroll; three or fewer use
		// the fixed row at a third of the width each.
		if (dayList.size() > 3) {
			hsScrollView.setVisibility(View.VISIBLE);
			linearDayLess.setVisibility(View.GONE);
			// 展览时间
			linearDay.removeAllViews();
			for (int i = 0; i < dayList.size(); i++) {
				// Example: a screenWidth of 1080 gives a 324 px cell and a 314 px text view, which
				// with its 5 px left and right margins fills the cell.
				LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(
						YibanApp.getInstance().screenWidth * 3 / 10,
						LinearLayout.LayoutParams.MATCH_PARENT);
				LinearLayout linearLayout = new LinearLayout(mContext);
				linearLayout.setLayoutParams(lpDay);

				LinearLayout.LayoutParams txDay = new LinearLayout.LayoutParams(
						YibanApp.getInstance().screenWidth * 3 / 10 - 10,
						LinearLayout.LayoutParams.MATCH_PARENT);
				txDay.setMargins(5, 10, 5, 0);
				TextView textView = new TextView(mContext);
				textView.setTextSize(18);
				textView.setPadding(0, 0, 0, 15);
				textView.setTextColor(mContext.getResources().getColor(
						R.color.found_day));
				textView.setLayoutParams(txDay);
				// A selected tab gets the variant's drawable; an eventType outside 1 to 3 leaves
				// it with no background.
				if (dayList.get(i).isFlagSel()) {
					if (eventType == 2) {
						textView.setBackground(mContext.getResources()
								.getDrawable(R.drawable.tvday_bg));
					} else if (eventType == 3) {
						textView.setBackground(mContext.getResources()
								.getDrawable(R.drawable.tvday_team_bg));
					} else if (eventType == 1) {
						textView.setBackground(mContext.getResources()
								.getDrawable(R.drawable.tvday_family_bg));
					}
				} else {
					textView.setBackground(null);
				}
				textView.setGravity(Gravity.CENTER);
				if (i < dayList.size()) {
					textView.setText(dayList.get(i).getName());
				}
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag is the tab's day index. Each child of linearDay is a wrapper
						// holding one tab, and tags run 0 to count-1, so looking up tag k for each
						// child reaches every tab; only the tapped one keeps a background.
						stepPos = (Integer) v.getTag();
						Log.d("SpecialAdapter", "stepPos=====" + stepPos);
						for (int k = 0; k < linearDay.getChildCount(); k++) {
							TextView tmp = (TextView) linearDay
									.findViewWithTag(k);
							if (tmp != null) {
								if (stepPos == k) {
									if (eventType == 2) {
										tmp.setBackground(mContext
												.getResources().getDrawable(
														R.drawable.tvday_bg));
									} else if (eventType == 3) {
										tmp.setBackground(mContext
												.getResources()
												.getDrawable(
														R.drawable.tvday_team_bg));
									} else if (eventType == 1) {
										tmp.setBackground(mContext
												.getResources()
												.getDrawable(
														R.drawable.tvday_family_bg));
									}
								} else {
									tmp.setBackground(null);
								}
							}
						}
						// Rebuilds the stop cards below for the chosen day.
						addContent(stepPos);
					}
				});
				// The tag is set after the listener but is read only when a click happens, by
				// which time it is in place.
				textView.setTag(i);
				linearLayout.addView(textView);
				linearDay.addView(linearLayout);

			}

		} else if (dayList.size() == 1) {
			// One day: a single fixed cell tagged 0, with no click listener, since there is no
			// other day to switch to.
			linearDayLess.removeAllViews();
			hsScrollView.setVisibility(View.GONE);
			linearDayLess.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(
					YibanApp.getInstance().screenWidth / 3,
					LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout linearLayout = new LinearLayout(mContext);
			linearLayout.setLayoutParams(lpDay);

			LinearLayout.LayoutParams txDay = new LinearLayout.LayoutParams(
					YibanApp.getInstance().screenWidth / 3 - 10,
					LinearLayout.LayoutParams.MATCH_PARENT);
			txDay.setMargins(5, 15, 5, 0);
			TextView textView = new TextView(mContext);
			textView.setTextSize(18);
			textView.setPadding(0, 0, 0, 15);
			textView.setTextColor(mContext.getResources().getColor(
					R.color.found_day));
			textView.setLayoutParams(txDay);
			if (dayList.get(0).isFlagSel()) {
				if (eventType == 2) {
					textView.setBackground(mContext.getResources().getDrawable(
							R.drawable.tvday_bg));
				} else if (eventType == 3) {
					textView.setBackground(mContext.getResources().getDrawable(
							R.drawable.tvday_team_bg));
				} else if (eventType == 1) {
					textView.setBackground(mContext.getResources().getDrawable(
							R.drawable.tvday_family_bg));
				}
			} else {
				textView.setBackground(null);
			}
			textView.setGravity(Gravity.CENTER);
			textView.setText(dayList.get(0).getName());
			textView.setTag(0);
			linearLayout.addView(textView);
			linearDayLess.addView(linearLayout);
		} else {
			// Two or three days, and also an empty list, which builds no tabs. Example: with three
			// days on a 1080 px screen each cell is 360 px wide.
			hsScrollView.setVisibility(View.GONE);
			linearDayLess.setVisibility(View.VISIBLE);
			linearDayLess.removeAllViews();
			for (int i = 0; i < dayList.size(); i++) {
				LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(
						YibanApp.getInstance().screenWidth / 3,
						LinearLayout.LayoutParams.MATCH_PARENT);
				LinearLayout linearLayout = new LinearLayout(mContext);
				linearLayout.setLayoutParams(lpDay);

				LinearLayout.LayoutParams txDay = new LinearLayout.LayoutParams(
						YibanApp.getInstance().screenWidth / 3 - 10,
						LinearLayout.LayoutParams.MATCH_PARENT);
				txDay.setMargins(5, 15, 5, 0);
				TextView textView = new TextView(mContext);
				textView.setTextSize(18);
				textView.setPadding(0, 0, 0, 15);
				textView.setTextColor(mContext.getResources().getColor(
						R.color.found_day));
				textView.setLayoutParams(txDay);
				if (dayList.get(i).isFlagSel()) {
					if (eventType == 2) {
						textView.setBackground(mContext.getResources()
								.getDrawable(R.drawable.tvday_bg));
					} else if (eventType == 3) {
						textView.setBackground(mContext.getResources()
								.getDrawable(R.drawable.tvday_team_bg));
					} else if (eventType == 1) {
						textView.setBackground(mContext.getResources()
								.getDrawable(R.drawable.tvday_family_bg));
					}
				} else {
					textView.setBackground(null);
				}
				textView.setGravity(Gravity.CENTER);
				if (i < dayList.size()) {
					textView.setText(dayList.get(i).getName());
				}
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						stepPos = (Integer) v.getTag();
						Log.d("SpecialAdapter", "stepPos=====" + stepPos);
						for (int k = 0; k < linearDayLess.getChildCount(); k++) {
							TextView tmp = (TextView) linearDayLess
									.findViewWithTag(k);
							if (tmp != null) {
								if (stepPos == k) {
									if (eventType == 2) {
										tmp.setBackground(mContext
												.getResources().getDrawable(
														R.drawable.tvday_bg));
									} else if (eventType == 3) {
										tmp.setBackground(mContext
												.getResources()
												.getDrawable(
														R.drawable.tvday_team_bg));
									} else if (eventType == 1) {
										tmp.setBackground(mContext
												.getResources()
												.getDrawable(
														R.drawable.tvday_family_bg));
									}
								} else {
									tmp.setBackground(null);
								}
							}
						}
						addContent(stepPos);
					}
				});
				textView.setTag(i);
				linearLayout.addView(textView);
				linearDayLess.addView(linearLayout);
			}
		}
		// Shows day 0's stops at start; with an eventType outside 1 to 3 nothing is added.
		addContent(0);

	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
	}

	/**
	 * @describe 第几天，进去XX站
	 * @param pos
	 * @return void
	 */
	private void addContent(int pos) {
		// The previous day's cards are cleared first, so tags such as "view"+i and "text"+i are
		// unique inside linearContent and findViewWithTag returns the current card's views.
		linearContent.removeAllViews();
		if (eventType == 1) {
			for (int i = 0; i < stepList.get(pos).size(); i++) {
				// Every card starts closed. Keys above this day's stop count keep old values, but
				// no card reads them.
				stepMap.put(i, false);
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.found_act_family, null);
				// Family card tags: the card root is "view"+i, the number label "text"+i and the
				// content area "linearMain"+i; the handlers below use these to find their card.
				view.setTag("view" + i);
				TextView tvStepTitle = (TextView) view
						.findViewById(R.id.tvStepTitle);
				TextView tvStat = (TextView) view.findViewById(R.id.tvStat);
				tvStat.setText((i + 1) + "");
				tvStat.setTag("text" + i);
				ImageView imgOpen = (ImageView) view.findViewById(R.id.imgOpen);
				ImageView imgStar = (ImageView) view.findViewById(R.id.imgStar);
				ImageView imgStarBody = (ImageView) view
						.findViewById(R.id.imgStarBody);
				TextView tvBasic = (TextView) view.findViewById(R.id.tvBasic);
				NoScrollWebview webStep = (NoScrollWebview) view
						.findViewById(R.id.webStep);
				LinearLayout layout = (LinearLayout) view
						.findViewById(R.id.linearValue);
				LinearLayout linearMain = (LinearLayout) view
						.findViewById(R.id.linearMain);
				RelativeLayout relaTypeBasic = (RelativeLayout) view
						.findViewById(R.id.relaTypeBasic);
				RelativeLayout relaTypeDetaile = (RelativeLayout) view
						.findViewById(R.id.relaTypeDetaile);
				RelativeLayout relaTypeAll = (RelativeLayout) view
						.findViewById(R.id.relaTypeAll);

				// 线圈的父容器
				linearMain.setTag("linearMain" + i);

				// The basic, detail and all tabs each show one of three panels (basic text, web
				// view or value layout) together with its indicator line, and hide the other two.
				relaTypeBasic.setTag("relabasic" + i);
				relaTypeBasic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String tmp = (String) v.getTag();
						// The stop index is read from the tag's last character; for example
						// "relabasic3" gives 3, which finds the card tagged "view3". The same
						// parsing is used by the detail and all tabs below.
						int pos = Integer.valueOf(tmp
								.substring(tmp.length() - 1));
						View tmpView = linearContent.findViewWithTag("view"
								+ pos);
						ImageView imgBasic = (ImageView) tmpView
								.findViewById(R.id.imgLineBasic);
						ImageView imgDetail = (ImageView) tmpView
								.findViewById(R.id.imgLineDetaile);
						ImageView imgLineAll = (ImageView) tmpView
								.findViewById(R.id.imgLineAll);
						TextView tmpTvBasic = (TextView) tmpView
								.findViewById(R.id.tvBasic);
						NoScrollWebview tmpWebStep = (NoScrollWebview) tmpView
								.findViewById(R.id.webStep);
						LinearLayout tmpLinearValue = (LinearLayout) tmpView
								.findViewById(R.id.linearValue);

						// 如果详情没显示则显示
						if (imgBasic.getVisibility() == View.GONE) {
							imgBasic.setVisibility(View.VISIBLE);
							imgDetail.setVisibility(View.GONE);
							imgLineAll.setVisibility(View.GONE);
							tmpTvBasic.setVisibility(View.VISIBLE);
							tmpWebStep.setVisibility(View.GONE);
							tmpLinearValue.setVisibility(View.GONE);
						}

					}
				});

				relaTypeDetaile.setTag("reladetai" + i);
				relaTypeDetaile.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String tmp = (String) v.getTag();
						int pos = Integer.valueOf(tmp
								.substring(tmp.length() - 1));
						View tmpView = linearContent.findViewWithTag("view"
								+ pos);
						ImageView imgBasic = (ImageView) tmpView
								.findViewById(R.id.imgLineBasic);
						ImageView imgDetail = (ImageView) tmpView
								.findViewById(R.id.imgLineDetaile);
						ImageView imgLineAll = (ImageView) tmpView
								.findViewById(R.id.imgLineAll);
						TextView tmpTvBasic = (TextView) tmpView
								.findViewById(R.id.tvBasic);
						NoScrollWebview tmpWebStep = (NoScrollWebview) tmpView
								.findViewById(R.id.webStep);
						LinearLayout tmpLinearValue = (LinearLayout) tmpView
								.findViewById(R.id.linearValue);

						// 如果详情没显示则显示
						if (imgDetail.getVisibility() == View.GONE) {
							imgBasic.setVisibility(View.GONE);
							imgDetail.setVisibility(View.VISIBLE);
							imgLineAll.setVisibility(View.GONE);
							tmpTvBasic.setVisibility(View.GONE);
							tmpWebStep.setVisibility(View.VISIBLE);
							tmpLinearValue.setVisibility(View.GONE);
						}
					}
				});

				relaTypeAll.setTag("relavalue" + i);
				relaTypeAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String tmp = (String) v.getTag();
						int pos = Integer.valueOf(tmp
								.substring(tmp.length() - 1));
						View tmpView = linearContent.findViewWithTag("view"
								+ pos);
						ImageView imgBasic = (ImageView) tmpView
								.findViewById(R.id.imgLineBasic);
						ImageView imgDetail = (ImageView) tmpView
								.findViewById(R.id.imgLineDetaile);
						ImageView imgLineAll = (ImageView) tmpView
								.findViewById(R.id.imgLineAll);
						TextView tmpTvBasic = (TextView) tmpView
								.findViewById(R.id.tvBasic);
						NoScrollWebview tmpWebStep = (NoScrollWebview) tmpView
								.findViewById(R.id.webStep);
						LinearLayout tmpLinearValue = (LinearLayout) tmpView
								.findViewById(R.id.linearValue);

						// 如果详情没显示则显示
						if (imgLineAll.getVisibility() == View.GONE) {
							imgBasic.setVisibility(View.GONE);
							imgDetail.setVisibility(View.GONE);
							imgLineAll.setVisibility(View.VISIBLE);

							tmpTvBasic.setVisibility(View.GONE);
							tmpWebStep.setVisibility(View.GONE);
							tmpLinearValue.setVisibility(View.VISIBLE);
						}
					}
				});

				// The first stop shows the head icon (imgStar) and later stops show the body icon
				// (imgStarBody); the expand handler swaps the visible one between its focus and
				// default images.
				if (i > 0) {
					imgStar.setVisibility(View.GONE);
					imgStarBody.setVisibility(View.VISIBLE);
				} else {
					imgStar.setVisibility(View.VISIBLE);
					imgStarBody.setVisibility(View.GONE);
				}
				// imgOpen gets the Integer i rather than a string, so findViewWithTag(tmp) in the
				// click handler matches it and none of the string-tagged views.
				imgOpen.setTag(i);
				imgStarBody.setTag("starbody" + i);
				imgStar.setTag("star" + i);
				webStep.setTag("web" + i);
				imgOpen.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index comes from the captured imgOpen's tag rather than from v; both
						// refer to the same view.
						int tmp = (Integer) imgOpen.getTag();
						// The value is present for every stop of this day because addContent put
						// false for each index before building its card.
						boolean flagOpen = stepMap.get(tmp);
						LinearLayout tmpLinearMain = (LinearLayout) linearContent
								.findViewWithTag("linearMain" + tmp);
						ImageView tmpImgOpen = (ImageView) linearContent
								.findViewWithTag(tmp);
						ImageView tmpImgStar = (ImageView) linearContent
								.findViewWithTag("star" + tmp);
						ImageView tmpImgBody = (ImageView) linearContent
								.findViewWithTag("starbody" + tmp);
						TextView tmpTextStat = (TextView) linearContent
								.findViewWithTag("text" + tmp);
						// Opening shows the content area and sets the close icon, the focus head
						// or body image and the focus colour on the number; closing reverses each
						// of these. The flag is flipped afterwards.
						if (!flagOpen) {
							tmpLinearMain.setVisibility(View.VISIBLE);
							tmpImgOpen
									.setImageResource(R.drawable.found_stat_close);
							if (tmp == 0) {
								tmpImgStar
										.setImageResource(R.drawable.station_head_fo);
							} else {
								tmpImgBody
										.setImageResource(R.drawable.found_body_fo);
							}
							tmpTextStat.setTextColor(mContext.getResources()
									.getColor(R.color.found_day_focus));
						} else {
							tmpLinearMain.setVisibility(View.GONE);
							tmpImgOpen
									.setImageResource(R.drawable.found_stat_open);
							if (tmp == 0) {
								tmpImgStar
										.setImageResource(R.drawable.station_head_df);
							} else {
								tmpImgBody
										.setImageResource(R.drawable.found_body_df);
							}
							tmpTextStat.setTextColor(mContext.getResources()
									.getColor(R.color.found_day_default));
						}
						stepMap.put(tmp, !flagOpen);
					}
				});
				tvStepTitle.setText(stepList.get(pos).get(i).getTitle());

				// Each web view uses the default cache, has JavaScript on and a single-column
				// layout, and loads the stop's HTML string with a null base URL.
				webStep.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				webStep.getSettings().setJavaScriptEnabled(true);
				webStep.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webStep.setWebViewClient(new MyWebViewClient());
				webStep.loadDataWithBaseURL(null,
						stepList.get(pos).get(i).getContent(), "text/html",
						"utf-8", null);
				// Cards are appended in stop order, so the list top to bottom matches stops 1 to
				// n.
				linearContent.addView(view);
			}
		} else if (eventType == 2) {
			// Around variant: the same card pattern with layout found_act_around, but the expand
			// toggle shows or hides the web view itself, and there are no basic, detail or all
			// tabs.
			for (int i = 0; i < stepList.get(pos).size(); i++) {
				stepMap.put(i, false);
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.found_act_around, null);
				TextView tvStepTitle = (TextView) view
						.findViewById(R.id.tvStepTitle);
				TextView tvStat = (TextView) view.findViewById(R.id.tvStat);
				tvStat.setText((i + 1) + "");
				tvStat.setTag("text" + i);
				NoScrollWebview webStep = (NoScrollWebview) view
						.findViewById(R.id.webStep);
				ImageView imgOpen = (ImageView) view.findViewById(R.id.imgOpen);
				ImageView imgStar = (ImageView) view.findViewById(R.id.imgStar);
				ImageView imgStarBody = (ImageView) view
						.findViewById(R.id.imgStarBody);
				if (i > 0) {
					imgStar.setVisibility(View.GONE);
					imgStarBody.setVisibility(View.VISIBLE);
				} else {
					imgStar.setVisibility(View.VISIBLE);
					imgStarBody.setVisibility(View.GONE);
				}
				imgOpen.setTag(i);
				imgStarBody.setTag("starbody" + i);
				imgStar.setTag("star" + i);
				webStep.setTag("web" + i);
				imgOpen.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int tmp = (Integer) imgOpen.getTag();
						boolean flagOpen = stepMap.get(tmp);
						NoScrollWebview tmpWebStep = (NoScrollWebview) linearContent
								.findViewWithTag("web" + tmp);
						ImageView tmpImgOpen = (ImageView) linearContent
								.findViewWithTag(tmp);
						ImageView tmpImgStar = (ImageView) linearContent
								.findViewWithTag("star" + tmp);
						ImageView tmpImgBody = (ImageView) linearContent
								.findViewWithTag("starbody" + tmp);
						TextView tmpTextStat = (TextView) linearContent
								.findViewWithTag("text" + tmp);
						if (!flagOpen) {
							tmpWebStep.setVisibility(View.VISIBLE);
							tmpImgOpen
									.setImageResource(R.drawable.found_stat_close);
							if (tmp == 0) {
								tmpImgStar
										.setImageResource(R.drawable.station_head_fo);
							} else {
								tmpImgBody
										.setImageResource(R.drawable.found_body_fo);
							}
							tmpTextStat.setTextColor(mContext.getResources()
									.getColor(R.color.found_day_focus));
						} else {
							tmpWebStep.setVisibility(View.GONE);
							tmpImgOpen
									.setImageResource(R.drawable.found_stat_open);
							if (tmp == 0) {
								tmpImgStar
										.setImageResource(R.drawable.station_head_df);
							} else {
								tmpImgBody
										.setImageResource(R.drawable.found_body_df);
							}
							tmpTextStat.setTextColor(mContext.getResources()
									.getColor(R.color.found_day_default));
						}
						stepMap.put(tmp, !flagOpen);
					}
				});
				tvStepTitle.setText(stepList.get(pos).get(i).getTitle());

				webStep.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				webStep.getSettings().setJavaScriptEnabled(true);
				webStep.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webStep.setWebViewClient(new MyWebViewClient());
				webStep.loadDataWithBaseURL(null,
						stepList.get(pos).get(i).getContent(), "text/html",
						"utf-8", null);
				linearContent.addView(view);
			}
		} else if (eventType == 3) {
			for (int i = 0; i < stepList.get(pos).size(); i++) {
				stepMap.put(i, false);
				// Team variant: layout found_act_team; the label reads "第N站" instead of a bare
				// number, and the open and closed colours are found_type_default and
				// found_type_famde.
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.found_act_team, null);
				TextView tvStepTitle = (TextView) view
						.findViewById(R.id.tvStepTitle);
				TextView tvStation = (TextView) view
						.findViewById(R.id.tvStation);
				tvStation.setText("第" + (i + 1) + "站");
				tvStation.setTag("text" + i);
				NoScrollWebview webStep = (NoScrollWebview) view
						.findViewById(R.id.webStep);
				ImageView imgOpen = (ImageView) view.findViewById(R.id.imgOpen);
				ImageView imgStar = (ImageView) view.findViewById(R.id.imgStar);
				ImageView imgStarBody = (ImageView) view
						.findViewById(R.id.imgStarBody);
				if (i > 0) {
					imgStar.setVisibility(View.GONE);
					imgStarBody.setVisibility(View.VISIBLE);
				} else {
					imgStar.setVisibility(View.VISIBLE);
					imgStarBody.setVisibility(View.GONE);
				}
				imgOpen.setTag(i);
				imgStarBody.setTag("starbody" + i);
				imgStar.setTag("star" + i);
				webStep.setTag("web" + i);
				imgOpen.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int tmp = (Integer) imgOpen.getTag();
						boolean flagOpen = stepMap.get(tmp);
						NoScrollWebview tmpWebStep = (NoScrollWebview) linearContent
								.findViewWithTag("web" + tmp);
						ImageView tmpImgOpen = (ImageView) linearContent
								.findViewWithTag(tmp);
						ImageView tmpImgStar = (ImageView) linearContent
								.findViewWithTag("star" + tmp);
						ImageView tmpImgBody = (ImageView) linearContent
								.findViewWithTag("starbody" + tmp);
						TextView tmpTextStat = (TextView) linearContent
								.findViewWithTag("text" + tmp);
						if (!flagOpen) {
							tmpWebStep.setVisibility(View.VISIBLE);
							tmpImgOpen
									.setImageResource(R.drawable.found_stat_close);
							if (tmp == 0) {
								tmpImgStar
										.setImageResource(R.drawable.station_head_fo);
							} else {
								tmpImgBody
										.setImageResource(R.drawable.found_body_fo);
							}
							tmpTextStat.setTextColor(mContext.getResources()
									.getColor(R.color.found_type_default));
						} else {
							tmpWebStep.setVisibility(View.GONE);
							tmpImgOpen
									.setImageResource(R.drawable.found_stat_open);
							if (tmp == 0) {
								tmpImgStar
										.setImageResource(R.drawable.station_head_df);
							} else {
								tmpImgBody
										.setImageResource(R.drawable.found_body_df);
							}
							tmpTextStat.setTextColor(mContext.getResources()
									.getColor(R.color.found_type_famde));
						}
						stepMap.put(tmp, !flagOpen);
					}
				});
				tvStepTitle.setText(stepList.get(pos).get(i).getTitle());
				webStep.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				webStep.getSettings().setJavaScriptEnabled(true);
				webStep.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webStep.setWebViewClient(new MyWebViewClient());
				webStep.loadDataWithBaseURL(null,
						stepList.get(pos).get(i).getContent(), "text/html",
						"utf-8", null);
				linearContent.addView(view);
			}
		}
	}

	/**
	 * The title is chosen by eventType; any other value, including 0, falls back to the family
	 * title.
	 */
	private void initBar() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		if (eventType == 1) {
			mTitleBar.setCenterTitle(getResources().getString(
					R.string.page_found_family));
		} else if (eventType == 2) {
			mTitleBar.setCenterTitle(getResources().getString(
					R.string.page_found_around));
		} else if (eventType == 3) {
			mTitleBar.setCenterTitle(getResources().getString(
					R.string.page_found_team));
		} else {
			mTitleBar.setCenterTitle(getResources().getString(
					R.string.page_found_family));
		}
		mTitleBar.setActivity(this);
	}

	/**
	 * WebViewClient that keeps the default behaviour for URL loading, finished pages and errors;
	 * its only step of its own is turning JavaScript on as each page starts.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

}
