/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import org.json.JSONObject;

/**
 * What a QR scan leads to: the parent form and passport binding, credit codes, passport check-ins.
 * Data (scan.json): "creditCodes" {code, points, note}, each used once per user ("creditScans" {uid, code,
 * time}); "placeCodes" {code, pid}, the venue QR codes; "stamps" {uid, pid, time}, one per venue per day; a
 * box every "stampEvery" stamps holds the next "stampPrizes" {id, name, state, stock, points|couponId} in
 * stock, written to the prizes a user won, "prizes" {id, uid, name, time, state} (state 1 also credits, 2
 * also issues the coupon);
 * "parents" {uid, code, parent_name, mobile, address} from the parent form, bound by Passport_isbind.
 */
public class ScanApi {
	private final Store store;
	private final Views views;

	ScanApi(Store store, Views views) throws java.io.IOException, org.json.JSONException {
		this.store = store;
		this.views = views;
		store.seed("scan.json");
	}

	JSONObject Passport_isaddparent(Call c) throws Exception {
		JSONObject user = c.requireUser();
		boolean known = user.has("passport") || store.find("parents", "uid", user.getInt("uid")) != null;
		return Call.ok(known ? "已添加家长信息" : "请先添加家长信息", new JSONObject().put("data",
				new JSONObject().put("result", known)));
	}

	JSONObject Passport_addparent(Call c) throws Exception {
		JSONObject user = c.requireUser();
		if (c.str("parent_name").isEmpty() || c.str("address").isEmpty()) {
			throw Call.refuse(101, "请填写家长姓名和地址");
		}
		if (!c.str("mobile").matches("1\\d{10}")) {
			throw Call.refuse(101, "请输入正确的手机号码");
		}
		JSONObject passport = store.find("passports", "code", c.str("code"));
		if (passport == null) {
			throw Call.refuse(101, "护照编码不存在");
		}
		checkFree(user, passport.getString("sn"));
		JSONObject mine = user.optJSONObject("passport");
		if (mine != null && !mine.optString("passportsn").equals(passport.getString("sn"))) {
			throw Call.refuse(101, "您已绑定其他家庭护照");
		}
		JSONObject parent = store.find("parents", "uid", user.getInt("uid"));
		if (parent == null) {
			store.table("parents").put(parent = new JSONObject().put("uid", user.getInt("uid")));
		}
		parent.put("code", passport.getString("code")).put("parent_name", c.str("parent_name"))
				.put("mobile", c.str("mobile")).put("address", c.str("address"));
		return Call.ok("家长信息添加成功", null);
	}

	JSONObject Passport_isbind(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject parent = store.find("parents", "uid", user.getInt("uid"));
		String message = user.has("passport") ? "您已绑定家庭护照" : "家庭护照绑定成功";
		if (!user.has("passport")) {
			if (parent == null) {
				return Call.ok("您还未添加家长信息", new JSONObject().put("result", 1));
			}
			JSONObject passport = store.find("passports", "code", parent.getString("code"));
			checkFree(user, passport.getString("sn"));
			user.put("passport", new JSONObject().put("passportsn", passport.getString("sn"))
					.put("address", parent.getString("address")).put("post_code", "")
					.put("parent_name", parent.getString("parent_name"))
					.put("parent_phone", parent.getString("mobile")).put("sncode", passport.getString("code")));
		}
		return Call.ok(message, new JSONObject().put("result", 2).put("passport", user.get("passport")));
	}

	/** Refuses a passport that another user has bound. */
	private void checkFree(JSONObject user, String sn) throws Exception {
		for (JSONObject u : store.rows("users")) {
			JSONObject p = u.optJSONObject("passport");
			if (p != null && sn.equalsIgnoreCase(p.optString("passportsn")) && u.getInt("uid") != user.getInt("uid")) {
				throw Call.refuse(101, "该护照已被其他用户绑定");
			}
		}
	}

	JSONObject active_hbqrcode(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject code = store.find("creditCodes", "code", c.str("code"));
		if (code == null) {
			throw Call.refuse(101, "无效的学分二维码");
		}
		for (JSONObject s : store.rows("creditScans")) {
			if (s.getInt("uid") == user.getInt("uid") && s.getString("code").equals(code.getString("code"))) {
				throw Call.refuse(102, "您已扫过此二维码，不能重复获取学分");
			}
		}
		int points = code.getInt("points");
		if (user.optInt("scores") + points < 0) {
			throw Call.refuse(103, "学分不足，无法扣除");
		}
		views.credit(user, points, code.getString("note"));
		store.table("creditScans").put(new JSONObject().put("uid", user.getInt("uid"))
				.put("code", code.getString("code")).put("time", System.currentTimeMillis()));
		return Call.ok(points < 0 ? "学分扣除成功" : "学分获取成功", new JSONObject().put("data",
				new JSONObject().put("scores", String.valueOf(points))));
	}

	JSONObject passport_sign(Call c) throws Exception {
		JSONObject user = c.requireUser();
		int uid = user.getInt("uid");
		JSONObject code = store.find("placeCodes", "code", c.str("code"));
		if (code == null) {
			throw Call.refuse(101, "无效的签到二维码");
		}
		if (!user.has("passport")) {
			throw Call.refuse(212, "您还未绑定家庭护照，无法签到");
		}
		int pid = code.getInt("pid");
		int signNo = 1;
		for (JSONObject s : store.rows("stamps")) {
			if (s.getInt("uid") == uid && s.getInt("pid") == pid && s.getLong("time") >= Views.today()) {
				throw Call.refuse(2, "您今天已在" + store.find("places", "pid", pid).getString("pname") + "签到过了，明天再来吧");
			}
			signNo += s.getInt("uid") == uid ? 1 : 0;
		}
		store.table("stamps").put(new JSONObject().put("uid", uid).put("pid", pid).put("time", System.currentTimeMillis()));
		int every = store.db.getInt("stampEvery");
		int gap = (every - signNo % every) % every;
		JSONObject data = new JSONObject().put("gap", gap).put("signNo", signNo);
		// The next box's prize: the prizes take turns, skipping those out of stock.
		int n = store.table("stampPrizes").length();
		JSONObject prize = null;
		for (int i = 0; i < n && prize == null; i++) {
			JSONObject p = store.table("stampPrizes").getJSONObject(((signNo + gap) / every - 1 + i) % n);
			prize = p.getInt("stock") > 0 ? p : null;
		}
		if (prize == null && gap > 0) {
			return Call.error(5, "签到成功，您已签到" + signNo + "次，本期宝箱奖品已发完");
		}
		if (prize != null && gap == 0) {
			prize.put("stock", prize.getInt("stock") - 1);
			if (prize.getInt("state") == 1) {
				views.credit(user, prize.getInt("points"), "护照签到宝箱");
			} else if (prize.getInt("state") == 2) {
				store.table("userCoupons").put(new JSONObject().put("markId", String.valueOf(store.nextId("userCoupons", "markId")))
						.put("uid", uid).put("couponId", prize.getInt("couponId")).put("seen", false).put("usedAt", 0)
						.put("code", store.randomDigits(8)));
			}
			store.table("prizes").put(new JSONObject().put("id", store.nextId("prizes", "id")).put("uid", uid)
					.put("name", prize.getString("name")).put("time", System.currentTimeMillis())
					.put("state", prize.getInt("state") == 3 ? "待领取" : "已发放"));
			data.put("prize", new JSONObject().put("name", prize.getString("name")).put("state", prize.getInt("state")));
		}
		return Call.ok("签到成功", data);
	}
}
