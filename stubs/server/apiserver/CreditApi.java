/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credits, lottery, prizes and coupons. Prizes a user won are kept in "prizes" {id, uid,
 * name, time, state}; the lottery writes one for each win.
 */
public class CreditApi {
	/** The wheel's prizes and the weight (in 100) of each. */
	static final int[] WHEEL = { 0, 10, 20, 50, 100, 150, 500 };
	static final int[] WEIGHT = { 40, 25, 15, 10, 6, 3, 1 };
	static final int SPIN_COST = 10;
	private final Store store;
	private final Views views;

	CreditApi(Store store, Views views) throws IOException, JSONException {
		this.store = store;
		this.views = views;
		seedRows(store, views, "credit.json");
	}

	/**
	 * Appends the rows of a seed file ({table: [rows]}) to the shared tables once, giving each
	 * row the next id of its table and turning "days" (an offset from the seed day) into "time".
	 */
	static void seedRows(Store store, Views views, String resource) throws IOException, JSONException {
		if (store.db.has("seeded " + resource)) {
			return;
		}
		JSONObject more = new JSONObject(new String(ApiServer.readAll(CreditApi.class.getResourceAsStream(resource)),
				StandardCharsets.UTF_8));
		for (Iterator<String> tables = more.keys(); tables.hasNext();) {
			String table = tables.next();
			String id = table.equals("userCoupons") ? "markId" : table.equals("scoreLogs") ? "logid" : "id";
			JSONArray rows = more.getJSONArray(table);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (!table.startsWith("sign")) {
					row.put(id, String.valueOf(store.nextId(table, id)));
				}
				if (row.has("days")) {
					row.put("time", views.day((Integer) row.remove("days")) + 10 * Views.HOUR);
				}
				if (table.equals("scoreLogs")) {
					row.put("create_time", Views.dateTime(row.getLong("time")));
				}
				store.table(table).put(row);
			}
		}
		store.db.put("seeded " + resource, true);
	}

	/** The rows of a table that belong to the user, newest (last added) first. */
	List<JSONObject> mine(String table, JSONObject user) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : store.rows(table)) {
			if (row.optInt("uid") == user.getInt("uid")) {
				rows.add(row);
			}
		}
		Collections.reverse(rows);
		return rows;
	}

	JSONObject user_scorecnt(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject data = new JSONObject();
		data.put("cnt", user.optInt("cnt"));
		data.put("scores", user.optInt("scores"));
		return Call.ok("查询成功", data);
	}

	/** Whether the user holds a usable coupon not yet seen in My coupons. */
	JSONObject coupon_getMark(Call c) throws Exception {
		boolean mark = false;
		for (JSONObject held : mine("userCoupons", c.requireUser())) {
			int state = views.userCouponJson(held).getInt("state");
			mark |= !held.optBoolean("seen") && (state == 1 || state == 3);
		}
		return Call.ok("查询成功", new JSONObject().put("mark", mark));
	}

	/** A spin: a free one if the user has any, else 10 credits; the drawn prize is credited. */
	JSONObject user_scoreLottery(Call c) throws Exception {
		JSONObject user = c.requireUser();
		if (user.optInt("cnt") > 0) {
			user.put("cnt", user.optInt("cnt") - 1);
		} else if (user.optInt("scores") < SPIN_COST) {
			throw Call.refuse(101, "您的学分不足" + SPIN_COST + "分，不能抽奖");
		} else {
			views.credit(user, -SPIN_COST, "积分抽奖");
		}
		int prize = 0;
		for (int i = 0, r = ThreadLocalRandom.current().nextInt(100); i < WHEEL.length; r -= WEIGHT[i++]) {
			if (r < WEIGHT[i]) {
				prize = WHEEL[i];
				break;
			}
		}
		if (prize > 0) {
			views.credit(user, prize, "抽奖获得" + prize + "学分");
			JSONObject won = new JSONObject().put("id", store.nextId("prizes", "id")).put("uid", user.getInt("uid"));
			store.table("prizes").put(won.put("name", prize + "学分").put("time", System.currentTimeMillis())
					.put("state", "已发放"));
		}
		JSONObject data = new JSONObject().put("scoresInfo", new JSONObject().put("scores", prize));
		data.put("scores", user.optInt("scores"));
		data.put("cnt", user.optInt("cnt"));
		return Call.ok(prize > 0 ? "恭喜您获得" + prize + "学分" : "很遗憾，没有抽中", data);
	}

	/** A share made from the lottery page (the OnekeyShare stand-in calls it): one more free spin. */
	JSONObject user_shareLottery(Call c) throws Exception {
		JSONObject user = c.requireUser();
		user.put("cnt", user.optInt("cnt") + 1);
		return Call.ok("分享成功，获得一次抽奖机会", new JSONObject().put("cnt", user.getInt("cnt")));
	}

	/** A 1-based page of a list: {data: [...], total}. */
	static JSONObject page(Call c, List<JSONObject> rows, int pagesize) throws Exception {
		int size = Math.max(1, c.num("pagesize", pagesize));
		JSONObject data = new JSONObject().put("data", Views.slice(rows, (Math.max(1, c.num("page", 1)) - 1) * size, size));
		return data.put("total", rows.size());
	}

	JSONObject Passport_getPrizes(Call c) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : mine("prizes", c.requireUser())) {
			rows.add(new JSONObject().put("name", p.getString("name")).put("lDate", Views.date(p.getLong("time")))
					.put("state", p.getString("state")));
		}
		return Call.ok("查询成功", page(c, rows, 20));
	}

	JSONObject user_scoreLogs(Call c) throws Exception {
		List<JSONObject> rows = mine("scoreLogs", c.requireUser());
		int offset = Math.max(0, c.num("offset", 0));
		int limit = Math.max(1, c.num("limit", 40));
		JSONObject data = new JSONObject().put("logs", Views.slice(rows, offset, limit));
		return Call.ok("查询成功", data.put("haveNext", offset + limit < rows.size()));
	}

	/** The user's coupons whose state is one of the given ones, newest first. */
	JSONObject coupons(Call c, int a, int b) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject held : mine("userCoupons", c.requireUser())) {
			JSONObject coupon = views.userCouponJson(held);
			if (coupon.getInt("state") == a || coupon.getInt("state") == b) {
				rows.add(coupon);
			}
		}
		return Call.ok("查询成功", page(c, rows, 10));
	}

	JSONObject coupon_usablelist(Call c) throws Exception {
		return coupons(c, 1, 3);
	}

	JSONObject coupon_disabledlist(Call c) throws Exception {
		return coupons(c, 0, 2);
	}

	/** Marks the user's coupons seen; couponSms_id is a JSON array or the text "[a, b]". */
	JSONObject coupon_addMark(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONArray ids = c.data.optJSONArray("couponSms_id");
		String text = ids != null ? ids.join(",") : c.str("couponSms_id");
		for (String id : text.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
			JSONObject held = store.find("userCoupons", "markId", id);
			if (held != null && held.optInt("uid") == user.getInt("uid")) {
				held.put("seen", true);
			}
		}
		return Call.ok("标记成功", null);
	}

	/** The redeem code of one of the user's coupons: made on the first call, the same after. */
	JSONObject place_couponDownload(Call c) throws Exception {
		JSONObject held = store.find("userCoupons", "markId", c.str("couponSms_id"));
		if (held == null || held.optInt("uid") != c.requireUser().getInt("uid")) {
			throw Call.refuse(101, "优惠券不存在");
		}
		if (held.optString("code").isEmpty()) {
			if (views.userCouponJson(held).getInt("state") == 0) {
				throw Call.refuse(101, "优惠券已过期");
			}
			String code;
			do {
				code = store.randomDigits(10);
			} while (store.find("userCoupons", "code", code) != null);
			held.put("code", code);
		}
		return Call.ok("获取成功", new JSONObject().put("data", new JSONObject().put("code", held.getString("code"))));
	}
}
