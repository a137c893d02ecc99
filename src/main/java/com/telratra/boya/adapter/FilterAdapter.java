/*
 * Draws the filter drop-down rows for any item type: a subclass supplies each row's text through
 * label, and getView reuses rows by caching their tvText view in the row's tag. The hosting
 * ListView's checked position decides each row's selected state and colour, and getView switches
 * the list to single choice itself the first time it draws.
 */
package com.telratra.boya.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.boya.R;

import java.util.List;

/**
 * The filter drop-down lists (category, area, date). The drop-down ListView keeps the picked row
 * checked (single choice), and that row is drawn in the selected colour until another row is picked.
 */
public abstract class FilterAdapter<T> extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private List<T> mData;
	private int mLayout;

	FilterAdapter(Context context, List<T> data, int layout) {
		this.mContext = context;
		this.mData = data;
		this.mLayout = layout;
		this.mInflater = LayoutInflater.from(context);
	}

	/** The text of a row. */
	abstract String label(T item);

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvText;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			tvText = (TextView) convertView.findViewById(R.id.tvText);
			convertView.setTag(tvText);
		} else {
			tvText = (TextView) convertView.getTag();
		}
		// mData is read here without a null check because getCount returns 0 while mData is null,
		// so no row is requested then.
		tvText.setText(label(mData.get(position)));
		// 选中项高亮
		ListView listView = (ListView) parent;
		if (listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		boolean selected = listView.isItemChecked(position);
		convertView.setSelected(selected);
		tvText.setTextColor(mContext.getResources().getColor(
				selected ? R.color.spinner_item_selected : R.color.spinner_item_default));
		return convertView;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setData(List<T> list) {
		this.mData = list;
	}
}
