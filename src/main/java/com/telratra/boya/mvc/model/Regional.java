/*
 * Holds one filter area; a static parser turns a JSON array into Regional objects in array order,
 * copying id, name and count from the keys of the same names.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter area (id, name, number of items). The lists add "all" (id -1) and "near me" (id 0)
 * by hand.
 */
public class Regional extends BaseObject {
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
	 * A null array gives an empty list; a non-object element gives a null entry.
	 */
	public static List<Regional> getRegionalListFromJsonObj(JSONArray jsonArray) {
		List<Regional> list = new ArrayList<Regional>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getRegionalFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Regional getRegionalFromJsonObj(JSONObject jsonObj) {
		Regional regional = null;
		if (jsonObj == null) {
			regional = null;
		} else {
			regional = new Regional();
			// A parsed area with no id gets 0, which is also the id of the hand-added "near me"
			// entry.
			regional.id = jsonObj.optInt("id");
			regional.name = jsonObj.optString("name");
			regional.count = jsonObj.optInt("count");
		}
		return regional;
	}

	@Override
	public String toString() {
		return "Regional";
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
