/*
 * Subclasses override only the hooks they need, and every hook here is empty. The resume and pause
 * callbacks forward to the page hooks after the framework call, while destroy runs its hook before
 * the screen leaves the app's stack. Subclasses also get a shared image loader, default picture
 * options and a listener that fades in an image the first time its URI loads.
 */
package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Template of every screen: onCreate reads the intent (initIntentParam), then beforeInitView,
 * initView (which sets the content view) and setViewStatus; the page hooks follow the lifecycle.
 * The screen is kept on YibanApp's stack from onCreate to onDestroy.
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Built from the runtime class, so each subclass gets its own name, for example
	 * "FeedBackActivity". Subclasses pass it to MobclickAgent as the page name.
	 */
	protected String TAG = getClass().getSimpleName();

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Default options for picture views: activity_nopic stands in while loading, for an empty URI
	 * and on failure, with memory and disk caching and RGB_565 decoding.
	 */
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.activity_nopic)
			.showImageForEmptyUri(R.drawable.activity_nopic)
			.showImageOnFail(R.drawable.activity_nopic)
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
	/**
	 * One listener per screen, but its record of URIs already shown is static, so an image fades
	 * in only once per process, across all screens.
	 */
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is registered before any subclass hook runs, so it is on the stack even if a
		// hook throws.
		YibanApp.getInstance().addActivity(this);
		// Extras are read first so that initView can use them; PushPaviAcitivity, for example,
		// builds its adapter in initView from the list read here.
		initIntentParam(getIntent());
		beforeInitView();
		// initView sets the content view and finds the widgets, and setViewStatus then works with
		// those widgets, so this order must stay.
		initView();
		setViewStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onPageResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPagePause();
	}

	@Override
	protected void onDestroy() {
		// The subclass releases its resources, such as RoutePlanActivity's map and search, before
		// the screen leaves the stack and before the framework tears it down.
		onPageDestroy();
		YibanApp.getInstance().finishActivity(this);
		super.onDestroy();
	}

	public void initIntentParam(Intent intent) {
	}

	public void beforeInitView() {
	}

	public void initView() {
	}

	public void setViewStatus() {
	}

	public void onPageResume() {
	}

	public void onPagePause() {
	}

	public void onPageDestroy() {
	}

	public Activity getActivity() {
		return this;
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** Fades an image in the first time its URI is shown. */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * A synchronized list, so adding and checking from any thread are each atomic. Entries are
		 * only ever added here.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A fade runs only for a decoded bitmap shown in an ImageView whose URI has not been
			// seen yet. A failed load gives no bitmap, so it does not mark the URI.
			if (loadedImage != null && view instanceof ImageView && !displayedImages.contains(imageUri)) {
				// Fades the view in over 500 ms.
				FadeInBitmapDisplayer.animate(view, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}
