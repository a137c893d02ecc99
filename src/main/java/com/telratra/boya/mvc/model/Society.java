package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row of the "people around" feed: what a user did (desc) at an event (sType "project") or a
 * venue (any other sType), sid being that event or venue id; gNum is the number of likes.
 */
public class Society extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int sid;
	private String sType;
	private String img;
	private String name;
	private String desc;
	private int gNum;

	public int getSid() {
		return sid;
	}

	public String getsType() {
		return sType;
	}

	public String getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public int getgNum() {
		return gNum;
	}

	/**
	 * A null array gives an empty list. An element that is not an object becomes a null entry, so
	 * the list size always equals the array length.
	 */
	public static List<Society> getSocietyListFromJsonObj(JSONArray jsonArray) {
		List<Society> list = new ArrayList<Society>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getSocietyFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Society getSocietyFromJsonObj(JSONObject jsonObj) {
		Society society = null;
		if (jsonObj == null) {
			society = null;
		} else {
			society = new Society();
			society.sid = jsonObj.optInt("sid");
			society.sType = jsonObj.optString("sType");
			society.img = jsonObj.optString("img");
			society.name = jsonObj.optString("name");
			society.desc = jsonObj.optString("desc");
			society.gNum = jsonObj.optInt("gNum");
		}
		return society;
	}

	@Override
	public String toString() {
		return "Society";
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
