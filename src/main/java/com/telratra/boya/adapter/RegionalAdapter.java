/*
 * Fills the area drop-down: each row of regional_item_spinner shows the region's name, and
 * FilterAdapter does the binding and the highlighting.
 */
package com.telratra.boya.adapter;

import android.content.Context;

import com.telratra.boya.R;
import com.telratra.boya.mvc.model.Regional;

import java.util.List;

/** 区域下拉列表的适配器 */
public class RegionalAdapter extends FilterAdapter<Regional> {

	public RegionalAdapter(Context context, List<Regional> data) {
		super(context, data, R.layout.regional_item_spinner);
	}

	@Override
	String label(Regional item) {
		return item.getName();
	}
}
