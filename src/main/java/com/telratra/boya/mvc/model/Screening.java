/*
 * Time-window record built from JSON: sid from "ac_id", acTime and acEndTime from "ac_time" and
 * "ac_endtime", bsTime and beTime from "bs_time" and "be_time". Times are kept as trimmed text
 * with no date parsing. getScreeningListFromJsonObj maps each array element through
 * getScreeningFromJsonObj.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Screening extends BaseObject {

	private static final long serialVersionUID = 1L;
	private int sid;
	private String acTime;
	private String acEndTime;
	private String bsTime;
	private String beTime;
	
	
	
	public int getSid() {
		return sid;
	}
	public void setSid(int sid) {
		this.sid = sid;
	}
	public String getAcTime() {
		return acTime;
	}
	public void setAcTime(String acTime) {
		this.acTime = acTime;
	}
	
	public String getAcEndTime() {
		return acEndTime;
	}
	public void setAcEndTime(String acEndTime) {
		this.acEndTime = acEndTime;
	}
	public String getBsTime() {
		return bsTime;
	}
	public void setBsTime(String bsTime) {
		this.bsTime = bsTime;
	}
	public String getBeTime() {
		return beTime;
	}
	public void setBeTime(String beTime) {
		this.beTime = beTime;
	}
	/**
	 * A null array gives an empty list; an element that is not an object gives a null entry, so
	 * callers must handle nulls in the result.
	 */
	public static List<Screening> getScreeningListFromJsonObj(
			JSONArray jsonArray) {
		List<Screening> list = new ArrayList<Screening>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getScreeningFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}
	/**
	 * Returns null only for a null argument; an absent key gives 0 for sid and an empty string for
	 * each time field.
	 */
	public static Screening getScreeningFromJsonObj(
			JSONObject jsonObj) {
		Screening screening = null;
		if (jsonObj == null) {
			screening = null;
		} else {
			screening = new Screening();
			screening.sid = jsonObj.optInt("ac_id");
			screening.acTime = jsonObj.optString("ac_time").trim();
			screening.acEndTime = jsonObj.optString("ac_endtime").trim();
			screening.bsTime=jsonObj.optString("bs_time").trim();
			screening.beTime=jsonObj.optString("be_time").trim();
		}

		return screening;
	}
	@Override
	public String toString() {
		return "Screening";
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
