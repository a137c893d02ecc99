/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Home and its four tabs: ads, hot events and places, place and event lists with their filters, the update check. */
public class HomeApi {
	private final Store store;
	private final Views views;

	HomeApi(Store store, Views views) throws IOException, JSONException {
		this.store = store;
		this.views = views;
		store.seed("home.json");
		JSONObject up = store.db.getJSONObject("upgrade");
		File apk = new File(store.dir, "files/" + up.getString("file"));
		if (!apk.isFile()) {
			apk.getParentFile().mkdirs();
			Files.write(apk.toPath(), ("Boya " + up.getString("version") + " update package\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	JSONObject Ad_adList(Call c) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject a : store.rows("ads")) {
			JSONObject j = new JSONObject();
			j.put("banNum", a.getInt("banNum"));
			j.put("skipType", a.getInt("skipType"));
			j.put("objId", a.getInt("objId"));
			j.put("adPic", store.url("img/ad" + a.getInt("id") + ".png"));
			list.put(j);
		}
		return Call.ok("获取成功", new JSONObject().put("list", list));
	}

	/** Events still to come or running, most signed-up first, then soonest; three of them. */
	JSONObject Active_hotactive(Call c) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : store.rows("events")) {
			if (views.eventEnd(e) > System.currentTimeMillis()) {
				rows.add(views.eventJson(e, c.user()));
			}
		}
		rows.sort(Comparator.comparingInt((JSONObject j) -> -j.optInt("sigup_num")).thenComparing(j -> j.optString("time")));
		return Call.ok("获取成功", new JSONObject().put("list", Views.slice(rows, 0, 3)));
	}

	/** Three places: nearest first when the caller's position is known, else the most visited and reviewed. */
	JSONObject Place_hotplace(Call c) throws Exception {
		Map<Integer, Integer> visits = new HashMap<Integer, Integer>();
		for (JSONObject s : store.rows("signs")) {
			visits.merge(s.getInt("pid"), 1, Integer::sum);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : store.rows("places")) {
			rows.add(views.placeJson(p, c.user()));
		}
		rows.sort(Comparator.comparingInt((JSONObject j) -> -visits.getOrDefault(j.optInt("pid"), 0) - j.optInt("commentNum")));
		return Call.ok("获取成功", new JSONObject().put("list", Views.slice(near(rows, c), 0, 3)));
	}

	JSONObject place_filterList(Call c) throws Exception {
		JSONObject user = c.user();
		String type = c.str("type");
		String area = c.str("area");
		JSONArray types = new JSONArray();
		JSONArray kinds = store.table("placeCategories");
		for (int i = 0; i <= kinds.length(); i++) {
			JSONObject k = i == kinds.length() ? new JSONObject().put("id", -2).put("name", "优惠券") : kinds.getJSONObject(i);
			types.put(count(k, places(user, k.getString("id"), area, "").size()));
		}
		JSONArray areas = new JSONArray();
		for (JSONObject a : store.rows("areas")) {
			areas.put(count(a, places(user, type, a.getString("id"), "").size()));
		}
		return Call.ok("获取成功", new JSONObject().put("typeList", types).put("areaList", areas));
	}

	/** Offset paging over the places the filters keep, nearest first when coordinates come. */
	JSONObject place_placeList(Call c) throws Exception {
		List<JSONObject> rows = near(places(c.user(), c.str("type"), c.str("area"), c.str("keywords")), c);
		int last = c.num("last", 0);
		int size = c.num("size", 10);
		JSONObject data = new JSONObject();
		data.put("haveNext", last + size < rows.size() ? 1 : 0);
		data.put("placeList", Views.slice(rows, last, size));
		return Call.ok("获取成功", data);
	}

	JSONObject active_filterList(Call c) throws Exception {
		String type = c.str("type");
		String area = c.str("area");
		String time = c.str("time");
		JSONArray types = new JSONArray();
		for (JSONObject k : store.rows("eventCategories")) {
			types.put(count(k, events(k.getString("id"), area, time, "").size()));
		}
		JSONArray areas = new JSONArray();
		for (JSONObject a : store.rows("areas")) {
			areas.put(count(a, events(type, a.getString("id"), time, "").size()));
		}
		JSONArray times = new JSONArray();
		for (JSONObject d : store.rows("dates")) {
			times.put(new JSONObject().put("id", d.getInt("id")).put("time", d.getString("time"))
					.put("count", events(type, area, d.getString("id"), "").size()));
		}
		return Call.ok("获取成功", new JSONObject().put("typeList", types).put("areaList", areas).put("timeList", times));
	}

	/** The events the filters keep (running and coming first, soonest first; then ended, latest first), after the orderid cursor. */
	JSONObject active_activeList(Call c) throws Exception {
		JSONObject user = c.user();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : events(c.str("type"), c.str("area"), c.str("time"), c.str("keywords"))) {
			rows.add(views.eventJson(e, user));
		}
		Comparator<JSONObject> soon = Comparator.comparing(j -> j.optString("time"));
		rows.sort(Comparator.comparing((JSONObject j) -> j.optInt("flag") == 3)
				.thenComparing((a, b) -> a.optInt("flag") == 3 ? soon.compare(b, a) : soon.compare(a, b)));
		rows = Views.after(near(rows, c), "orderid", c.num("last", 0));
		int size = c.num("size", 10);
		JSONObject data = new JSONObject();
		data.put("haveNext", rows.size() > size ? 1 : 0);
		data.put("activeList", Views.slice(rows, 0, size));
		return Call.ok("获取成功", data);
	}

	/** Offers the published version when it is newer than the caller's; forced below minVersion. */
	JSONObject common_upgrade(Call c) throws Exception {
		JSONObject up = store.db.getJSONObject("upgrade");
		boolean newer = compare(up.getString("version"), c.str("version")) > 0;
		JSONObject info = new JSONObject();
		info.put("version", up.getString("version"));
		info.put("downUrl", store.url(up.getString("file")));
		info.put("intro", up.getString("intro"));
		JSONObject data = new JSONObject();
		data.put("new", newer ? 1 : 0);
		data.put("constraint", newer && compare(c.str("version"), up.getString("minVersion")) < 0 ? 1 : 0);
		data.put("info", info);
		return Call.ok(newer ? "发现新版本" : "已是最新版本", data);
	}

	/** Compares dotted versions ("v1.0" reads as 1.0) part by part. */
	static int compare(String a, String b) {
		String[] x = a.replaceFirst("^[vV]", "").split("\\.");
		String[] y = b.replaceFirst("^[vV]", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject count(JSONObject row, int n) throws JSONException {
		return new JSONObject().put("id", row.getInt("id")).put("name", row.getString("name")).put("count", n);
	}

	private static boolean has(String text, String keywords) {
		return keywords.isEmpty() || text.contains(keywords);
	}

	/** Filter values: "" (or, for areas, "0" = near me) keep all; type "-2" = with coupons, "-3" = with events to come. */
	private static boolean is(JSONObject row, String key, String wanted) {
		return wanted.isEmpty() || wanted.equals("0") && key.equals("area") || row.optString(key).equals(wanted);
	}

	private List<JSONObject> places(JSONObject user, String type, String area, String keywords) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject p : store.rows("places")) {
			JSONObject j = views.placeJson(p, user);
			boolean kind = type.equals("-2") ? j.getJSONArray("coupon").length() > 0
					: type.equals("-3") ? j.getJSONArray("events").length() > 0 : is(p, "category", type);
			if (kind && is(p, "area", area) && (has(p.getString("pname"), keywords) || has(p.getString("address"), keywords))) {
				out.add(j);
			}
		}
		return out;
	}

	private List<JSONObject> events(String type, String area, String time, String keywords) throws JSONException {
		JSONObject date = time.isEmpty() ? null : store.find("dates", "id", time);
		long from = date == null ? Long.MIN_VALUE : Views.today() + date.getInt("fromDays") * Views.DAY;
		long to = date == null ? Long.MAX_VALUE : Views.today() + (date.getInt("toDays") + 1) * Views.DAY;
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject e : store.rows("events")) {
			if (is(e, "category", type) && is(e, "area", area) && views.eventStart(e) < to && views.eventEnd(e) >= from
					&& (has(e.getString("title"), keywords) || has(e.getString("address"), keywords))) {
				out.add(e);
			}
		}
		return out;
	}

	/** Keeps the rows within the call's "distance" (km) of its position, nearest first; without a position (0, 0) all rows as they are. */
	private static List<JSONObject> near(List<JSONObject> rows, Call c) {
		double lat = c.dbl("latitude");
		double lng = c.dbl("longitude");
		double radius = c.dbl("distance");
		if (lat == 0 && lng == 0) {
			return rows;
		}
		Map<JSONObject, Double> km = new HashMap<JSONObject, Double>();
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : rows) {
			double d = Views.distance(lat, lng, r.optDouble("latitude"), r.optDouble("longitude"));
			if (radius <= 0 || d <= radius) {
				km.put(r, d);
				out.add(r);
			}
		}
		out.sort(Comparator.comparing(km::get));
		return out;
	}
}
