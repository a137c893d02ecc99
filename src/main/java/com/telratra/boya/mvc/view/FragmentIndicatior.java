/*
 * Builds a bottom bar of five tabs, each an icon above a label, and tracks which tab is
 * highlighted. The tab views, the current index and the dot flag for tab 3 are static. Callers
 * such as FoundFragment can therefore restyle the bar through static calls without a reference to
 * it. A user click on a different tab first reports the index to the registered
 * OnIndicateListener, then moves the highlight through setIndicator. The static ClickSet methods
 * move the highlight without telling the listener. Tab 3 has a plain icon and a dotted icon, and
 * flagDot picks between them in both flagMoreMsg and setIndicator.
 */
package com.telratra.boya.mvc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.util.Util;

/**
 * A five-tab bottom bar. Selection state and the tab views are static, so the static methods act
 * on whichever bar was built last.
 */
public class FragmentIndicatior extends LinearLayout implements OnClickListener {

	/**
	 * Index 0 to 4 of the highlighted tab, starting at 0.
	 */
	public static int mCurIndicator;
	/**
	 * Starting tab copied into mCurIndicator by the attribute constructor; init styles tab 0 as
	 * selected to match this value.
	 */
	private int mDefaultINdicator = 0;
	/**
	 * Filled by init with the five tab cells. The static methods index into it, so a bar must
	 * first be built through the attribute constructor; until then the array is null.
	 */
	private static View[] mIndicators;
	/**
	 * Tags let findViewWithTag find the icon and label inside each cell, since those child views
	 * get no ids.
	 */
	private static final String TAG_ICON_0 = "icon_tag_0";
	private static final String TAG_ICON_1 = "icon_tag_1";
	private static final String TAG_ICON_2 = "icon_tag_2";
	private static final String TAG_ICON_3 = "icon_tag_3";
	private static final String TAG_ICON_4 = "icon_tag_4";
	private static final String TAG_TEXT_0 = "text_tag_0";
	private static final String TAG_TEXT_1 = "text_tag_1";
	private static final String TAG_TEXT_2 = "text_tag_2";
	private static final String TAG_TEXT_3 = "text_tag_3";
	private static final String TAG_TEXT_4 = "text_tag_4";
	/**
	 * Static fields, so these colours are read through YibanApp.getInstance() when the class first
	 * loads, before any bar is built.
	 */
	private static int COLOR_UNSELECT = YibanApp.getInstance().getResources().getColor(R.color.navige_unselect);
	private static int COLOR_SELECT = YibanApp.getInstance().getResources().getColor(R.color.navige_select);
	private int BACK_COLOR = getResources().getColor(R.color.white);
	private OnIndicateListener mOnIndicateListener;
	/**
	 * Whether tab 3 shows its dotted icon; flagMoreMsg writes it and setIndicator reads it, so the
	 * dot survives later highlight changes.
	 */
	private static boolean flagDot = false;
	private int screenHeight = 0;
	private int screenWidth = 0;

	/**
	 * This constructor skips init, so it adds no tabs and leaves the static tab array and current
	 * index unchanged.
	 */
	public FragmentIndicatior(Context context) {
		super(context);
	}

	/**
	 * Used when the bar is inflated from layout XML: resets the current index to 0 and lays the
	 * tabs out in a row.
	 */
	public FragmentIndicatior(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurIndicator = mDefaultINdicator;

		setOrientation(LinearLayout.HORIZONTAL);
		init();
	}

	/**
	 * Creates the cells in order 0 to 4 and tags each cell with its Integer index, which onClick
	 * reads back. Only tab 0 starts with its selected icon and colour; the other four start
	 * unselected.
	 */
	private void init() {
		mIndicators = new View[5];
		mIndicators[0] = createIndicator(R.drawable.score_select, "首页",
				COLOR_SELECT, TAG_ICON_0, TAG_TEXT_0);
		mIndicators[0].setBackgroundColor(BACK_COLOR);
		mIndicators[0].setTag(0);
		mIndicators[0].setOnClickListener(this);
		addView(mIndicators[0]);

		mIndicators[1] = createIndicator(R.drawable.pavilion_unselect, "场馆",
				COLOR_UNSELECT, TAG_ICON_1, TAG_TEXT_1);
		mIndicators[1].setBackgroundColor(BACK_COLOR);
		mIndicators[1].setTag(1);
		mIndicators[1].setOnClickListener(this);
		addView(mIndicators[1]);

		mIndicators[2] = createIndicator(R.drawable.event_unselect, "活动",
				COLOR_UNSELECT, TAG_ICON_2, TAG_TEXT_2);
		mIndicators[2].setBackgroundColor(BACK_COLOR);
		mIndicators[2].setTag(2);
		mIndicators[2].setOnClickListener(this);
		addView(mIndicators[2]);

		mIndicators[3] = createIndicator(R.drawable.revelent_unselect, "更多",
				COLOR_UNSELECT, TAG_ICON_3, TAG_TEXT_3);
		mIndicators[3].setBackgroundColor(BACK_COLOR);
		mIndicators[3].setTag(3);
		mIndicators[3].setOnClickListener(this);
		addView(mIndicators[3]);

		mIndicators[4] = createIndicator(R.drawable.icon_found, "发现",
				COLOR_UNSELECT, TAG_ICON_4, TAG_TEXT_4);
		mIndicators[4].setBackgroundColor(BACK_COLOR);
		mIndicators[4].setTag(4);
		mIndicators[4].setOnClickListener(this);
		addView(mIndicators[4]);
	}

	/**
	 * Builds a vertical cell with a 32 dp square icon above a 16 sp label, both tagged for later
	 * lookup; stringResID holds the label text itself and is passed straight to setText.
	 */
	private View createIndicator(int iconResID, String stringResID,
			int stringColor, String iconTag, String textTag) {
		LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 on every tab splits the bar's width evenly five ways.
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		view.setGravity(Gravity.CENTER);
		// setPadding takes raw pixels, so this top padding of 8 is not scaled by density, unlike
		// the icon size converted from dp.
		view.setPadding(0, 8, 0, 0);

		ImageView iconView = new ImageView(getContext());
		iconView.setTag(iconTag);
		iconView.setLayoutParams(new LinearLayout.LayoutParams(
				Util.convertDipOrPx(getContext(), 32),
				Util.convertDipOrPx(getContext(), 32)));
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconView.setImageResource(iconResID);

		TextView textView = new TextView(getContext());
		textView.setTag(textTag);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setTextColor(stringColor);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setText(stringResID);
		textView.setGravity(Gravity.CENTER);

		view.addView(iconView);
		view.addView(textView);

		return view;
	}

	public void setOnIndicateListener(OnIndicateListener listener) {
		mOnIndicateListener = listener;
	}

	public OnIndicateListener getonIndicateListener() {
		return mOnIndicateListener;
	}

	/**
	 * Redraws only the icon of tab 3 and stores flag in flagDot. A which of 3 picks the selected
	 * icon variants and any other value picks the unselected ones. For example, flagMoreMsg(2,
	 * true) sets revelent_unselect_dot even when tab 3 is the highlighted tab.
	 */
	public static void flagMoreMsg(int which, boolean flag) {
		ImageView imageview;
		imageview = (ImageView) mIndicators[3].findViewWithTag(TAG_ICON_3);
		flagDot = flag;
		if (which == 3) {
			if (flag== true) {
				imageview.setImageResource(R.drawable.revelent_select_dot);
			} else {
				imageview.setImageResource(R.drawable.revelent_select);
			}
		} else {
			if (flag== true) {
				imageview.setImageResource(R.drawable.revelent_unselect_dot);
			} else {
				imageview.setImageResource(R.drawable.revelent_unselect);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mOnIndicateListener != null) {
			// init tagged each cell with an Integer, so this cast and unboxing hold for every tab
			// cell.
			int tag = (Integer) v.getTag();
			if (tag != mCurIndicator) {
				switch (tag) {
				case 0:
					mOnIndicateListener.onIndicate(v, 0);
					setIndicator(0);
					break;

				case 1:
					mOnIndicateListener.onIndicate(v, 1);
					setIndicator(1);
					break;

				case 2:
					mOnIndicateListener.onIndicate(v, 2);
					setIndicator(2);
					break;
				case 3:
					mOnIndicateListener.onIndicate(v, 3);
					setIndicator(3);
					break;
				case 4:
					mOnIndicateListener.onIndicate(v, 4);
					setIndicator(4);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Static shortcuts that highlight tabs 1, 2 and 3 without calling the listener, for code that
	 * switches the shown content itself.
	 */
	public static void pavilionClickSet() {
		setIndicator(1);
	}

	public static void eventClickSet() {
		setIndicator(2);
	}

	public static void revelentClickSet() {
		setIndicator(3);
	}

	/**
	 * Un-highlights the previous tab, then highlights the new one. A value outside 0 to 4 still
	 * clears the old tab and is stored, leaving no tab highlighted.
	 */
	public static void setIndicator(int which) {
		// Works in two passes: the first restyles mCurIndicator with its unselected icon and
		// colour, the second gives which its selected look. For example, going from tab 4 to tab 1
		// sets icon_found and COLOR_UNSELECT on tab 4, then pavilion_select and COLOR_SELECT on
		// tab 1, and mCurIndicator becomes 1. Passing the current index unselects that tab and
		// selects it again, so it ends highlighted.
		ImageView preIcon;
		ImageView curIcon;
		TextView preText;
		TextView curText;

		// 先改变上一个标签的颜色和图片等
		switch (mCurIndicator) {
		case 0:
			preIcon = (ImageView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_ICON_0);
			preIcon.setImageResource(R.drawable.score_unselect);
			preText = (TextView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_TEXT_0);
			preText.setTextColor(COLOR_UNSELECT);
			break;

		case 1:
			preIcon = (ImageView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_ICON_1);
			preIcon.setImageResource(R.drawable.pavilion_unselect);
			preText = (TextView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_TEXT_1);
			preText.setTextColor(COLOR_UNSELECT);
			break;

		case 2:
			preIcon = (ImageView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_ICON_2);
			preIcon.setImageResource(R.drawable.event_unselect);
			preText = (TextView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_TEXT_2);
			preText.setTextColor(COLOR_UNSELECT);
			break;
		case 3:
			preIcon = (ImageView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_ICON_3);
			if (flagDot == true) {
				preIcon.setImageResource(R.drawable.revelent_unselect_dot);
			} else {
				preIcon.setImageResource(R.drawable.revelent_unselect);
			}

			preText = (TextView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_TEXT_3);
			preText.setTextColor(COLOR_UNSELECT);
			break;
		case 4:
			preIcon = (ImageView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_ICON_4);
			preIcon.setImageResource(R.drawable.icon_found);
			preText = (TextView) mIndicators[mCurIndicator]
					.findViewWithTag(TAG_TEXT_4);
			preText.setTextColor(COLOR_UNSELECT);
			break;
		default:
			break;
		}
		// 改变当前标签的颜色和图片等
		switch (which) {
		case 0:
			curIcon = (ImageView) mIndicators[which].findViewWithTag(TAG_ICON_0);
			curIcon.setImageResource(R.drawable.score_select);
			curText = (TextView) mIndicators[which].findViewWithTag(TAG_TEXT_0);
			curText.setTextColor(COLOR_SELECT);
			break;
		case 1:
			curIcon = (ImageView) mIndicators[which].findViewWithTag(TAG_ICON_1);
			curIcon.setImageResource(R.drawable.pavilion_select);
			curText = (TextView) mIndicators[which].findViewWithTag(TAG_TEXT_1);
			curText.setTextColor(COLOR_SELECT);
			break;
		case 2:
			curIcon = (ImageView) mIndicators[which].findViewWithTag(TAG_ICON_2);
			curIcon.setImageResource(R.drawable.event_select);
			curText = (TextView) mIndicators[which].findViewWithTag(TAG_TEXT_2);
			curText.setTextColor(COLOR_SELECT);
			break;
		case 3:
			curIcon = (ImageView) mIndicators[which].findViewWithTag(TAG_ICON_3);
			curIcon.setImageResource(R.drawable.revelent_select);
			if (flagDot == true) {
				curIcon.setImageResource(R.drawable.revelent_select_dot);
			} else {
				curIcon.setImageResource(R.drawable.revelent_select);
			}

			curText = (TextView) mIndicators[which].findViewWithTag(TAG_TEXT_3);
			curText.setTextColor(COLOR_SELECT);
			break;
		case 4:
			curIcon = (ImageView) mIndicators[which].findViewWithTag(TAG_ICON_4);
			curIcon.setImageResource(R.drawable.icon_found_focus);
			curText = (TextView) mIndicators[which].findViewWithTag(TAG_TEXT_4);
			curText.setTextColor(COLOR_SELECT);
			break;
		default:
			break;
		}

		// Stored last so that the next call knows which tab to unselect.
		mCurIndicator = which;
	}

	/**
	 * Receives the tab index (0 to 4) of a user click on a tab other than the current one.
	 */
	public static interface OnIndicateListener {
		void onIndicate(View v, int which);
	}
}
