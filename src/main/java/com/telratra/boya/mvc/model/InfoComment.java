/*
 * Holds one comment on a news item; the list parser walks a JSON array and hands each element to
 * the public single-object parser, which callers can also use on a lone JSON object.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comment on a news item; client is the platform it was sent from.
 */
public class InfoComment extends BaseObject {
	private static final long serialVersionUID = 1L;
	private String avatar;
	private String name;
	private String content;
	private String infoTime;
	private String client;

	public String getAvatar() {
		return avatar;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getInfoTime() {
		return infoTime;
	}

	public String getClient() {
		return client;
	}

	/**
	 * Adds one entry per array element, in order; a null array gives an empty list and a
	 * non-object element a null entry.
	 */
	public static List<InfoComment> getInfoCommentListFromJsonObj(JSONArray jsonArray) {
		List<InfoComment> list = new ArrayList<InfoComment>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getInfoCommentFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Returns null for a null object.
	 */
	public static InfoComment getInfoCommentFromJsonObj(JSONObject jsonObj) {
		InfoComment infoComment = null;
		if (jsonObj == null) {
			infoComment = null;
		} else {
			// Each string field reads as an empty string when its key is missing, so a getter
			// returns null only for an object that was not built by this parser.
			infoComment = new InfoComment();
			infoComment.avatar = jsonObj.optString("avatar");
			infoComment.name = jsonObj.optString("name");
			infoComment.content = jsonObj.optString("content");
			infoComment.infoTime = jsonObj.optString("infoTime");
			infoComment.client = jsonObj.optString("client");
		}
		return infoComment;
	}

	@Override
	public String toString() {
		return "InfoComment";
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
