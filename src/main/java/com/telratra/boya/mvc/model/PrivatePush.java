package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Private-message conversation: pid is its id (the msg_id of the chat requests), name and iconUrl
 * the peer, content and time the last message, msgNum the message count shown on the row,
 * flagSend the direction (in/out icon), read whether it has been read.
 */
public class PrivatePush extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int pid;
	private String name;
	private String iconUrl;
	private String content;
	private String time;
	private int msgNum;
	private boolean flagSend;
	private boolean read;

	public int getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public boolean isFlagSend() {
		return flagSend;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * A null array gives an empty list. An element that is not an object becomes a null entry, so
	 * the list size always equals the array length.
	 */
	public static List<PrivatePush> getPrivatePushListFromJsonObj(JSONArray jsonArray) {
		List<PrivatePush> list = new ArrayList<PrivatePush>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getPrivatePushFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static PrivatePush getPrivatePushFromJsonObj(JSONObject jsonObj) {
		PrivatePush push = null;
		if (jsonObj == null) {
			push = null;
		} else {
			push = new PrivatePush();
			push.pid = jsonObj.optInt("pid");
			push.name = jsonObj.optString("name");
			push.iconUrl = jsonObj.optString("iconUrl");
			push.content = jsonObj.optString("content");
			push.time = jsonObj.optString("time");
			push.msgNum = jsonObj.optInt("msgNum");
			push.flagSend = jsonObj.optBoolean("flagSend");
			push.read = jsonObj.optBoolean("read");
		}
		return push;
	}

	@Override
	public String toString() {
		return "PrivatePush";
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
