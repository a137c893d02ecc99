/*
 * Holds one chat message: a static parser turns each element of a server JSON array into a Chat,
 * and setters let a message be filled field by field instead.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One message of a conversation; flagSelf marks the user's own messages. The chat screen also
 * builds one by hand from the reply to a sent message, whose avatar key is spelt "avater".
 */
public class Chat extends BaseObject {
	private static final long serialVersionUID = 1L;
	private String name;
	private String avatar;
	private String content;
	private String time;
	private boolean flagSelf;
	private boolean read;

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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

	public boolean isFlagSelf() {
		return flagSelf;
	}

	public void setFlagSelf(boolean flagSelf) {
		this.flagSelf = flagSelf;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * A null array gives an empty list; an element that is not an object gives a null entry, so
	 * the list always has one entry per element.
	 */
	public static List<Chat> getPrivatePushListFromJsonObj(JSONArray jsonArray) {
		List<Chat> list = new ArrayList<Chat>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getChatFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Chat getChatFromJsonObj(JSONObject jsonObj) {
		Chat chat = null;
		if (jsonObj == null) {
			chat = null;
		} else {
			chat = new Chat();
			chat.name = jsonObj.optString("name");
			// The avatar is read from the key "avater", not "avatar"; a reply that sends only
			// "avatar" leaves this field an empty string.
			chat.avatar = jsonObj.optString("avater");
			chat.content = jsonObj.optString("content");
			chat.time = jsonObj.optString("time");
			// flagSelf and read default to false when absent; org.json also accepts the strings
			// "true" and "false" here.
			chat.flagSelf = jsonObj.optBoolean("flagSelf");
			chat.read = jsonObj.optBoolean("read");
		}
		return chat;
	}

	@Override
	public String toString() {
		return "Chat";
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
