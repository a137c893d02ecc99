/*
 * Binds Society entries to people_item rows for a list view and wires each row's tap targets to
 * other screens. getView inflates a row once, caches its views in a ViewHolder tag, loads the row
 * image through the inherited imageLoader with optionsComment while a spinner is shown, and fills
 * name, description and good count. Each bind installs fresh click listeners that call getItem
 * again at click time, so they read whatever list setData has installed by then.
 */
package com.telratra.boya.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telratra.boya.R;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.PavilionDetailActivity;
import com.telratra.boya.mvc.controller.SendPrivateActivity;
import com.telratra.boya.mvc.model.Society;

import java.util.List;

public class SocietyAdapter extends BaseImageAdapter {
	private Context mContext;
	private List<Society> mData;
	
	
	/**
	 * Caches a row's child views once per inflated row; stored as the row view's tag.
	 */
	static class ViewHolder {
        ImageView imgIcon;
        ImageView imgGood;
        TextView tvAuthor;
        TextView tvActivity;
        TextView tvGood;
        LinearLayout linearMsg;
        LinearLayout linearGood;
        LinearLayout linearActivity;
        LinearLayout spinner;
	}
	
	
	/**
	 * No inflater is kept; getView builds one from mContext whenever a new row is created.
	 */
	public SocietyAdapter(Context  context, List<Society> data) {
		mContext = context;
        mData = data;
	}

	@Override
	public int getCount() {
        // A null list counts as zero rows.
        return mData == null ? 0 : mData.size();
	}

	@Override
	public Society getItem(int position) {
        return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
        return position;
	}

	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
	        // Final copy used by the message listener; position itself is already final and is
	        // used by the other listeners.
	        final int pos=position;
		 	ViewHolder mViewHolder;
	        // Recycled rows reuse the holder from their tag, so every view and listener below is
	        // set again on each bind.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(mContext).inflate(R.layout.people_item, null);
		        mViewHolder = new ViewHolder();
		        mViewHolder.imgIcon		=  (ImageView)convertView.findViewById(R.id.imgAuthor);
		        mViewHolder.imgGood		=  (ImageView)convertView.findViewById(R.id.imgGood);
		        mViewHolder.tvAuthor	=  (TextView)convertView.findViewById(R.id.tvAuthor);
		        mViewHolder.tvActivity	=  (TextView)convertView.findViewById(R.id.tvActivity);
		        mViewHolder.tvGood		=  (TextView)convertView.findViewById(R.id.tvGood);
		        mViewHolder.linearMsg	=  (LinearLayout)convertView.findViewById(R.id.linearMsg);
		        mViewHolder.linearGood		=  (LinearLayout)convertView.findViewById(R.id.linearGood);
		        mViewHolder.linearActivity	=  (LinearLayout)convertView.findViewById(R.id.linearActivity);
		        mViewHolder.spinner			=  (LinearLayout)convertView.findViewById(R.id.spinner);
		        convertView.setTag(mViewHolder);
	        }else {
	        	mViewHolder = (ViewHolder) convertView.getTag();
	        }
	        if (getItem(position) != null) {
	        	
	        	final ViewHolder holder = mViewHolder;
	        	// Unlike the pavilion lists, this load is not gated by any network flag; the
	        	// spinner shows on start and hides on failure or completion.
	        	imageLoader.displayImage(getItem(position).getImg(), mViewHolder.imgIcon,optionsComment,new SimpleImageLoadingListener() {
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
	        		public void onLoadingComplete(String imageUri,	View view, Bitmap loadedImage) {
	        			holder.spinner.setVisibility(View.GONE);
	        		}
	        	});
	        	// String concatenation turns the values into text, so a null name or description
	        	// is not passed to setText as null.
	        	mViewHolder.tvAuthor.setText(""+getItem(position).getName());
	        	mViewHolder.tvActivity.setText(""+getItem(position).getDesc());
	        	// A good count of zero shows a fixed label in place of the number.
	        	if(getItem(position).getgNum()!=0){
	        		mViewHolder.tvGood.setText(""+getItem(position).getgNum());
	        	}else{
	        		mViewHolder.tvGood.setText("点赞");
	        	}
	        	// Setting listeners on every bind replaces the ones from the row's earlier
	        	// position, so a recycled row acts on its current item.
	        	mViewHolder.linearMsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // Opens SendPrivateActivity with the row's name, as a string, under the
                        // "replyname" extra.
                        Intent intent = new Intent(mContext, SendPrivateActivity.class);
                        intent.putExtra("replyname", ""+getItem(pos).getName());
                        mContext.startActivity(intent);
					}
				});
	        	mViewHolder.linearGood.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        Log.d("SocietyAdapter", "linearGood");
                        getItem(position).getgNum();
					}
				});
	        	mViewHolder.linearActivity.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// An sType of "project" opens EventDetailActivity with the sid as
						// "eventId"; any other value, null included, opens PavilionDetailActivity
						// with the same sid as "advId".
						if("project".equals(getItem(position).getsType())){
							Intent intent = new Intent(mContext,EventDetailActivity.class);
							intent.putExtra("eventId", getItem(position).getSid());
							mContext.startActivity(intent);
						} else {
							Intent pIntent = new Intent(mContext,PavilionDetailActivity.class);
							pIntent.putExtra("advId", getItem(position).getSid());
							mContext.startActivity(pIntent);
						}
                        
					}
				});
	        }
	        return convertView;
	    }    
		
	 /**
	  * Only swaps the list reference; the caller has to trigger a redraw, and listeners already
	  * bound will read the new list on their next click.
	  */
	 public void setData(List<Society> data) {
		 mData = data;
	 }
}
