/*
 * Paper record built from JSON: qid from "sjid", title, and a nested list built from the "papers"
 * array by Papers.getPapersListFromJsonObj. getQuestionListFromJsonObj maps each array element
 * through getQuestionFromJsonObj, which reads the object without a null check.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question extends BaseObject {


	private static final long serialVersionUID = 1L;
	private String qid;
	private String title;
	private  List<Papers> paperList;
	
	
	public List<Papers> getPaperList() {
		return paperList;
	}
	public void setPaperList(List<Papers> paperList) {
		this.paperList = paperList;
	}
	public String getQid() {
		return qid;
	}
	public void setQid(String qid) {
		this.qid = qid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Every element must be a JSON object: optJSONObject returns null for anything else, and
	 * getQuestionFromJsonObj then throws NullPointerException. A null array gives an empty list.
	 */
	public static List<Question> getQuestionListFromJsonObj(
			JSONArray jsonArray) {
		List<Question> list = new ArrayList<Question>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getQuestionFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}
	/**
	 * Requires a non-null object; absent "sjid" or "title" give empty strings, and a missing
	 * "papers" array is passed on as null.
	 */
	public static Question getQuestionFromJsonObj(
			JSONObject jsonObj) {
		Question question = new Question();
		question.setQid(jsonObj.optString("sjid"));
		question.setTitle(jsonObj.optString("title"));
		question.setPaperList(Papers.getPapersListFromJsonObj(jsonObj.optJSONArray("papers")));

		return question;
	}
	@Override
	public String toString() {
		return "Question";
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
