/*
 * Holds one won prize for display; a static parser maps a JSON array to Lottery objects in array
 * order, copying name, lDate and state as strings.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prize won, as a row of "my prizes": name, date and state, all shown as text.
 */
public class Lottery extends BaseObject {
	private static final long serialVersionUID = 1L;
	private String name;
	private String lDate;
	private String state;

	public String getName() {
		return name;
	}

	public String getlDate() {
		return lDate;
	}

	public String getState() {
		return state;
	}

	/**
	 * A null array gives an empty list; a non-object element gives a null entry.
	 */
	public static List<Lottery> getLotteryListFromJsonObj(JSONArray jsonArray) {
		List<Lottery> list = new ArrayList<Lottery>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getLotteryFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Lottery getLotteryFromJsonObj(JSONObject jsonObj) {
		Lottery lottery = null;
		if (jsonObj == null) {
			lottery = null;
		} else {
			lottery = new Lottery();
			lottery.name = jsonObj.optString("name");
			lottery.lDate = jsonObj.optString("lDate");
			// state is read as text, so a numeric state of 2 becomes the string "2", and a missing
			// one becomes an empty string.
			lottery.state = jsonObj.optString("state");
		}
		return lottery;
	}

	@Override
	public String toString() {
		return "Lottery";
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
