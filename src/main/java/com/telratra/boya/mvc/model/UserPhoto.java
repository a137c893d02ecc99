/*
 * Parses event photos from JSON: the list method maps each array element through
 * getUserPhotoFromJsonObj, which reads pid with optInt (0 when missing) and thumbUrl with
 * optString (empty when missing).
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Photo uploaded to an event: pid identifies it (for deletion), thumbUrl is its thumbnail.
 */
public class UserPhoto extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int pid;
	private String thumbUrl;

	public int getPid() {
		return pid;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public static List<UserPhoto> getUserPhotoListFromJsonObj(JSONArray jsonArray) {
		List<UserPhoto> list = new ArrayList<UserPhoto>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				// A null array gives an empty list; an element that is not an object becomes a
				// null entry, so list indexes match the array's.
				list.add(getUserPhotoFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Returns null for a null object.
	 */
	public static UserPhoto getUserPhotoFromJsonObj(JSONObject jsonObj) {
		UserPhoto photo = null;
		if (jsonObj == null) {
			photo = null;
		} else {
			photo = new UserPhoto();
			photo.pid = jsonObj.optInt("pid");
			photo.thumbUrl = jsonObj.optString("thumbUrl");
		}
		return photo;
	}

	@Override
	public String toString() {
		return "UserPhoto";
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
