package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prize drawn at a passport sign-in. state: 1 points, 2 coupon, 3 goods.
 */
public class Prize extends BaseObject {
	private static final long serialVersionUID = 1L;
	private String name;
	private int state;

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	/**
	 * Returns null for a null object, which the callers take as "no prize left".
	 */
	public static Prize getPrizeFromJsonObj(JSONObject jsonObj) {
		Prize prize = null;
		if (jsonObj == null) {
			prize = null;
		} else {
			prize = new Prize();
			prize.name = jsonObj.optString("name");
			prize.state = jsonObj.optInt("state");
		}
		return prize;
	}

	@Override
	public String toString() {
		return "Prize";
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
