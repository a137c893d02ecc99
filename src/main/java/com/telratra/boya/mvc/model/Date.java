/*
 * Holds one time-range filter option; a static parser turns a JSON array into Date objects in
 * array order, each with its id, label text and count copied from the matching keys.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Time-range filter of the event list (id, label, number of items); the list adds an "all"
 * entry with id -1 by hand. Not java.util.Date.
 */
public class Date extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int id;
	private String time;
	private int count;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * A null array gives an empty list; a non-object element gives a null entry, keeping one entry
	 * per element.
	 */
	public static List<Date> getDateListFromJsonObj(JSONArray jsonArray) {
		List<Date> list = new ArrayList<Date>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getDateFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Date getDateFromJsonObj(JSONObject jsonObj) {
		Date date = null;
		if (jsonObj == null) {
			date = null;
		} else {
			date = new Date();
			// A parsed entry with no id gets 0, which differs from the -1 of the hand-added "all"
			// entry.
			date.id = jsonObj.optInt("id");
			date.time = jsonObj.optString("time");
			date.count = jsonObj.optInt("count");
		}
		return date;
	}

	@Override
	public String toString() {
		return "Date";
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
