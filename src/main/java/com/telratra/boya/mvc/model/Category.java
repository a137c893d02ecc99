/*
 * Holds one filter category that the list parser builds from one element of a server JSON array,
 * with id, name and count copied straight from the keys of the same names.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter category (id, name, number of items). The lists add an "all" entry with id -1 by
 * hand.
 */
public class Category extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private int count;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Returns an empty list for a null array; otherwise it adds one entry per element, in array
	 * order, with a null entry where an element is not a JSON object.
	 */
	public static List<Category> getCategoryListFromJsonObj(JSONArray jsonArray) {
		List<Category> list = new ArrayList<Category>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getCategoryFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Category getCategoryFromJsonObj(JSONObject jsonObj) {
		Category category = null;
		if (jsonObj == null) {
			category = null;
		} else {
			category = new Category();
			// A missing or non-numeric id reads as 0, and a missing name reads as an empty string.
			category.id = jsonObj.optInt("id");
			category.name = jsonObj.optString("name");
			category.count = jsonObj.optInt("count");
		}
		return category;
	}

	@Override
	public String toString() {
		return "Category";
	}

	@Override
	public boolean equals(Object paramObject) {
		return false;
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
