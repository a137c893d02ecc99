/*
 * Binds a list of Pavilion records to rows of the mypavilion_item_list layout for a list view.
 * getView inflates a row once, keeps its child views in a ViewHolder stored as the row's tag, and
 * on every bind fills the image, name, time, location, phone and badge icons from
 * getItem(position). The row image goes through the inherited imageLoader with optionsMypavi and
 * is gated by YibanApp's network flag and its shared "wifi" preference, with a spinner view shown
 * while a load runs. setData and setLocation replace the list and the reference coordinates that
 * each later bind reads, so they take effect on the next getView.
 */
package com.telratra.boya.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.util.Util;

import java.util.List;

public class MyPavilionAdapter extends BaseImageAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
	private List<Pavilion> mData;
	/**
	 * Reference point for the distance text, set by setLocation; both start at 0.0, not NaN, so
	 * until setLocation is called the distance branch still runs and measures from 0,0.
	 */
	private double latitude;
    private double longitude;
	/**
	 * Row image options: an empty URI or a failed load shows mypavi_nopic, bitmaps are decoded as
	 * RGB_565, cached in memory and on disk, scaled exactly to the target size, and EXIF
	 * orientation is applied.
	 */
	protected DisplayImageOptions optionsMypavi = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.mypavi_nopic)
			.showImageOnFail(R.drawable.mypavi_nopic)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true).cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.considerExifParams(true)
			.build();
	/**
	 * Caches the views found once at inflation so recycled rows skip findViewById; an instance is
	 * stored as the row view's tag.
	 */
	static class ViewHolder {
        ImageView   iv_image;
        TextView    tv_pavilion_name;
        TextView    tv_event_date;
        TextView    tv_location;
        TextView    tv_telephone;
        ImageView   imgFragCoupon;
        ImageView   imgFragActives;
        /**
         * Max width of the name view as inflated from the layout, kept so each bind can restore it
         * before possibly narrowing it for badge icons.
         */
        int         nameMaxWidth;
        LinearLayout spinner; 
    }
	
	
	 /**
	  * Keeps the given list by reference; a null list is allowed and simply gives an adapter with
	  * no rows.
	  */
	 public MyPavilionAdapter(Context context,List<Pavilion> data){
		 mContext = context;
		 mData = data;
		 mInflater = LayoutInflater.from(context);
	    }
	 
	 
	@Override
	public int getCount() {
		 // A null list counts as zero rows, so getView is not asked for any row in that state.
		 return mData == null ? 0 : mData.size();
	}

	@Override
	public Pavilion getItem(int position) {
		// Returns null only when no list is set; a position outside the list is passed straight to
		// List.get.
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is replaced or reordered.
        return position;
 	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A new row is inflated without a parent and gets a fresh holder as its tag; a recycled
		// row reuses the holder from its tag, so every view below must be set on each bind or it
		// keeps the previous row's values.
		if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.mypavilion_item_list, null);
	        mViewHolder = new ViewHolder();
	        mViewHolder.iv_image            = (ImageView)convertView.findViewById(R.id.iv_image);
	        mViewHolder.tv_pavilion_name    = (TextView)convertView.findViewById(R.id.tv_pavilion_name);
	        mViewHolder.tv_event_date       = (TextView)convertView.findViewById(R.id.tv_event_date);
	        mViewHolder.tv_location         = (TextView)convertView.findViewById(R.id.tv_location);
	        mViewHolder.tv_telephone        = (TextView)convertView.findViewById(R.id.tv_telephone);
	        mViewHolder.imgFragCoupon       = (ImageView)convertView.findViewById(R.id.imgCouponsFrag);
	        mViewHolder.imgFragActives      = (ImageView)convertView.findViewById(R.id.imgEventFrag);
	        mViewHolder.spinner             =(LinearLayout)convertView.findViewById(R.id.loading);
	        // Read right after inflation, before any bind narrows it, so it holds the layout's own
	        // value.
	        mViewHolder.nameMaxWidth        = mViewHolder.tv_pavilion_name.getMaxWidth();
	        convertView.setTag(mViewHolder); 
		}else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
	    if(getItem(position)!=null){
            // When isFlagWif() is true the image loads unless its URL contains "nopic"; otherwise
            // it loads only if the shared "wifi" preference is false, and a missing preference
            // counts as true. For example, flag false with the preference unset takes the
            // placeholder branch.
            if (YibanApp.getInstance().isFlagWif()) {
                if (!getItem(position).getImage().contains("nopic")) {
                    // Copied into a final local so the anonymous listener can reach the spinner of
                    // the row this load was started for.
                    final ViewHolder holder = mViewHolder;
                    // The spinner follows the load: made visible on start and hidden again on
                    // either failure or completion.
                    imageLoader.displayImage(getItem(position).getImage(),mViewHolder.iv_image,optionsMypavi,new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.spinner.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            holder.spinner.setVisibility(View.GONE);
                        }
                        @Override
                        public void onLoadingComplete(String imageUri,View view, final Bitmap loadedImage) {
                            holder.spinner.setVisibility(View.GONE);
                        }
                    });  
                } else {
                    // Cancelling first keeps a load started for an earlier position of this
                    // recycled row from later replacing the placeholder set below.
                    imageLoader.cancelDisplayTask(mViewHolder.iv_image);
                    mViewHolder.spinner.setVisibility(View.GONE);
                    mViewHolder.iv_image.setImageResource(R.drawable.mypavi_nopic);
                }
            }else {
                // Same image path as above, reached when the app-wide flag is false; loading still
                // happens if the user's preference is off.
                if (!YibanApp.getInstance().getShareWifi().getBoolean("wifi", true)) {
                    if (!getItem(position).getImage().contains("nopic")) {
                        final ViewHolder holder = mViewHolder;
                        imageLoader.displayImage(getItem(position).getImage(),mViewHolder.iv_image,optionsMypavi,new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                        holder.spinner.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                        holder.spinner.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,View view, final Bitmap loadedImage) {
                                        holder.spinner.setVisibility(View.GONE);
                            }
                        }); 
                    } else {
                        imageLoader.cancelDisplayTask(mViewHolder.iv_image);
                        mViewHolder.spinner.setVisibility(View.GONE);
                        mViewHolder.iv_image.setImageResource(R.drawable.mypavi_nopic);
                    }
                } else {
                    // Placeholder path when the preference blocks loading; cancel comes first for
                    // the same recycled-row reason as above.
                    imageLoader.cancelDisplayTask(mViewHolder.iv_image);
                    mViewHolder.spinner.setVisibility(View.GONE);
                    mViewHolder.iv_image.setImageResource(R.drawable.mypavi_nopic);
                }
            }
			mViewHolder.tv_pavilion_name.setText(getItem(position).getPname());
			mViewHolder.tv_event_date.setText(getItem(position).getTime());
             // Distance is shown only when both the reference point and the item have non-NaN
             // coordinates; the Util.getDistatce result is turned into a string and formatted into
             // distance_msg. Otherwise the address is shown, or the nodata string.
             if (!Double.isNaN(latitude) && !Double.isNaN(longitude)
                     && !Double.isNaN(getItem(position).getLatitude()) && !Double
                     .isNaN(getItem(position).getLongitude())) {
                 mViewHolder.tv_location.setText(mContext.getResources().getString(R.string.distance_msg,
                         Util.getDistatce(latitude, getItem(position).getLatitude(),
                         longitude, getItem(position).getLongitude()) + ""));
             } else {
                 // The empty test is written as "".equals(...), so a null address does not throw
                 // here and is caught by the second test.
                 if ("".equals(getItem(position).getAddress())
                         || getItem(position).getAddress()==null) {
                     mViewHolder.tv_location.setText(mContext.getResources()
                             .getString(R.string.xlistview_footer_hint_nodata));
                 } else {
                     mViewHolder.tv_location.setText(getItem(position).getAddress());
                 }
             }
             // Each flag is true only for a non-null, non-empty list: a null list and an empty one
             // both give false.
             boolean flagCou=false;
             boolean flagEve=false;
             if(getItem(position).getCoupon()==null){
                 flagCou=false;
             }else if(getItem(position).getCoupon().size()==0){
                 flagCou=false;
             }else{
                 flagCou=true;
             }
             if(getItem(position).getmEvents()==null){
                 flagEve=false;
             }else if(getItem(position).getmEvents().size()==0){
                 flagEve=false;
             }else{
                 flagEve=true;
             }
             // Both lists present shows both icons; neither hides both; exactly one shows only
             // imgFragCoupon, with icon_coupons when only coupons exist and icon_events when only
             // events exist, while imgFragActives stays hidden.
             if(flagCou && flagEve){
                 mViewHolder.imgFragCoupon.setVisibility(View.VISIBLE);
                 mViewHolder.imgFragActives.setVisibility(View.VISIBLE);
                 mViewHolder.imgFragCoupon.setImageResource(R.drawable.icon_coupons);
                 mViewHolder.imgFragActives.setImageResource(R.drawable.icon_events);
             }else if(!flagCou && !flagEve){
                 mViewHolder.imgFragCoupon.setVisibility(View.GONE);
                 mViewHolder.imgFragActives.setVisibility(View.GONE);
             }else {
                 mViewHolder.imgFragCoupon.setVisibility(View.VISIBLE);
                 mViewHolder.imgFragActives.setVisibility(View.GONE);
                 if(flagCou){
                     mViewHolder.imgFragCoupon.setImageResource(R.drawable.icon_coupons);
                 }
                 if(flagEve){
                     mViewHolder.imgFragCoupon.setImageResource(R.drawable.icon_events);
                 }
             }
             // Restoring the layout width first stops a recycled row from staying narrow. The name
             // is then narrowed only when both lists are non-null: both non-empty gives 2/3 minus
             // 2/9 of the screen width, one non-empty gives 2/3 minus 1/6, in integer division; on
             // a 1080 px screen that is 720 - 240 = 480 and 720 - 180 = 540.
             mViewHolder.tv_pavilion_name.setMaxWidth(mViewHolder.nameMaxWidth);
             if(getItem(position).getmEvents()!=null && getItem(position).getCoupon()!=null){
                 if(getItem(position).getCoupon().size()!=0 && getItem(position).getmEvents().size()!=0){
                     mViewHolder.tv_pavilion_name.setMaxWidth(YibanApp.getInstance().getScreenWidth()*2/3-YibanApp.getInstance().getScreenWidth()*2/9);
                 }else if(getItem(position).getCoupon().size()!=0 || getItem(position).getmEvents().size()!=0){
                     mViewHolder.tv_pavilion_name.setMaxWidth(YibanApp.getInstance().getScreenWidth()*2/3-YibanApp.getInstance().getScreenWidth()*1/6);
                 }
             }
             // Only the first phone entry is shown; an empty list or an empty first entry shows
             // the nodata string instead.
             if(getItem(position).getPhone().size()>0){
                 if("".equals(getItem(position).getPhone().get(0))){
                     mViewHolder.tv_telephone.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
                 }else{
                     mViewHolder.tv_telephone.setText((CharSequence) getItem(position).getPhone().get(0));
                 }
             } else {
                 mViewHolder.tv_telephone.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
             }
	 	}
	    return convertView;
	}
	
	/**
	 * Only swaps the list reference; nothing here refreshes the view, so the caller has to trigger
	 * a redraw before the new rows appear.
	 */
	public void setData(List<Pavilion> mPavilionList){
	     mData=mPavilionList;
 	}
	
	
	/**
	 * Stores the reference point read by every later bind; passing NaN for either value makes rows
	 * fall back to the address text.
	 */
	public void setLocation(double lat, double lot) {
        latitude = lat;
        longitude = lot;
    }
}
