/*
 * Holds one pavilion comment; a static parser builds one Comment per element of a JSON array, in
 * array order, and the class has only getters, so its fields keep their parsed values.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pavilion comment: star is the rating 0-5, client the platform it was sent from, orderid the
 * paging cursor of the comment list.
 */
public class Comment extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int orderid;
	private String avatar;
	private String name;
	private int star;
	private String time;
	private String content;
	private String client;

	public int getOrderid() {
		return orderid;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getName() {
		return name;
	}

	public int getStar() {
		return star;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public String getClient() {
		return client;
	}

	/**
	 * A null array gives an empty list; a non-object element gives a null entry in its slot.
	 */
	public static List<Comment> getCommentListFromJsonObj(JSONArray jsonArray) {
		List<Comment> list = new ArrayList<Comment>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getCommentFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Comment getCommentFromJsonObj(JSONObject jsonObj) {
		Comment comment = null;
		if (jsonObj == null) {
			comment = null;
		} else {
			comment = new Comment();
			// A missing orderid reads as 0; org.json also converts a numeric string such as "12"
			// to 12.
			comment.orderid = jsonObj.optInt("orderid");
			comment.avatar = jsonObj.optString("avatar");
			comment.name = jsonObj.optString("name");
			// star is taken as sent, with no clamping to the 0-5 range; a missing star reads as 0.
			comment.star = jsonObj.optInt("star");
			comment.time = jsonObj.optString("time");
			comment.content = jsonObj.optString("content");
			comment.client = jsonObj.optString("client");
		}
		return comment;
	}

	@Override
	public String toString() {
		return "Comment";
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
