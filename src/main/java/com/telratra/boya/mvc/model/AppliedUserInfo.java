/*
 * Applicant profile read from the "userInfo" object nested in a response. Each of the five string
 * fields becomes an empty string when its key is missing or JSON null. A null json gives null; a
 * non-null json with no "userInfo" object gives an instance whose fields all stay null.
 */
package com.telratra.boya.mvc.model;

import org.json.JSONObject;

public class AppliedUserInfo {
	private String uc_realname;// 真实姓名
	private String ucClass;// 学院
	private String uc_school;// 所在学校
	private String uc_addr;// 地址
	private String uc_mobile;// 电话

	public String getUc_realname() {
		return uc_realname;
	}

	public void setUc_realname(String uc_realname) {
		this.uc_realname = uc_realname;
	}

	public String getUcClass() {
		return ucClass;
	}

	public void setUcClass(String ucClass) {
		this.ucClass = ucClass;
	}

	public String getUc_school() {
		return uc_school;
	}

	public void setUc_school(String uc_school) {
		this.uc_school = uc_school;
	}

	public String getUc_addr() {
		return uc_addr;
	}

	public void setUc_addr(String uc_addr) {
		this.uc_addr = uc_addr;
	}

	public String getUc_mobile() {
		return uc_mobile;
	}

	public void setUc_mobile(String uc_mobile) {
		this.uc_mobile = uc_mobile;
	}

	public static AppliedUserInfo getAppliedUserInfoJson(JSONObject json) {
		AppliedUserInfo appliedUserInfo = new AppliedUserInfo();
		if (json != null && json.toString().length() > 0) {
			JSONObject userdata = json.optJSONObject("userInfo");
			if (userdata != null) {
				// isNull is true for both a missing key and an explicit JSON null, so either case
				// maps to an empty string.
				appliedUserInfo.uc_realname = userdata.isNull("uc_realname") ? ""
						: userdata.optString("uc_realname");
				// Keeps only the text after the last '#': "a#b#Physics" gives "Physics"; with no
				// '#', lastIndexOf is -1, so the start index is 0 and the whole value is kept.
				appliedUserInfo.ucClass = userdata.isNull("uc_other") ? ""
						: userdata.optString("uc_other").substring(
								userdata.optString("uc_other").lastIndexOf("#")+1);
				appliedUserInfo.uc_school = userdata.isNull("uc_school") ? ""
						: userdata.optString("uc_school");
				appliedUserInfo.uc_addr = userdata.isNull("uc_addr") ? ""
						: userdata.optString("uc_addr");
				appliedUserInfo.uc_mobile = userdata.isNull("uc_mobile") ? ""
						: userdata.optString("uc_mobile");
			}
		} else {
			appliedUserInfo = null;
		}
		return appliedUserInfo;
	}
}
