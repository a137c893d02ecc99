/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import org.json.JSONObject;

/** The account methods: login, auto-login, register and password reset. */
public class UserApi {
	private final Store store;

	UserApi(Store store) {
		this.store = store;
	}

	JSONObject user_login(Call c) throws Exception {
		JSONObject user = store.find("users", "uname", c.str("uname"));
		if (user == null) {
			throw Call.refuse(101, "用户名不存在");
		}
		if (!store.checkPassword(user, c.str("pwd"))) {
			throw Call.refuse(101, "密码错误");
		}
		return Call.ok("登录成功", loginData(dailySpin(user), store.newSession(user)));
	}

	JSONObject user_autoLogin(Call c) throws Exception {
		JSONObject user = c.requireUser();
		return Call.ok("自动登录成功", loginData(dailySpin(user), c.envelope.optString("logincode")));
	}

	JSONObject user_register(Call c) throws Exception {
		String uname = c.str("uname");
		String pwd = c.str("pwd");
		if (uname.length() < 4 || uname.length() > 14) {
			throw Call.refuse(101, "用户名须为4到14个字符");
		}
		if (pwd.length() < 6 || pwd.length() > 16) {
			throw Call.refuse(101, "密码须为6到16位");
		}
		if (store.find("users", "uname", uname) != null) {
			throw Call.refuse(101, "该用户名已被注册");
		}
		JSONObject user = new JSONObject();
		user.put("uid", store.nextId("users", "uid"));
		user.put("uname", uname);
		user.put("mail", c.str("mail"));
		user.put("phone", c.str("phone"));
		user.put("sex", c.str("sex"));
		user.put("area", c.str("area"));
		store.setPassword(user, pwd);
		store.table("users").put(user);
		return Call.ok("注册成功", loginData(dailySpin(user), store.newSession(user)));
	}

	JSONObject user_resetPwd(Call c) throws Exception {
		JSONObject user = store.find("users", "uname", c.str("uname"));
		if (user == null || !user.optString("mail").equalsIgnoreCase(c.str("mail"))) {
			throw Call.refuse(101, "用户名与邮箱不匹配");
		}
		String password = store.randomDigits(8);
		store.setPassword(user, password);
		store.outbox(user.optString("mail"), "您的新密码: " + password);
		return Call.ok("初始密码已发送至您的邮箱", null);
	}

	/** The day's free lottery spin that the notice promises, given at the day's first login, auto-login or registration. */
	static JSONObject dailySpin(JSONObject user) throws Exception {
		if (user.optLong("spinDay") != Views.today()) {
			user.put("spinDay", Views.today()).put("cnt", user.optInt("cnt") + 1);
		}
		return user;
	}

	/** The LoginUser object: the session token and the user's info. */
	JSONObject loginData(JSONObject user, String token) throws Exception {
		JSONObject info = new JSONObject();
		for (String key : new String[] { "uid", "uname", "urealname", "mail", "phone", "sex", "area", "QQ", "school",
				"other", "passport", "bigData" }) {
			if (user.has(key)) {
				info.put(key, user.get(key));
			}
		}
		info.put("sexname", "1".equals(user.optString("sex")) ? "男" : "女");
		info.put("areaname", store.find("areas", "id", user.optString("area", "1")) == null ? ""
				: store.find("areas", "id", user.optString("area", "1")).optString("name"));
		info.put("bindPassport", user.has("passport") ? 1 : 0);
		info.put("year_flag", user.optInt("year_flag"));
		info.put("classcardSchoolRollId", user.optString("classcardSchoolRollId", ""));
		info.put("uc_head", store.url("img/head" + user.getInt("uid") + ".png"));
		info.put("SchoolsInfo", store.db.optJSONObject("schoolsInfo"));
		info.put("Schools", store.db.optJSONObject("schools"));
		if (!user.has("bigData")) {
			JSONObject big = new JSONObject();
			big.put("activeNums", "0");
			big.put("allscore", String.valueOf(user.optInt("scores")));
			big.put("day_num", "0");
			big.put("uc_online", "0");
			big.put("flag", "new");
			info.put("bigData", big);
		}
		JSONObject data = new JSONObject();
		data.put("ssid", token);
		data.put("uinfo", info);
		return data;
	}
}
