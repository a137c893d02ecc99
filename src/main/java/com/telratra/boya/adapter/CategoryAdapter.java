/*
 * Fills the category drop-down: each row of category_item_spinner shows the category's name, and
 * FilterAdapter does the binding and the highlighting.
 */
package com.telratra.boya.adapter;

import android.content.Context;

import com.telratra.boya.R;
import com.telratra.boya.mvc.model.Category;

import java.util.List;

/** 分类下拉列表的适配器 */
public class CategoryAdapter extends FilterAdapter<Category> {

	public CategoryAdapter(Context context, List<Category> data) {
		super(context, data, R.layout.category_item_spinner);
	}

	@Override
	String label(Category item) {
		return item.getName();
	}
}
