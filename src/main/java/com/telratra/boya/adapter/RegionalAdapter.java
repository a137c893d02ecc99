package com.telratra.boya.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.boya.R;
import com.telratra.boya.mvc.model.Regional;

import java.util.List;

/**
 * 区域下拉列表的适配器
 * The drop-down ListView keeps the picked row checked (single choice), and that row is drawn in
 * the selected colour until another row is picked.
 */
public class RegionalAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private List<Regional> mData;

	public RegionalAdapter(Context context, List<Regional> data) {
		this.mContext = context;
		this.mData = data;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Regional getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.regional_item_spinner, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		mViewHolder.tvText.setText(mData.get(position).getName());
		// 选中项高亮
		ListView listView = (ListView) parent;
		if (listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		boolean selected = listView.isItemChecked(position);
		convertView.setSelected(selected);
		mViewHolder.tvText.setTextColor(mContext.getResources().getColor(
				selected ? R.color.spinner_item_selected : R.color.spinner_item_default));
		return convertView;
	}

	public void setData(List<Regional> list) {
		this.mData = list;
	}

	static class ViewHolder {
		TextView tvText;
	}
}
