package com.telratra.boya.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telratra.boya.R;

import java.util.ArrayList;

/**
 * 历史搜索列表适配器
 * Shows the words of the list it was given, in that list's order. The list is kept by reference:
 * the search screen clears and refills it, then calls notifyDataSetChanged.
 */
public class SearchHistroyListAdatper extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> mItems;

	public SearchHistroyListAdatper(Context context, ArrayList<String> items) {
		this.mItems = items;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_searchhistory_item, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		mViewHolder.tvText.setText(mItems.get(position));
		return convertView;
	}

	static class ViewHolder {
		TextView tvText;
	}
}
