/*
 * Banner entry built from a server JSON object: sid from "objId", picUrl from "adPic", plus
 * skipType and banNum. getAdvPicListFromJsonObj maps each array element through
 * getAdvPicFromJsonObj.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvPic extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int sid;
	private int skipType;
	private String picUrl;
	private int banNum;
	
	


	public int getBanNum() {
		return banNum;
	}

	public void setBanNum(int banNum) {
		this.banNum = banNum;
	}

	public int getSkipType() {
		return skipType;
	}

	public void setSkipType(int skipType) {
		this.skipType = skipType;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}



	@Override
	public String toString() {
		return "AdvPic";
	}

	/**
	 * A null array gives an empty list; an element that is not an object gives a null entry, so
	 * the list size always equals the array length.
	 */
	public static List<AdvPic> getAdvPicListFromJsonObj(JSONArray jsonArray) {
		List<AdvPic> list = new ArrayList<AdvPic>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getAdvPicFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Absent keys fall back to optInt's 0 and optString's empty string; only a null argument
	 * yields null.
	 */
	public static AdvPic getAdvPicFromJsonObj(JSONObject jsonObj) {
		AdvPic advPic = null;
		if (jsonObj == null) {
			advPic = null;
		} else {
			advPic = new AdvPic();
			advPic.sid = jsonObj.optInt("objId");
			advPic.skipType=jsonObj.optInt("skipType");
			advPic.picUrl = jsonObj.optString("adPic");
			advPic.banNum = jsonObj.optInt("banNum");
		}
		return advPic;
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
