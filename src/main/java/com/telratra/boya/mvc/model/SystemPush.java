/*
 * Holds one system notice: getSystemPushListFromJsonObj turns each element of a JSON array into a
 * SystemPush, reading sid, content, time and read with org.json's opt getters. Missing keys
 * therefore give 0, an empty string or false instead of throwing. The setters let a notice be
 * filled from a push message, where time stays null and read stays false.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * System notice. Also built by hand from a push message (sid and content only).
 */
public class SystemPush extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int sid;
	private String content;
	private String time;
	private boolean read;

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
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

	public boolean isRead() {
		return read;
	}

	public static List<SystemPush> getSystemPushListFromJsonObj(JSONArray jsonArray) {
		List<SystemPush> list = new ArrayList<SystemPush>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				// An element that is not an object yields null from optJSONObject and then from
				// the parser, so the list keeps a null there and its size equals the array's
				// length.
				list.add(getSystemPushFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static SystemPush getSystemPushFromJsonObj(JSONObject jsonObj) {
		SystemPush push = null;
		if (jsonObj == null) {
			push = null;
		} else {
			push = new SystemPush();
			push.sid = jsonObj.optInt("sid");
			push.content = jsonObj.optString("content");
			push.time = jsonObj.optString("time");
			push.read = jsonObj.optBoolean("read");
		}
		return push;
	}

	@Override
	public String toString() {
		return "SystemPush";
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
