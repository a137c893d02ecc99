/*
 * Parses an update-check response into a version record. The top-level "new" and "constraint"
 * values become the isnew and isforce flags, and a nested "info" object supplies the version,
 * download URL and description text.
 */
package com.telratra.boya.mvc.model;

import org.json.JSONObject;

public class VersionInfo extends BaseObject {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object paramObject) {
		return false;
	}

	@Override
	public int hashCode() {
		return 0;
	}
	
	/**
	 * Returns null for a null JSON or one with empty text. Each flag is true only when its value
	 * reads as the integer 1; a missing key, a null or any other number gives false, e.g.
	 * "constraint": 2 leaves isforce false. Without "info", the three strings keep their ""
	 * defaults.
	 */
	public static VersionInfo getVersionInfoFromJson(JSONObject json) {
		if (null == json || json.toString().length() <= 0) {
			return null;
		}
		VersionInfo info = new VersionInfo();
		info.isnew = json.isNull("new") ? false : json.optInt("new")==1?true:false;
		info.isforce = json.isNull("constraint") ? false : json.optInt("constraint")==1?true:false;
		JSONObject infoJson = json.optJSONObject("info");
		if(null != infoJson){
			info.version = infoJson.isNull("version") ? "" : infoJson.optString("version");
			info.downUrl = infoJson.isNull("downUrl") ? "" : infoJson.optString("downUrl");
			info.intro = infoJson.isNull("intro") ? "" : infoJson.optString("intro");
		}
		return info;
	}

	@Override
	public String toString() {
		return "VersionInfo";
	}

	public String version = "";
	public String downUrl = "";
	public String intro = "";
	public boolean isnew = false;
	public boolean isforce = false;
}
