/*
 * Holds one event applicant; a static parser maps a JSON array to SignPerson objects in array
 * order, and the class has only getters, so its values stay as parsed.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applicant of an event: head is the avatar URL, client the platform.
 */
public class SignPerson extends BaseObject {
	private static final long serialVersionUID = 1L;
	private String head;
	private String name;
	private String client;

	public String getHead() {
		return head;
	}

	public String getName() {
		return name;
	}

	public String getClient() {
		return client;
	}

	/**
	 * A null array gives an empty list; a non-object element gives a null entry.
	 */
	public static List<SignPerson> getSignPersonListFromJsonObj(JSONArray jsonArray) {
		List<SignPerson> list = new ArrayList<SignPerson>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getSignPersonFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static SignPerson getSignPersonFromJsonObj(JSONObject jsonObj) {
		SignPerson signPerson = null;
		if (jsonObj == null) {
			signPerson = null;
		} else {
			signPerson = new SignPerson();
			// head, name and client each read as an empty string when their key is missing.
			signPerson.head = jsonObj.optString("head");
			signPerson.name = jsonObj.optString("name");
			signPerson.client = jsonObj.optString("client");
		}
		return signPerson;
	}

	@Override
	public String toString() {
		return "SignPerson";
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
