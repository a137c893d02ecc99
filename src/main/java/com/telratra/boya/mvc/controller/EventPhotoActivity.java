/*
 * Reads the photo list and the start position from the intent and gives the ViewPager one page per
 * photo. Each page is inflated when the pager asks for it and loads the photo's thumbnail URL with
 * a spinner over it. The title is rewritten on each page change and once at the start, because the
 * first page shown does not trigger onPageSelected. Page views and analytics timing follow
 * BaseActivity's hooks.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.mvc.model.UserPhoto;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.List;

/**
 * 活动照片浏览
 * Pages through the photos EventDetailActivity had loaded (extra photoList), starting at the one
 * tapped (extra index). The title shows the page number, e.g. "3/12".
 */
public class EventPhotoActivity extends BaseActivity {

	private CustomTitleBar mTitleBar;
	private ViewPager mViewPager;
	private List<UserPhoto> mList;
	private int index;

	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		// The extra must hold a serializable List of UserPhoto, since the pager count and the
		// title both read its size.
		mList = (List<UserPhoto>) intent.getSerializableExtra("photoList");
		// With no index extra the viewer starts at the first photo.
		index = intent.getIntExtra("index", 0);
	}

	@Override
	public void onPageResume() {
		super.onPageResume();
		// Starts Umeng page and session timing under the class name; onPagePause ends them.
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
		setContentView(R.layout.activity_event_photo);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this);
		mViewPager = (ViewPager) findViewById(R.id.pager);
	}

	@Override
	public void setViewStatus() {
		// The adapter is set before setCurrentItem so the pager knows the page count and can jump
		// to the start index.
		mViewPager.setAdapter(new PhotoPagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showTitle(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Jumping to the start page may not call onPageSelected (for index 0 nothing changes), so
		// the title is set directly after the jump.
		mViewPager.setCurrentItem(index);
		showTitle(index);
	}

	private void showTitle(int position) {
		// Positions count from zero. Position 2 of a 12-photo list shows "3/12".
		mTitleBar.setCenterTitle((position + 1) + "/" + mList.size());
	}

	/** One page per photo, built from item_pager_image when the pager asks for it. */
	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so the key and the view are
			// the same object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false so the layout params come from the container; the
			// view is added by hand below.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_pager_image, container, false);
			ImageView imgPic = (ImageView) view.findViewById(R.id.imgPic);
			final LinearLayout loading = (LinearLayout) view.findViewById(R.id.loading);
			// The thumbnail URL is loaded with BaseActivity's options. The listener shows the
			// loading bar when the load starts and hides it when the load fails or finishes.
			imageLoader.displayImage(mList.get(position).getThumbUrl(), imgPic, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}
					});
			// The pager expects instantiateItem to add the page to the container itself.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The pager keeps only the pages near the current one, by default one on each side,
			// and drops the rest through this call.
			container.removeView((View) object);
		}
	}
}
