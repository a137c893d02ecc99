/*
 * Binds the user's Event list to myevent_item_list rows, caching each row's child views in a
 * ViewHolder tag. getView fills in the title, time span, registration deadline, distance or
 * address, sign-up count, cover image, contact phones and a status badge. The no-data string
 * stands in for an empty title, location or phone. Cover images go through the inherited
 * imageLoader with optionsMyEvent, unless the network setting or a "nopic" URL calls for the
 * myevent_nopic placeholder. setLocation and setData only store values, which the next getView
 * reads.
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
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.util.Util;

import java.util.List;

public class MyEventAdapter extends BaseImageAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	
	private List<Event> mData;
	
	/**
	 * One options object serves all rows: images decode as RGB_565, scale exactly to the view and
	 * follow EXIF orientation.
	 */
	private DisplayImageOptions optionsMyEvent = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.myevent_nopic) //设置图片Uri为空或是错误的时候显示的图片
	.showImageOnFail(R.drawable.myevent_nopic) //设置图片加载/解码过程中错误时候显示的图片	
	.bitmapConfig(Bitmap.Config.RGB_565)
	.cacheInMemory(true)//设置下载的图片是否缓存在内存中
	.cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
	.imageScaleType(ImageScaleType.EXACTLY)
	.considerExifParams(true)
	.build();//创建配置过得DisplayImageOption对象
	
	/**
	 * The reference point comes from setLocation. At the default 0.0, which is not NaN, distances
	 * are still computed.
	 */
	private double latitude;
	private double longitude;
	
	public MyEventAdapter(Context context, List<Event> data) {
		this.mContext = context;
		this.mData = data;
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Event getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			// A row is inflated only when none is recycled, and later calls take the holder back
			// from the tag. A null parent means the XML root's layout parameters are not applied.
			convertView = mInflater.inflate(R.layout.myevent_item_list, null);
			mViewHolder = new ViewHolder();
			mViewHolder.tv_event_title = (TextView) convertView
					.findViewById(R.id.tv_event_title);
			mViewHolder.imgEventTag = (ImageView) convertView
					.findViewById(R.id.imgEventTag); 
			mViewHolder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			mViewHolder.tv_event_date = (TextView) convertView
					.findViewById(R.id.tv_event_date);
			mViewHolder.tv_cutoff_date = (TextView) convertView
					.findViewById(R.id.tv_eventcut_date);
			mViewHolder.tv_location = (TextView) convertView
					.findViewById(R.id.tv_location);
			mViewHolder.tv_applied_num = (TextView) convertView
					.findViewById(R.id.tv_user_num);
			mViewHolder.spinner = (LinearLayout) convertView.findViewById(R.id.loading);
			mViewHolder.tvPhone = (TextView) convertView
					.findViewById(R.id.tv_phone);
			
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field is rewritten on each call, because a recycled row still holds another
		// event's values.
		if(getItem(position) != null){
			// Only an exactly empty title falls back to the no-data string.
			if("".equals(getItem(position).getTitle())){
				mViewHolder.tv_event_title.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
			}else{
				mViewHolder.tv_event_title.setText(getItem(position).getTitle());
			}

			
			// The start and end times fill the two placeholders of page_event_time2. The deadline
			// line after this formats getRegtime() alone into page_event_time4, then appends a
			// space and getRegtimeOther() to the formatted result.
			mViewHolder.tv_event_date.setText(mContext.getResources().getString(R.string.page_event_time2, 
					getItem(position).getTime(),getItem(position).getEndtime()));

			/*
			 * 报名截至时间
			 */
			mViewHolder.tv_cutoff_date.setText(mContext.getResources().getString(R.string.page_event_time4,
					getItem(position).getRegtime()) +  " " + getItem(position).getRegtimeOther());
			
			// 地图距离
					if(!Double.isNaN(latitude) && !Double.isNaN(longitude)
							&& !Double.isNaN(getItem(position).getLatitude()) 
							&& !Double.isNaN(getItem(position).getLongitude())){
					// All four coordinates must be numbers. A NaN falls through to the address,
					// and a null or empty address falls through to no-data. Util.getDistatce takes
					// own latitude, event latitude, own longitude and event longitude, in that
					// order.
					mViewHolder.tv_location.setText(mContext.getResources().getString(R.string.distance_msg, "" + Util.getDistatce(latitude, 
							getItem(position).getLatitude(), 
							longitude, 
							getItem(position).getLongitude())));
			}else if (!"".equals(getItem(position).getAddress()) && getItem(position).getAddress() !=null	){
				mViewHolder.tv_location.setText(getItem(position).getAddress());
			}else{
				mViewHolder.tv_location.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
			}
			
			
			// String.valueOf keeps setText from treating the number as a resource id.
			mViewHolder.tv_applied_num.setText(String.valueOf(getItem(position).getSigup_num()));
			// 判断是否处于WI-FI状态
			if (!YibanApp.getInstance().isFlagWif()) {
				// 判断是否为手动省流
				if (!YibanApp.getInstance().getShareWifi().getBoolean("wifi", true)) {
					// Without isFlagWif() the image is downloaded only when the "wifi" preference
					// is explicitly false, its default being true. A "nopic" URL skips the
					// network.
					if(!getItem(position).getImage().contains("nopic")){
						// 进行加载
						final ViewHolder holder = mViewHolder;
						// The final holder lets these later callbacks show the spinner while
						// loading and hide it on completion or failure.
						imageLoader.displayImage(getItem(position).getImage(),mViewHolder.iv_image,optionsMyEvent,new SimpleImageLoadingListener(){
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
									View view, Bitmap loadedImage) {
								holder.spinner.setVisibility(View.GONE);
							}					
						});
					}else{
						// Cancelling stops a load still pending on this recycled ImageView from
						// replacing the placeholder.
						imageLoader.cancelDisplayTask(mViewHolder.iv_image);
						mViewHolder.spinner.setVisibility(View.GONE);
						mViewHolder.iv_image.setImageResource(R.drawable.myevent_nopic);
					}
					
				}else{
					// The preference is true or missing, so nothing is downloaded: any pending
					// load is cancelled and the placeholder is shown.
					imageLoader.cancelDisplayTask(mViewHolder.iv_image);
					mViewHolder.iv_image.setImageResource(R.drawable.myevent_nopic);
					mViewHolder.spinner.setVisibility(View.GONE);
				}
			} else {
				// 进行加载
				if(!getItem(position).getImage().contains("nopic")){
					// 进行加载
					final ViewHolder holder = mViewHolder;
					// With isFlagWif() true the preference is skipped; only a "nopic" URL prevents
					// loading.
					imageLoader.displayImage(getItem(position).getImage(),mViewHolder.iv_image,optionsMyEvent,new SimpleImageLoadingListener(){		
						@Override
						public void onLoadingStarted(String imageUri,View view) {
							holder.spinner.setVisibility(View.VISIBLE);
						}
		
						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							holder.spinner.setVisibility(View.GONE);
						}
		
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							holder.spinner.setVisibility(View.GONE);
						}					
					});
				}else{
					imageLoader.cancelDisplayTask(mViewHolder.iv_image);
					mViewHolder.spinner.setVisibility(View.GONE);
					mViewHolder.iv_image.setImageResource(R.drawable.myevent_nopic);
				}
				
			}
			
			// Only an exactly empty string shows no-data. Any other value, null included, becomes
			// text through the "" prefix.
			if("".equals(getItem(position).getPhones())){
				mViewHolder.tvPhone.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
			}else{
				mViewHolder.tvPhone.setText("" + getItem(position).getPhones());
			}
			

			//1.将要举行 2.正在举行 3.已结束
			switch (getItem(position).getFlag()) {
				// Flags 1, 2 and 3 pick the start, acting and end badges; any other value reuses
				// the acting badge.
				case 1:				
					mViewHolder.imgEventTag.setImageResource(R.drawable.myevent_start);
					break;
				case 2:				
					mViewHolder.imgEventTag.setImageResource(R.drawable.myevent_acting);
					break;
				case 3:				
					mViewHolder.imgEventTag.setImageResource(R.drawable.myevent_end);
					break;
				default:
					mViewHolder.imgEventTag.setImageResource(R.drawable.myevent_acting);
					break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * Replaces the list reference only; nothing here redraws the rows.
	 */
	public void setData(List<Event> mEventList) {
		this.mData = mEventList;
	}
	
	
	/**
	 * x becomes latitude and y longitude; NaN in either makes rows show the address.
	 */
	public void setLocation(double x,double y){
		this.latitude = x;
		this.longitude = y;
	}


	/**
	 * Child views of one row, looked up once when the row is inflated.
	 */
	static class ViewHolder {
		TextView tv_event_title;
		TextView tv_event_date;
		TextView tv_cutoff_date;
		TextView tvPhone;
		
		TextView tv_location;
		TextView tv_applied_num;
		ImageView imgEventTag;
		ImageView iv_image;
		LinearLayout spinner;

	}
}
