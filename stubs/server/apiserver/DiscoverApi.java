/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discover: people nearby. A fresh data folder also gets the neighbours of discover.json:
 * users with a last position, and their check-ins and sign-ups ("minutesAgo" becomes "time").
 */
public class DiscoverApi {
	private final Store store;
	private final Views views;

	DiscoverApi(Store store, Views views) throws IOException, JSONException {
		this.store = store;
		this.views = views;
		if (!store.db.has("neighbours")) {
			store.seed("discover.json");
			JSONObject seed = store.db.getJSONObject("neighbours");
			for (String table : new String[] { "users", "signs", "signups" }) {
				JSONArray rows = seed.getJSONArray(table);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					if (row.has("minutesAgo")) {
						row.put("time", System.currentTimeMillis() - row.getLong("minutesAgo") * 60000);
						row.remove("minutesAgo");
					}
					store.table(table).put(row);
				}
			}
			store.db.put("neighbours", true);
		}
	}

	private static boolean located(JSONObject user) {
		return user.optDouble("longitude", 0) != 0 || user.optDouble("latitude", 0) != 0;
	}

	/**
	 * The check-ins and sign-ups of the other users who have a last position: nearest to the
	 * caller's last position first (latest first among equals), or latest first if the caller has
	 * none. Paged by page (1-based) and pagesize.
	 */
	JSONObject discover_getSides(Call c) throws Exception {
		JSONObject me = c.user();
		boolean near = me != null && located(me);
		final Map<JSONObject, double[]> keys = new IdentityHashMap<JSONObject, double[]>();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String table : new String[] { "signs", "signups" }) {
			boolean sign = table.equals("signs");
			for (JSONObject action : store.rows(table)) {
				JSONObject user = store.find("users", "uid", action.getInt("uid"));
				JSONObject target = sign ? store.find("places", "pid", action.optInt("pid"))
						: store.find("events", "eid", action.optInt("eid"));
				if (user == null || target == null || !located(user)
						|| (me != null && user.getInt("uid") == me.getInt("uid"))) {
					continue;
				}
				double km = near ? Views.distance(me.getDouble("latitude"), me.getDouble("longitude"),
						user.getDouble("latitude"), user.getDouble("longitude")) : 0;
				JSONObject row = new JSONObject();
				row.put("sid", sign ? target.getInt("pid") : target.getInt("eid"));
				row.put("sType", sign ? "place" : "project");
				row.put("img", store.url("img/head" + user.getInt("uid") + ".png"));
				row.put("name", user.getString("uname"));
				row.put("desc", (sign ? "在「" + target.getString("pname") + "」签到"
						: "报名了活动「" + target.getString("title") + "」")
						+ (near ? String.format(Locale.ROOT, " · 距你%.1f公里", km) : ""));
				row.put("gNum", 0);
				keys.put(row, new double[] { km, -action.optLong("time") });
				rows.add(row);
			}
		}
		rows.sort(Comparator.comparingDouble((JSONObject r) -> keys.get(r)[0])
				.thenComparingDouble(r -> keys.get(r)[1]));
		int size = Math.max(1, c.num("pagesize", 20));
		int page = Math.max(1, c.num("page", 1));
		JSONObject data = new JSONObject();
		data.put("total", rows.size());
		data.put("data", Views.slice(rows, (page - 1) * size, size));
		return Call.ok("获取成功", data);
	}
}
