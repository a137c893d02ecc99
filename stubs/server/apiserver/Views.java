/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The objects the app reads, built from the store's rows for the calling user.
 * Dates in the seed are day offsets from the day the data was seeded (db "seedDay"), so the
 * events keep their states whenever the data is made. Tables kept per user: "signups" {uid, eid,
 * ac_id} for event sign-ups, "signs" {uid, pid, time} for place check-ins, "comments" {pid, uid,
 * name, content, star, time, orderid} for place reviews, "userCoupons" {markId, uid, couponId, seen,
 * usedAt, code} for the coupons users hold, "scoreLogs" (see credit) for the credits ledger; a user row
 * keeps "scores" (credits), "cnt" (free lottery spins), "spinDay" (the day its last daily spin was given)
 * and the last "longitude", "latitude" it sent.
 */
public class Views {
	static final long DAY = 24L * 3600 * 1000;
	static final long HOUR = 3600 * 1000;
	private final Store store;

	Views(Store store) {
		this.store = store;
	}

	long day(int offset) throws JSONException {
		return store.db.getLong("seedDay") + offset * DAY;
	}

	static long today() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(ms);
	}

	static String time(long ms) {
		return new SimpleDateFormat("HH:mm").format(ms);
	}

	static String dateTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(ms);
	}

	long eventStart(JSONObject e) throws JSONException {
		return day(e.getInt("startDays")) + 9 * HOUR;
	}

	long eventEnd(JSONObject e) throws JSONException {
		return day(e.getInt("endDays")) + 17 * HOUR;
	}

	long signupOpen(JSONObject e) throws JSONException {
		return day(e.getInt("signupOpenDays"));
	}

	long signupClose(JSONObject e) throws JSONException {
		return day(e.getInt("signupCloseDays")) + DAY - 60000;
	}

	int signupCount(int eid) throws JSONException {
		int n = 0;
		for (JSONObject s : store.rows("signups")) {
			n += s.getInt("eid") == eid ? 1 : 0;
		}
		return n;
	}

	JSONObject signup(JSONObject user, int eid) throws JSONException {
		if (user != null) {
			for (JSONObject s : store.rows("signups")) {
				if (s.getInt("eid") == eid && s.getInt("uid") == user.getInt("uid")) {
					return s;
				}
			}
		}
		return null;
	}

	/** The user's state for an event: 1 signed up, 2 open, 3 overdue, 4 not open yet, 5 full, 6 ended. */
	int eventState(JSONObject e, JSONObject user) throws JSONException {
		long now = System.currentTimeMillis();
		if (now > eventEnd(e)) {
			return 6;
		}
		if (signup(user, e.getInt("eid")) != null) {
			return 1;
		}
		if (signupCount(e.getInt("eid")) >= e.getInt("capacity")) {
			return 5;
		}
		if (now < signupOpen(e)) {
			return 4;
		}
		return now > signupClose(e) ? 3 : 2;
	}

	JSONObject eventJson(JSONObject e, JSONObject user) throws JSONException {
		long now = System.currentTimeMillis();
		int eid = e.getInt("eid");
		JSONObject j = new JSONObject();
		j.put("eid", eid);
		j.put("title", e.getString("title"));
		j.put("image", store.url("img/event" + eid + ".png"));
		j.put("desc", e.getString("desc"));
		j.put("address", e.getString("address"));
		j.put("latitude", e.getDouble("latitude"));
		j.put("longitude", e.getDouble("longitude"));
		j.put("phones", e.getString("phones"));
		j.put("time", date(eventStart(e)));
		j.put("ac_time_time", time(eventStart(e)));
		j.put("endtime", date(eventEnd(e)));
		j.put("ac_endtime_time", time(eventEnd(e)));
		j.put("siguptime", date(signupOpen(e)));
		j.put("ac_siguptime_time", time(signupOpen(e)));
		j.put("regtime", date(signupClose(e)));
		j.put("regtimeOther", time(signupClose(e)));
		j.put("sigup_num", signupCount(eid));
		j.put("flag", now < eventStart(e) ? 1 : now <= eventEnd(e) ? 2 : 3);
		j.put("eventState", signupCount(eid) >= e.getInt("capacity") ? 1 : 2);
		j.put("state", eventState(e, user));
		JSONArray screening = e.optJSONArray("screening");
		j.put("multiFlag", screening != null && screening.length() > 1 ? 1 : 0);
		JSONArray sessions = new JSONArray();
		for (int i = 0; screening != null && i < screening.length(); i++) {
			JSONObject s = screening.getJSONObject(i);
			String d = date(day(s.getInt("dayOffset")));
			JSONObject o = new JSONObject();
			o.put("ac_id", s.getInt("ac_id"));
			o.put("ac_time", d + " " + s.getString("from"));
			o.put("ac_endtime", d + " " + s.getString("to"));
			o.put("bs_time", s.getString("from"));
			o.put("be_time", s.getString("to"));
			sessions.put(o);
		}
		j.put("screening", sessions);
		j.put("placeId", e.getInt("placeId"));
		j.put("userLevel", e.getString("userLevel"));
		j.put("eventScore", e.getInt("eventScore"));
		j.put("shareUrl", store.base + "/share/event/" + eid);
		j.put("mobileShareUrl", store.base + "/share/event/" + eid);
		j.put("shareContent", "我在参加「" + e.getString("title") + "」，一起来吧！");
		j.put("mobileShareContent", "我在参加「" + e.getString("title") + "」");
		j.put("orderid", eid);
		return j;
	}

	/** A place coupon, as it stands in a place's coupon list. */
	JSONObject placeCouponJson(JSONObject c) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", c.getInt("id"));
		j.put("title", c.getString("title"));
		j.put("beginDate", date(day(c.getInt("beginDays"))));
		j.put("endDate", date(day(c.getInt("endDays"))));
		j.put("content", c.getString("content"));
		j.put("extra", c.getString("extra"));
		j.put("price", c.getInt("price"));
		return j;
	}

	boolean signed(JSONObject user, int pid) throws JSONException {
		if (user != null) {
			for (JSONObject s : store.rows("signs")) {
				if (s.getInt("pid") == pid && s.getInt("uid") == user.getInt("uid")) {
					return true;
				}
			}
		}
		return false;
	}

	JSONObject placeJson(JSONObject p, JSONObject user) throws JSONException {
		int pid = p.getInt("pid");
		JSONObject j = new JSONObject();
		j.put("pid", pid);
		j.put("pname", p.getString("pname"));
		j.put("image", store.url("img/place" + pid + ".png"));
		j.put("time", p.getString("time"));
		j.put("address", p.getString("address"));
		j.put("content", p.getString("content"));
		j.put("latitude", p.getDouble("latitude"));
		j.put("longitude", p.getDouble("longitude"));
		j.put("phone", p.getJSONArray("phone"));
		int comments = 0;
		int stars = 0;
		for (JSONObject c : store.rows("comments")) {
			if (c.getInt("pid") == pid) {
				comments++;
				stars += c.getInt("star");
			}
		}
		j.put("commentNum", String.valueOf(comments));
		j.put("score", comments == 0 ? 0 : Math.round((float) stars / comments));
		JSONArray coupons = new JSONArray();
		for (JSONObject c : store.rows("placeCoupons")) {
			if (c.getInt("pid") == pid && day(c.getInt("endDays")) + DAY > System.currentTimeMillis()) {
				coupons.put(placeCouponJson(c));
			}
		}
		j.put("coupon", coupons);
		JSONArray events = new JSONArray();
		for (JSONObject e : store.rows("events")) {
			if (e.getInt("placeId") == pid && eventEnd(e) > System.currentTimeMillis()) {
				events.put(eventJson(e, user));
			}
		}
		j.put("events", events);
		j.put("flagSign", signed(user, pid) ? 1 : 0);
		j.put("orderid", pid);
		return j;
	}

	/** A coupon a user holds: state 1 usable, 3 about to expire, 0 expired, 2 used. */
	JSONObject userCouponJson(JSONObject held) throws JSONException {
		JSONObject c = store.find("placeCoupons", "id", held.getInt("couponId"));
		JSONObject p = store.find("places", "pid", c.getInt("pid"));
		long end = day(c.getInt("endDays")) + DAY;
		long now = System.currentTimeMillis();
		JSONObject j = placeCouponJson(c);
		j.put("markId", held.getString("markId"));
		j.put("client", p.getString("pname"));
		j.put("state", held.optLong("usedAt") > 0 ? 2 : now >= end ? 0 : end - now < 3 * DAY ? 3 : 1);
		j.put("icon", store.url("img/coupon" + c.getInt("id") + ".png"));
		j.put("paviAddress", p.getString("address"));
		j.put("phone", p.getJSONArray("phone"));
		return j;
	}

	/** Credits (or, negative, debits) a user and writes the ledger row. */
	void credit(JSONObject user, int points, String note) throws JSONException {
		int balance = user.optInt("scores") + points;
		user.put("scores", balance);
		JSONObject log = new JSONObject();
		log.put("logid", store.nextId("scoreLogs", "logid"));
		log.put("uid", user.getInt("uid"));
		log.put("create_time", dateTime(System.currentTimeMillis()));
		log.put("note", note);
		log.put("point", String.valueOf(Math.abs(points)));
		log.put("score", String.valueOf(balance));
		log.put("operate", points >= 0 ? "add" : "reduce");
		store.table("scoreLogs").put(log);
	}

	/** The distance in km between two points. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Rows from..from+size of a list, as a JSON array. */
	static JSONArray slice(List<JSONObject> rows, int from, int size) {
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, from); i < rows.size() && i < from + size; i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	/** The rows after the one whose key equals the cursor (all rows when the cursor is 0 or absent). */
	static List<JSONObject> after(List<JSONObject> rows, String key, int cursor) {
		if (cursor <= 0) {
			return rows;
		}
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).optInt(key) == cursor) {
				return new ArrayList<JSONObject>(rows.subList(i + 1, rows.size()));
			}
		}
		return new ArrayList<JSONObject>();
	}
}
