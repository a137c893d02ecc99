/*
 * Article entry built from a server JSON object and read through getters. mId comes from "st_id",
 * content from "st_content2" while newContent comes from "st_content", infoUrl from "st_url",
 * hotUrl from "url" and infoIcon from "st_cover". getInformationListFromJsonObj maps each array
 * element through getInformationFromJsonObj.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Information extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int mId;
	private String title;
	private String time;
	private String content;
	private String infoUrl;
	private String hotUrl;
	private String newContent;
	private String infoIcon;
	
	
	public String getInfoIcon() {
		return infoIcon;
	}

	public void setInfoIcon(String infoIcon) {
		this.infoIcon = infoIcon;
	}

	public String getNewContent() {
		return newContent;
	}

	public void setNewContent(String newContent) {
		this.newContent = newContent;
	}

	public String getHotUrl() {
		return hotUrl;
	}

	public void setHotUrl(String hotUrl) {
		this.hotUrl = hotUrl;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}

	public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * A null array gives an empty list; an element that is not an object gives a null entry, so
	 * positions stay aligned with the array.
	 */
	public static List<Information> getInformationListFromJsonObj(
			JSONArray jsonArray) {
		List<Information> list = new ArrayList<Information>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getInformationFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Returns null only for a null argument; absent keys give 0 for mId and an empty string for
	 * the text fields.
	 */
	public static Information getInformationFromJsonObj(
			JSONObject jsonObj) {
		Information information = null;
		if (jsonObj == null) {
			information = null;
		} else {
			information = new Information();
			information.mId = jsonObj.optInt("st_id");
			information.title = jsonObj.optString("st_title");
			// Leading and trailing whitespace is dropped from every string except title, which is
			// stored as received.
			information.time = jsonObj.optString("st_time").trim();
			information.content = jsonObj.optString("st_content2").trim();
			information.infoUrl=jsonObj.optString("st_url").trim();
			information.hotUrl=jsonObj.optString("url").trim();
			information.newContent=jsonObj.optString("st_content").trim();
			information.infoIcon=jsonObj.optString("st_cover").trim();
		}

		return information;
	}

	@Override
	public String toString() {
		return "Information";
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
