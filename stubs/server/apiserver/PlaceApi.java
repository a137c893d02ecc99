/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place's page: detail, reviews, check-in, quiz, claiming a coupon. Quiz papers and
 * their access codes come from knowledge.json; "quizAccess" {uid, placeId} records a code that
 * passed, "quizResults" {uid, placeId, sjid, scores, time} the graded papers.
 */
public class PlaceApi {
	static final double SIGN_RANGE_KM = 1.0;
	static final int SIGN_CREDITS = 5;
	private final Store store;
	private final Views views;

	PlaceApi(Store store, Views views) throws java.io.IOException, org.json.JSONException {
		this.store = store;
		this.views = views;
		store.seed("knowledge.json");
	}

	private JSONObject place(Call c, String key) throws Exception {
		JSONObject p = store.find("places", "pid", c.num(key, 0));
		if (p == null) {
			throw Call.refuse(404, "场馆不存在");
		}
		return p;
	}

	JSONObject place_placeGet(Call c) throws Exception {
		JSONObject data = new JSONObject();
		data.put("place", views.placeJson(place(c, "place_id"), c.user()));
		return Call.ok("获取成功", data);
	}

	JSONObject place_commentList(Call c) throws Exception {
		int pid = place(c, "placeid").getInt("pid");
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject row : store.rows("comments")) {
			if (row.getInt("pid") == pid) {
				all.add(0, row);
			}
		}
		List<JSONObject> rest = Views.after(all, "orderid", c.num("last", 0));
		int size = Math.max(1, c.num("size", 10));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (JSONObject row : rest.subList(0, Math.min(size, rest.size()))) {
			JSONObject j = new JSONObject();
			for (String key : new String[] { "orderid", "name", "client", "content", "time", "star" }) {
				j.put(key, row.get(key));
			}
			j.put("avatar", store.url("img/head" + row.getInt("uid") + ".png"));
			page.add(j);
		}
		JSONObject data = new JSONObject();
		data.put("haveNext", rest.size() > size ? 1 : 0);
		data.put("total", all.size());
		data.put("commentList", new JSONArray(page));
		return Call.ok("获取成功", data);
	}

	/** Stores a review: 10 to 140 characters (spaces aside), 0 to 5 stars. */
	private void addComment(Call c, JSONObject user, int pid, int stars) throws Exception {
		String content = c.str("content");
		if (content.replace(" ", "").length() < 10) {
			throw Call.refuse(101, "评论内容不能少于10个字");
		}
		if (content.length() > 140) {
			throw Call.refuse(101, "评论内容不能超过140个字");
		}
		if (stars < 0 || stars > 5) {
			throw Call.refuse(101, "评分须为0到5星");
		}
		JSONObject row = new JSONObject();
		row.put("orderid", store.nextId("comments", "orderid"));
		row.put("pid", pid);
		row.put("uid", user.getInt("uid"));
		row.put("name", user.getString("uname"));
		row.put("client", c.envelope.optInt("type") == 2 ? "Android" : "iPhone");
		row.put("content", content);
		row.put("star", stars);
		row.put("time", Views.dateTime(System.currentTimeMillis()));
		store.table("comments").put(row);
	}

	JSONObject place_addComment(Call c) throws Exception {
		JSONObject user = c.requireUser();
		addComment(c, user, place(c, "placeid").getInt("pid"), c.num("v", -1));
		return Call.ok("评论成功", null);
	}

	JSONObject Place_newSignWithLocation(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject p = place(c, "placeid");
		int pid = p.getInt("pid");
		if (Views.distance(c.dbl("latitude"), c.dbl("longitude"), p.getDouble("latitude"),
				p.getDouble("longitude")) > SIGN_RANGE_KM) {
			throw Call.refuse(101, "您不在场馆附近，请到场馆内签到");
		}
		if (views.signed(user, pid)) {
			throw Call.refuse(101, "您已在该场馆签到过了");
		}
		addComment(c, user, pid, c.num("v", -1));
		JSONObject sign = new JSONObject();
		sign.put("uid", user.getInt("uid"));
		sign.put("pid", pid);
		sign.put("time", System.currentTimeMillis());
		store.table("signs").put(sign);
		views.credit(user, SIGN_CREDITS, "场馆签到：" + p.getString("pname"));
		return Call.ok("签到成功，获得" + SIGN_CREDITS + "学分", null);
	}

	private JSONObject access(JSONObject user, int pid) throws Exception {
		for (JSONObject a : store.rows("quizAccess")) {
			if (a.getInt("uid") == user.getInt("uid") && a.getInt("placeId") == pid) {
				return a;
			}
		}
		return null;
	}

	JSONObject Knowledge_checkCode(Call c) throws Exception {
		JSONObject user = c.requireUser();
		int pid = place(c, "place_id").getInt("pid");
		for (JSONObject code : store.rows("quizCodes")) {
			if (code.getInt("placeId") == pid && code.getString("code").equalsIgnoreCase(c.str("code"))) {
				if (access(user, pid) == null) {
					store.table("quizAccess").put(new JSONObject().put("uid", user.getInt("uid")).put("placeId", pid));
				}
				return Call.ok("验证成功", null);
			}
		}
		throw Call.refuse(101, "答题验证码错误");
	}

	/** The paper of the place for the user's school type ("other" = type#grade#class), else its first. */
	JSONObject Knowledge_testPaper(Call c) throws Exception {
		JSONObject user = c.requireUser();
		int pid = place(c, "place_id").getInt("pid");
		if (access(user, pid) == null) {
			throw Call.refuse(101, "请先输入答题验证码");
		}
		String schoolType = user.optString("other").split("#")[0];
		JSONObject paper = null;
		for (JSONObject q : store.rows("quizPapers")) {
			if (q.getInt("placeId") == pid && (paper == null || q.optString("schoolType").equals(schoolType))) {
				paper = q;
			}
		}
		if (paper == null) {
			throw Call.refuse(101, "该场馆暂无题目");
		}
		JSONObject info = new JSONObject();
		info.put("sjid", paper.getString("sjid"));
		info.put("title", paper.getString("title"));
		JSONArray papers = new JSONArray();
		JSONArray src = paper.getJSONArray("papers");
		for (int i = 0; i < src.length(); i++) {
			JSONObject q = new JSONObject(src.getJSONObject(i).toString());
			q.remove("answer");
			papers.put(q);
		}
		info.put("papers", papers);
		return Call.ok("获取成功", new JSONObject().put("info", info));
	}

	/** Grades the answers {pid: "1".."4" | text} against the paper's keys; unanswered is wrong. */
	JSONObject Knowledge_sub(Call c) throws Exception {
		JSONObject user = c.requireUser();
		int pid = place(c, "place_id").getInt("pid");
		JSONObject paper = store.find("quizPapers", "sjid", c.str("sjid"));
		if (paper == null || paper.getInt("placeId") != pid || access(user, pid) == null) {
			throw Call.refuse(101, "试卷不存在");
		}
		JSONObject answers = c.data.optJSONObject("answer");
		if (answers == null) {
			answers = c.str("answer").startsWith("{") ? new JSONObject(c.str("answer")) : new JSONObject();
		}
		JSONArray papers = paper.getJSONArray("papers");
		int right = 0;
		for (int i = 0; i < papers.length(); i++) {
			JSONObject q = papers.getJSONObject(i);
			String given = answers.optString(q.getString("pid")).trim();
			for (String key : q.getString("answer").split("\\|")) {
				if (key.trim().equalsIgnoreCase(given)) {
					right++;
					break;
				}
			}
		}
		int scores = Math.round(100f * right / papers.length());
		JSONObject result = new JSONObject();
		result.put("uid", user.getInt("uid"));
		result.put("placeId", pid);
		result.put("sjid", paper.getString("sjid"));
		result.put("scores", scores);
		result.put("time", Views.dateTime(System.currentTimeMillis()));
		store.table("quizResults").put(result);
		JSONObject res = new JSONObject();
		res.put("scores", scores);
		res.put("right", String.valueOf(right));
		res.put("error", String.valueOf(papers.length() - right));
		return Call.ok(scores >= 60 ? "答题完成，成绩优秀" : "答题完成，继续加油", new JSONObject().put("res", res));
	}

	/** Issues a place coupon (couponId), or the coupon of an event the user signed up for (activeId). */
	JSONObject coupon_addCoupon(Call c) throws Exception {
		JSONObject user = c.requireUser();
		int uid = user.getInt("uid");
		int couponId = c.num("couponId", 0);
		if (couponId == 0 && c.num("activeId", 0) != 0) {
			JSONObject event = store.find("events", "eid", c.num("activeId", 0));
			if (event == null || !event.has("couponId")) {
				throw Call.refuse(101, "该活动没有优惠券");
			}
			if (views.signup(user, event.getInt("eid")) == null) {
				throw Call.refuse(101, "报名该活动后才能领取优惠券");
			}
			couponId = event.getInt("couponId");
		}
		JSONObject coupon = store.find("placeCoupons", "id", couponId);
		long now = System.currentTimeMillis();
		if (coupon == null) {
			throw Call.refuse(101, "优惠券不存在");
		}
		if (now < views.day(coupon.getInt("beginDays")) || now >= views.day(coupon.getInt("endDays")) + Views.DAY) {
			throw Call.refuse(101, "优惠券不在领取期内");
		}
		int issued = 0;
		for (JSONObject held : store.rows("userCoupons")) {
			if (held.getInt("couponId") == couponId) {
				if (held.getInt("uid") == uid) {
					throw Call.refuse(101, "您已领取过该优惠券");
				}
				issued++;
			}
		}
		if (issued >= coupon.getInt("stock")) {
			throw Call.refuse(101, "优惠券已领完");
		}
		JSONObject held = new JSONObject();
		held.put("markId", String.valueOf(store.nextId("userCoupons", "markId")));
		held.put("uid", uid);
		held.put("couponId", couponId);
		held.put("seen", false);
		held.put("usedAt", 0);
		held.put("code", "");
		store.table("userCoupons").put(held);
		String message = "领取成功，已放入我的优惠券";
		JSONObject inner = new JSONObject().put("message", message).put("title", coupon.getString("title"));
		return Call.ok(message, new JSONObject().put("data", inner));
	}
}
