/*
 * Shows coupons in mycoupon_expile_item rows, with a ViewHolder kept in each row's tag so that
 * recycled rows skip the view lookups. getView writes the title, a begin-end date range, the
 * client line and either a price or a free label. For states 2 and 0 it swaps in the used or
 * expired artwork. setData replaces the list that getCount and getItem read, and either of them
 * treats a null list as empty.
 */
package com.telratra.boya.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telratra.boya.R;
import com.telratra.boya.mvc.model.Coupon;

import java.util.List;

public class MyCouponExpileAdapter extends BaseImageAdapter {
	private LayoutInflater mInflater;
	private Context mContext;

	private List<Coupon> mData;

	public MyCouponExpileAdapter(Context context, List<Coupon> data) {
		this.mContext = context;
		this.mData = data;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Coupon getItem(int position) {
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
			// A row is inflated only when no recycled view is offered; later calls take the holder
			// back from the tag.
			convertView = mInflater.inflate(R.layout.mycoupon_expile_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.imgRight = (ImageView) convertView
					.findViewById(R.id.imgRight);
			mViewHolder.imgAvaile = (ImageView) convertView
					.findViewById(R.id.imgAvaile);
			mViewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle); 
			mViewHolder.tvDate = (TextView) convertView
					.findViewById(R.id.tvOffDate);
			mViewHolder.tvClient = (TextView) convertView
					.findViewById(R.id.tvClient);
			
			mViewHolder.tvFree = (TextView) convertView
					.findViewById(R.id.tvFree);
			
			mViewHolder.tvPrice = (TextView) convertView
					.findViewById(R.id.tvPrice);
			mViewHolder.tvPriceTag = (TextView) convertView
					.findViewById(R.id.tvPriceTag);
			
			mViewHolder.linearPrice = (LinearLayout) convertView.findViewById(R.id.linearPrice);
	

			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		if (getItem(position) != null) {
			// Prefixing "" turns the title, null included, into text for setText.
			mViewHolder.tvTitle.setText(""+getItem(position).getTitle());
			mViewHolder.tvDate.setText(getItem(position).getBeginDate()
					+ "-" + getItem(position).getEndDate());
			mViewHolder.tvClient.setText(mContext.getResources().getString(R.string.coupon_client,
					""+getItem(position).getClient()));
			// A positive price shows the amount, its tag and its container, and hides the free
			// label. Zero or below flips all three. Both branches set all three visibilities, so a
			// reused row ends in one consistent state.
			if (getItem(position).getPrice() > 0) {
				mViewHolder.tvFree.setVisibility(View.GONE);
				mViewHolder.tvPriceTag.setVisibility(View.VISIBLE);
				mViewHolder.linearPrice.setVisibility(View.VISIBLE);
				mViewHolder.tvPrice.setText(""
						+ getItem(position).getPrice());
			} else {
				mViewHolder.tvFree.setVisibility(View.VISIBLE);
				mViewHolder.tvPriceTag.setVisibility(View.GONE);
				mViewHolder.linearPrice.setVisibility(View.GONE);
			}
			
			// 1可用、2已使用、0过期、3募集中
			if (getItem(position).getState() == 2) {
				// State 2 puts the used artwork on both image views.
				mViewHolder.imgAvaile.setImageResource(R.drawable.card_item_used);
				mViewHolder.imgRight.setImageResource(R.drawable.card_list_used);
			} else if (getItem(position).getState() == 0) {
				// State 0 puts the expired artwork on both image views.
				mViewHolder.imgAvaile.setImageResource(R.drawable.card_item_expile);
				mViewHolder.imgRight.setImageResource(R.drawable.card_list_expile);
			}
		}
		return convertView;
	}
	
	/**
	 * Only the reference changes; refreshing the list view is up to the caller.
	 */
	public void setData(List<Coupon> mList) {
		this.mData = mList;
	}

	/**
	 * References to one row's child views, found once when the row is inflated.
	 */
	static class ViewHolder {
		TextView tvTitle;
		TextView tvDate;
		TextView tvClient;
		TextView tvState;
		
		TextView tvFree;
		TextView tvPrice;
		TextView tvPriceTag;

		ImageView imgAvaile;
		ImageView imgRight;
		LinearLayout linearPrice;

	}
}
