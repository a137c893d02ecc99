/*
 * Points ledger entry built from JSON: sid from "logid", createTime from "create_time",
 * currentScore from "score", plus note, point and operate. All values except sid are kept as text,
 * untrimmed. The per-object parser is private, so instances are built only through
 * getScoreListFromJsonObj or the setters.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Score extends BaseObject {
	private static final long serialVersionUID = 1L;
	private String operate;
	private int sid;
	private String point;
	private String note;
	private String createTime;
	private String currentScore;
	
	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(String currentScore) {
		this.currentScore = currentScore;
	}

	/**
	 * A null array gives an empty list; an element that is not an object gives a null entry rather
	 * than being skipped.
	 */
	public static List<Score> getScoreListFromJsonObj(JSONArray jsonArray) {
		List<Score> list = new ArrayList<Score>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getScoreFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Null input returns null; absent keys give 0 for sid and empty strings for the text fields.
	 */
	private static Score getScoreFromJsonObj(JSONObject jsonObj) {
		Score score = null;
		if (jsonObj == null) {
			score = null;
		} else {
			score = new Score();
			score.sid = jsonObj.optInt("logid");
			score.createTime = jsonObj.optString("create_time");
			score.note = jsonObj.optString("note");
			score.point = jsonObj.optString("point");
			score.currentScore = jsonObj.optString("score");
			score.operate=jsonObj.optString("operate");
		}
		return score;
	}

	@Override
	public String toString() {
		return "Score";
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
