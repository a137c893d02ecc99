/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import org.json.JSONObject;

/**
 * The family passport and the student profile. A passport of the seed table "passports"
 * {sn, code} is bound by putting {passportsn, sncode, address, post_code, parent_name, parent_phone}
 * under the user's "passport" key (which user_login hands out and which makes bindPassport 1); one
 * passport belongs to one user.
 */
public class PassportApi {
	private final Store store;
	private final Views views;

	PassportApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}

	/** Binds the passport whose code (as printed, the app's sncode) or sn was typed, and saves the profile. */
	JSONObject place_bindPassport(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject passport = store.find("passports", "code", c.str("sn"));
		if (passport == null) {
			passport = store.find("passports", "sn", c.str("sn"));
		}
		if (passport == null) {
			throw Call.refuse(101, "护照编号不存在，请核对后重新输入");
		}
		String sn = passport.getString("sn");
		for (JSONObject other : store.rows("users")) {
			JSONObject held = other.optJSONObject("passport");
			if (held != null && sn.equals(held.optString("passportsn")) && other.getInt("uid") != user.getInt("uid")) {
				throw Call.refuse(101, "该护照已被其他用户绑定");
			}
		}
		JSONObject bound = new JSONObject();
		bound.put("passportsn", sn);
		bound.put("sncode", passport.getString("code"));
		saveProfile(c, user, bound);
		user.put("passport", bound);
		return Call.ok("护照绑定成功", new JSONObject().put("data", new JSONObject().put("sn", sn)));
	}

	/** Edits the profile of a user whose bound passport is the sn sent. */
	JSONObject user_infoModify(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject bound = user.optJSONObject("passport");
		if (bound == null || !bound.optString("passportsn").equalsIgnoreCase(c.str("sn"))) {
			throw Call.refuse(101, "请先绑定护照");
		}
		saveProfile(c, user, bound);
		return Call.ok("个人信息修改成功", null);
	}

	/** The student's and parent's details; school type, grade and class only when sent (no class card). */
	private void saveProfile(Call c, JSONObject user, JSONObject passport) throws Exception {
		if (c.str("stuName").isEmpty() || c.str("parentName").isEmpty() || c.str("parentPhone").length() != 11) {
			throw Call.refuse(101, "请填写学生姓名、家长姓名和11位家长手机号码");
		}
		if (c.data.has("schoolType")) {
			JSONObject grades = store.db.getJSONObject("schools").optJSONObject(c.str("schoolType"));
			if (grades == null || !grades.has(c.str("grade"))) {
				throw Call.refuse(101, "请选择正确的学校种类和年级");
			}
			if (c.num("class", 0) < 1 || c.num("class", 0) > 30) {
				throw Call.refuse(101, "班级须为1到30的数字");
			}
			user.put("other", c.str("schoolType") + "#" + c.str("grade") + "#" + c.num("class", 0));
		}
		user.put("urealname", c.str("stuName"));
		user.put("school", c.str("school"));
		user.put("QQ", c.str("QQ"));
		passport.put("address", c.str("address"));
		passport.put("post_code", c.str("postCode"));
		passport.put("parent_name", c.str("parentName"));
		passport.put("parent_phone", c.str("parentPhone"));
	}
}
