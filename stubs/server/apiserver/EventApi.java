/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event's page: detail, applicants, photos, sign-up, cancel, check-in, the gift coupon.
 * Photos are rows {pid, uid, eid, file[, thumb]} of the "photos" table (seeded from eventPhotos.json;
 * uploads land there too). A sign-up row of "signups" also keeps the form, its time and, after a
 * check-in, "signTime"; a user row keeps "pendingCoupon" (the event whose coupon the latest sign-up
 * may claim) until Coupon_isEmpty has answered.
 */
public class EventApi {
	/** How far from the event's address a check-in is accepted, in km. */
	static final double SIGN_RANGE_KM = 1.0;
	private static final String[] REFUSALS = { "", "您已报名该活动", "", "报名已截止", "报名尚未开始", "报名人数已满", "活动已结束" };
	private final Store store;
	private final Views views;

	EventApi(Store store, Views views) throws java.io.IOException, org.json.JSONException {
		this.store = store;
		this.views = views;
		store.seed("eventPhotos.json");
	}

	private JSONObject event(Call c, String key) throws Exception {
		JSONObject e = store.find("events", "eid", c.num(key, 0));
		if (e == null) {
			throw Call.refuse(101, "活动不存在");
		}
		return e;
	}

	JSONObject active_activeGet(Call c) throws Exception {
		JSONObject data = new JSONObject();
		data.put("active", views.eventJson(event(c, "id"), c.user()));
		return Call.ok("获取成功", data);
	}

	JSONObject active_applicants(Call c) throws Exception {
		int eid = event(c, "id").getInt("eid");
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (JSONObject s : store.rows("signups")) {
			JSONObject u = s.getInt("eid") == eid ? store.find("users", "uid", s.getInt("uid")) : null;
			if (u != null) {
				JSONObject p = new JSONObject();
				p.put("head", store.url("img/head" + u.getInt("uid") + ".png"));
				p.put("name", u.optString("urealname", "").isEmpty() ? u.getString("uname") : u.getString("urealname"));
				p.put("client", s.optString("client", "Android"));
				users.add(p);
			}
		}
		JSONObject data = new JSONObject();
		data.put("users", Views.slice(users, c.num("offset", 0), c.num("size", 10)));
		return Call.ok("获取成功", data);
	}

	JSONObject active_photoList(Call c) throws Exception {
		int eid = event(c, "active_id").getInt("eid");
		List<JSONObject> photos = new ArrayList<JSONObject>();
		for (JSONObject p : store.rows("photos")) {
			if (p.getInt("eid") == eid) {
				JSONObject j = new JSONObject();
				j.put("pid", p.getInt("pid"));
				j.put("thumbUrl", store.url(p.optString("thumb", p.getString("file"))));
				j.put("url", store.url(p.getString("file")));
				photos.add(j);
			}
		}
		JSONObject data = new JSONObject();
		data.put("photoList", Views.slice(photos, c.num("offset", 0), c.num("limit", 10)));
		return Call.ok("获取成功", data);
	}

	/** Refuses with the code given unless the user may sign up for the event now. */
	private void checkOpen(JSONObject e, JSONObject user, int code) throws Exception {
		int state = views.eventState(e, user);
		if (state != 2) {
			throw Call.refuse(code, REFUSALS[state]);
		}
		if (user.optInt("scores") < e.getInt("eventScore")) {
			throw Call.refuse(code, "学分不足：报名需消耗" + e.getInt("eventScore") + "学分，您当前有" + user.optInt("scores") + "学分");
		}
	}

	JSONObject active_checkUserLevel(Call c) throws Exception {
		JSONObject user = c.requireUser();
		checkOpen(event(c, "activeid"), user, 101);
		return Call.ok("可以报名", null);
	}

	JSONObject active_getUserInformation(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject passport = user.optJSONObject("passport");
		JSONObject info = new JSONObject();
		info.put("uc_realname", user.optString("urealname"));
		info.put("uc_other", user.optString("other"));
		info.put("uc_school", user.optString("school"));
		info.put("uc_addr", passport != null ? passport.optString("address") : user.optString("address"));
		info.put("uc_mobile", user.optString("phone"));
		JSONObject data = new JSONObject();
		data.put("userInfo", info);
		return Call.ok("获取成功", data);
	}

	JSONObject active_signUp(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject e = store.find("events", "eid", c.num("activeid", 0));
		if (e == null) {
			throw Call.refuse(300, "活动不存在");
		}
		checkOpen(e, user, 300);
		if (c.str("name").isEmpty() || c.str("phone").isEmpty()) {
			throw Call.refuse(300, "请填写姓名和手机号码");
		}
		JSONArray sessions = e.optJSONArray("screening");
		int acId = 0;
		for (int i = 0; sessions != null && i < sessions.length(); i++) {
			int id = sessions.getJSONObject(i).getInt("ac_id");
			if (sessions.length() == 1 || id == c.num("ac_id", -1)) {
				acId = id;
			}
		}
		if (sessions != null && sessions.length() > 0 && acId == 0) {
			throw Call.refuse(300, "请选择活动场次");
		}
		JSONObject s = new JSONObject();
		s.put("uid", user.getInt("uid"));
		s.put("eid", e.getInt("eid"));
		s.put("ac_id", acId);
		for (String key : new String[] { "name", "phone", "school", "class", "addr" }) {
			s.put(key, c.str(key));
		}
		s.put("client", "Android");
		s.put("time", System.currentTimeMillis()); // millis, as "signs" and people nearby read it
		store.table("signups").put(s);
		int score = e.getInt("eventScore");
		if (score > 0) {
			views.credit(user, -score, "报名活动「" + e.getString("title") + "」");
		}
		if (e.has("couponId")) {
			user.put("pendingCoupon", e.getInt("eid"));
		} else {
			user.remove("pendingCoupon");
		}
		return Call.ok(score > 0 ? "报名成功，已扣除" + score + "学分" : "报名成功", null);
	}

	/** The caller's sign-up for the event named by ac_id, while it may still be cancelled. */
	private JSONObject cancellable(JSONObject user, JSONObject e) throws Exception {
		JSONObject s = views.signup(user, e.getInt("eid"));
		if (s == null) {
			throw Call.refuse(101, "您尚未报名该活动");
		}
		if (System.currentTimeMillis() >= views.eventStart(e)) {
			throw Call.refuse(101, "活动已开始，不能取消报名");
		}
		return s;
	}

	JSONObject active_removeCheck(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject e = event(c, "ac_id");
		cancellable(user, e);
		int score = e.getInt("eventScore");
		JSONObject data = new JSONObject();
		data.put("msg", "确定取消报名「" + e.getString("title") + "」吗？" + (score > 0 ? "取消后将退还" + score + "学分。" : ""));
		return Call.ok("请确认是否取消报名", data);
	}

	JSONObject active_remove(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject e = event(c, "ac_id");
		JSONObject s = cancellable(user, e);
		JSONArray signups = store.table("signups");
		for (int i = signups.length() - 1; i >= 0; i--) {
			if (signups.get(i) == s) {
				signups.remove(i);
			}
		}
		int score = e.getInt("eventScore");
		if (score > 0) {
			views.credit(user, score, "取消报名「" + e.getString("title") + "」，退还学分");
		}
		if (user.optInt("pendingCoupon") == e.getInt("eid")) {
			user.remove("pendingCoupon");
		}
		JSONObject data = new JSONObject();
		data.put("msg", score > 0 ? "已取消报名，退还" + score + "学分" : "已取消报名");
		return Call.ok("已取消报名", data);
	}

	JSONObject active_sign(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject e = event(c, "activeid");
		JSONObject s = views.signup(user, e.getInt("eid"));
		if (s == null) {
			throw Call.refuse(101, "您尚未报名该活动，不能签到");
		}
		if (s.has("signTime")) {
			throw Call.refuse(101, "您已签到过了");
		}
		double lat = c.dbl("latitude");
		double lng = c.dbl("longitude");
		if (lat == 0 && lng == 0) {
			throw Call.refuse(101, "未能获取您的位置，请稍后再试");
		}
		double km = Views.distance(lat, lng, e.getDouble("latitude"), e.getDouble("longitude"));
		if (km > SIGN_RANGE_KM) {
			throw Call.refuse(101, String.format("您距离活动地点%.1f公里，请到达活动现场后再签到", km));
		}
		long now = System.currentTimeMillis();
		if (now < views.eventStart(e)) {
			throw Call.refuse(101, "活动尚未开始，请在活动开始后签到");
		}
		if (now > views.eventEnd(e)) {
			throw Call.refuse(101, "活动已结束");
		}
		s.put("signTime", Views.dateTime(now));
		return Call.ok("签到成功", null);
	}

	/** Whether the caller's latest sign-up left a coupon to claim; it is offered once. */
	JSONObject Coupon_isEmpty(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject e = store.find("events", "eid", user.optInt("pendingCoupon"));
		user.remove("pendingCoupon");
		boolean result = false;
		if (e != null && e.has("couponId") && views.signup(user, e.getInt("eid")) != null) {
			JSONObject coupon = store.find("placeCoupons", "id", e.getInt("couponId"));
			result = coupon != null && coupon.optInt("stock") > 0;
			for (JSONObject held : store.rows("userCoupons")) {
				result &= !(held.getInt("uid") == user.getInt("uid") && held.getInt("couponId") == e.getInt("couponId"));
			}
		}
		JSONObject inner = new JSONObject();
		inner.put("result", result);
		JSONObject data = new JSONObject();
		data.put("data", inner);
		return Call.ok(result ? "您有一张优惠券可以领取" : "没有可领取的优惠券", data);
	}
}
