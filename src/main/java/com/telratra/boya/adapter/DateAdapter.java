/*
 * Fills the date drop-down: each row of date_item_spinner shows the item's getTime text, and
 * FilterAdapter does the binding and the highlighting.
 */
package com.telratra.boya.adapter;

import android.content.Context;

import com.telratra.boya.R;
import com.telratra.boya.mvc.model.Date;

import java.util.List;

/** 时间下拉列表的适配器 */
public class DateAdapter extends FilterAdapter<Date> {

	public DateAdapter(Context context, List<Date> data) {
		super(context, data, R.layout.date_item_spinner);
	}

	@Override
	String label(Date item) {
		return item.getTime();
	}
}
