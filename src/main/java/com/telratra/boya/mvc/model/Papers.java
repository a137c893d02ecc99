/*
 * Holds one quiz question; a static parser turns a JSON array into Papers in array order, and
 * every field, the question type included, is stored as a string exactly as the server sends it.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One question of a quiz paper. paperType "1": four choices A-D, "2": two choices A-B, "3":
 * free text. pid is the key of its answer. title and the choices are HTML.
 */
public class Papers extends BaseObject {
	private static final long serialVersionUID = 1L;
	private String pid;
	private String title;
	private String paperType;
	private String choiceA;
	private String choiceB;
	private String choiceC;
	private String choiceD;

	public String getPid() {
		return pid;
	}

	public String getTitle() {
		return title;
	}

	public String getPaperType() {
		return paperType;
	}

	public String getChoiceA() {
		return choiceA;
	}

	public String getChoiceB() {
		return choiceB;
	}

	public String getChoiceC() {
		return choiceC;
	}

	public String getChoiceD() {
		return choiceD;
	}

	/**
	 * A null array gives an empty list; a non-object element gives a null entry, so positions
	 * match the array.
	 */
	public static List<Papers> getPapersListFromJsonObj(JSONArray jsonArray) {
		List<Papers> list = new ArrayList<Papers>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getPapersFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Papers getPapersFromJsonObj(JSONObject jsonObj) {
		Papers papers = null;
		if (jsonObj == null) {
			papers = null;
		} else {
			papers = new Papers();
			papers.pid = jsonObj.optString("pid");
			papers.title = jsonObj.optString("title");
			// paperType is read with optString, so a numeric 2 is stored as "2" and compares equal
			// to the string type codes; a missing type becomes an empty string that matches none
			// of them.
			papers.paperType = jsonObj.optString("paperType");
			papers.choiceA = jsonObj.optString("choiceA");
			papers.choiceB = jsonObj.optString("choiceB");
			// Choices C and D are empty strings when absent, as they are for a two-choice
			// question.
			papers.choiceC = jsonObj.optString("choiceC");
			papers.choiceD = jsonObj.optString("choiceD");
		}
		return papers;
	}

	@Override
	public String toString() {
		return "Papers";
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
