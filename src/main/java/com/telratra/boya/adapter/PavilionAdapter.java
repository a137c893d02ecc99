/*
 * Binds Pavilion records to pavilion_item_list rows for a list view. getView inflates each row
 * once, keeps its child views in a ViewHolder stored as the tag, and on every bind fills the
 * image, optional rank icon, comment count, name, time, distance or address, phone and badge icons
 * from getItem(position). The row image goes through the inherited imageLoader with
 * optionsPaviFrag, gated by YibanApp's network flag and shared "wifi" preference, with a spinner
 * shown during loads. flagTop, the list and the reference coordinates are plain fields read by
 * each bind, so setFlagTop, setData and setLocation take effect on the next getView.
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

public class PavilionAdapter extends BaseImageAdapter {
	private Context mContext;
    private LayoutInflater mInflater;
	private List<Pavilion> mData;
	/**
	 * Reference point for distances; both start at 0.0, not NaN, so before setLocation the
	 * distance branch measures from 0,0.
	 */
	private double latitude;
    private double longitude;
    /**
     * When true, the first three positions get rank icons; read on every bind.
     */
    private boolean flagTop;
    /**
     * Row image options: an empty URI or failed load shows icon_nopavi, bitmaps are decoded as
     * RGB_565, cached in memory and on disk, scaled exactly to the target size, with EXIF
     * orientation applied.
     */
    private DisplayImageOptions optionsPaviFrag = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.icon_nopavi)
			.showImageOnFail(R.drawable.icon_nopavi)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true).cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.considerExifParams(true)
			.build();
	
	/**
	 * Caches the row's child views once per inflated row; stored as the row view's tag.
	 */
	static class ViewHolder {
        LinearLayout linearAll;
		ImageView iv_image;
		ImageView imgRank;
		TextView tv_pavilion_name;
		TextView tv_event_date;
		TextView tv_location;
		TextView tv_telephone;
        ImageView imgFragCoupon;
        ImageView imgFragActives;
        TextView tvCommentNum;
        LinearLayout spinner; 
	}
	
	/**
	 * Keeps the given list by reference; a null list gives an adapter with no rows.
	 */
	public  PavilionAdapter(Context context,List<Pavilion> data){
	     mContext = context;
	     mData = data;
	     mInflater = LayoutInflater.from(context);
	 }
	 
	public boolean isFlagTop() {
	    	return flagTop;
    }
	/**
	 * Only changes what later binds draw; rows already on screen change once they are rebound.
	 */
	public void setFlagTop(boolean flagTop) {
		    this.flagTop = flagTop;
	 }
	 
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Pavilion getItem(int position) {
		// Returns null only when no list is set; other positions go straight to List.get.
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
        // Ids are positions, so they shift when the list is replaced.
        return position;
 	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// New rows are inflated without a parent and tagged with a fresh holder; recycled rows
		// reuse the tagged holder, so each view below must be reset on every bind or it keeps an
		// earlier row's values.
		if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.pavilion_item_list, null);
	        mViewHolder = new ViewHolder();
	        mViewHolder.imgRank             = (ImageView)convertView.findViewById(R.id.imgRank);
	        mViewHolder.iv_image            = (ImageView)convertView.findViewById(R.id.iv_image);
	        mViewHolder.tv_pavilion_name    = (TextView)convertView.findViewById(R.id.tv_pavilion_name);
	        mViewHolder.tv_event_date       = (TextView)convertView.findViewById(R.id.tv_event_date);
	        mViewHolder.tv_location         = (TextView)convertView.findViewById(R.id.tv_location);
	        mViewHolder.tv_telephone        = (TextView)convertView.findViewById(R.id.tv_telephone);
	        mViewHolder.linearAll           = (LinearLayout)convertView.findViewById(R.id.linearAll);
	        mViewHolder.imgFragCoupon       = (ImageView)convertView.findViewById(R.id.imgCouponsFrag);
	        mViewHolder.imgFragActives      = (ImageView)convertView.findViewById(R.id.imgEventFrag);
	        mViewHolder.spinner      	= (LinearLayout)convertView.findViewById(R.id.loading);
	        mViewHolder.tvCommentNum        = (TextView)convertView.findViewById(R.id.tv_commentNum);

	        convertView.setTag(mViewHolder); 
		}else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
        
        if(getItem(position)!=null){
        	// Rank icons depend on position, not on the item: 0, 1 and 2 get icon_rankone,
        	// icon_ranktwo and icon_ranktrd, and any later position hides the icon so a recycled
        	// top row loses it. With flagTop false, imgRank is not touched by this method.
        	if(flagTop){
        		if(position<3){
        		    mViewHolder.imgRank.setVisibility(View.VISIBLE);
        			if(position==0){
        				mViewHolder.imgRank.setImageResource(R.drawable.icon_rankone);
        			}else if(position==1){
        				mViewHolder.imgRank.setImageResource(R.drawable.icon_ranktwo);
        			}else if(position==2){
        				mViewHolder.imgRank.setImageResource(R.drawable.icon_ranktrd);
        			}
        		}else{
        			mViewHolder.imgRank.setVisibility(View.GONE);
        		}
        	}
            // When isFlagWif() is true the image loads unless its URL contains "nopic"; otherwise
            // it loads only if the shared "wifi" preference is false, with a missing preference
            // counting as true, so an unset preference leads to the placeholder.
            if (YibanApp.getInstance().isFlagWif()) {
                if (!getItem(position).getImage().contains("nopic")) {
                    // Final copy so the anonymous listener toggles the spinner of the row this
                    // load belongs to.
                    final ViewHolder holder = mViewHolder;
                    // The spinner is shown when loading starts and hidden on either failure or
                    // completion.
                    imageLoader.displayImage(getItem(position).getImage(),
                            mViewHolder.iv_image, optionsPaviFrag,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri,
                                        View view) {
                                    holder.spinner.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                        View view, FailReason failReason) {
                                    holder.spinner.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                        View view, final Bitmap loadedImage) {
                                    holder.spinner.setVisibility(View.GONE);
                                }
                            });
                } else {
                    // Cancelling first keeps a pending load from an earlier position of this
                    // recycled row from overwriting the placeholder.
                    imageLoader.cancelDisplayTask(mViewHolder.iv_image);
                    mViewHolder.spinner.setVisibility(View.GONE);
                    mViewHolder.iv_image.setImageResource(R.drawable.icon_nopavi);
                }
            } else {
                // Reached when the app-wide flag is false; the image still loads if the user's
                // preference is off.
                if (!YibanApp.getInstance().getShareWifi().getBoolean("wifi",
                        true)) {
                    if (!getItem(position).getImage().contains("nopic")) {
                        final ViewHolder holder = mViewHolder;
                        imageLoader.displayImage(getItem(position).getImage(),
                                mViewHolder.iv_image, optionsPaviFrag,
                                new SimpleImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        holder.spinner.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri,
                                            View view, FailReason failReason) {
                                        holder.spinner.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            final Bitmap loadedImage) {
                                             holder.spinner.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        imageLoader.cancelDisplayTask(mViewHolder.iv_image);
                        mViewHolder.spinner.setVisibility(View.GONE);
                        mViewHolder.iv_image.setImageResource(R.drawable.icon_nopavi);
                    }
                } else {
                    // Placeholder path when the preference blocks loading; cancel runs first for
                    // the same recycled-row reason.
                    imageLoader.cancelDisplayTask(mViewHolder.iv_image);
                    mViewHolder.spinner.setVisibility(View.GONE);
                    mViewHolder.iv_image.setImageResource(R.drawable.icon_nopavi);
                }
            }
            String comNum;
            // An empty comment count is shown as "0"; any other value from getCommentNum is shown
            // unchanged.
            if("".equals(getItem(position).getCommentNum())){
                comNum = "0";
            }else{
                comNum=getItem(position).getCommentNum();
            }
            mViewHolder.tvCommentNum.setText(""+comNum);
			mViewHolder.tv_pavilion_name.setText(getItem(position).getPname());
			mViewHolder.tv_event_date.setText(getItem(position).getTime());
            // Distance is shown only when the reference point and the item both have non-NaN
            // coordinates, with the Util.getDistatce result formatted into distance_msg; otherwise
            // the address, or the nodata string when it is empty or null.
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)
                    && !Double.isNaN(getItem(position).getLatitude()) && !Double
                    .isNaN(getItem(position).getLongitude())) {
                mViewHolder.tv_location.setText(mContext.getResources().getString(R.string.distance_msg,
                        Util.getDistatce(latitude, getItem(position).getLatitude(),
                        longitude, getItem(position).getLongitude()) + ""));
            } else {
                // "".equals(...) comes first so a null address does not throw and is caught by the
                // null test that follows.
                if ("".equals(getItem(position).getAddress())
                        || getItem(position).getAddress()==null) {
                    mViewHolder.tv_location.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
                } else {
                    mViewHolder.tv_location.setText(getItem(position).getAddress());
                }
            }
            // Each flag is true only for a non-null, non-empty list; null and empty both give
            // false.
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
            // imgFragCoupon, carrying icon_coupons for coupons alone or icon_events for events
            // alone, with imgFragActives hidden.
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
            // Each case sets the name width outright, and with no badges Integer.MAX_VALUE lifts
            // the limit, so a recycled row is never left narrowed. Integer division on a 1080 px
            // screen: both badges give 720 - 240 = 480, one badge gives 720 - 180 = 540.
            if(flagCou && flagEve){
                mViewHolder.tv_pavilion_name.setMaxWidth(YibanApp.getInstance().getScreenWidth()*2/3-YibanApp.getInstance().getScreenWidth()*2/9);
            }else if(flagCou || flagEve){
                mViewHolder.tv_pavilion_name.setMaxWidth(YibanApp.getInstance().getScreenWidth()*2/3-YibanApp.getInstance().getScreenWidth()*1/6);
            }else{
                mViewHolder.tv_pavilion_name.setMaxWidth(Integer.MAX_VALUE);
            }
            // Only the first phone entry is shown; an empty list or an empty first entry falls
            // back to the nodata string.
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
	 * Only swaps the list reference; nothing here refreshes the view, so a redraw has to be
	 * triggered separately.
	 */
	public void setData(List<Pavilion> mPavilionList){
	     mData=mPavilionList;
	 }     

	
	/**
	 * Stores the reference point read by later binds; NaN in either value makes rows show the
	 * address instead of a distance.
	 */
	public void setLocation(double lat, double lot) {
        latitude = lat;
        longitude = lot;
    }
}
