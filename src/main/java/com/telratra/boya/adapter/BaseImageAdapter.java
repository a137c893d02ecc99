/*
 * Hands the list adapters that extend this class the Universal Image Loader singleton and one set
 * of display options to pass to displayImage when they bind image rows. Each adapter instance
 * builds its own options object, but they all share the one loader.
 */
package com.telratra.boya.adapter;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telratra.boya.R;

/** Image loading shared by the list adapters; optionsComment shows the round avatar placeholder. */
public abstract class BaseImageAdapter extends BaseAdapter {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The avatar drawable is shown while loading, for an empty URI and after a failure. Images are
	 * cached in memory and on disk and decoded as RGB_565, which uses two bytes per pixel instead
	 * of four, with EXIF rotation applied.
	 */
	protected DisplayImageOptions optionsComment = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.more_avatar)
			.showImageForEmptyUri(R.drawable.more_avatar)
			.showImageOnFail(R.drawable.more_avatar)
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
}
