/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import org.json.JSONArray;
import org.json.JSONObject;

/** Nearby-place alerts: the places with coordinates for the phone's table, and places by id. */
public class PushApi {
	private final Store store;
	private final Views views;

	PushApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}

	JSONObject place_placePushList(Call c) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject p : store.rows("places")) {
			JSONObject j = new JSONObject();
			j.put("pid", p.getInt("pid"));
			j.put("pname", p.getString("pname"));
			j.put("longitude", p.getDouble("longitude"));
			j.put("latitude", p.getDouble("latitude"));
			list.put(j);
		}
		JSONObject data = new JSONObject();
		data.put("push_s", true);
		data.put("list", list);
		return Call.ok("获取成功", data);
	}

	JSONObject place_placeArrGet(Call c) throws Exception {
		JSONArray places = new JSONArray();
		for (String id : c.str("ids").split(",")) {
			JSONObject p = id.trim().isEmpty() ? null : store.find("places", "pid", id.trim());
			if (p != null) {
				places.put(views.placeJson(p, c.user()));
			}
		}
		JSONObject data = new JSONObject();
		data.put("place", places);
		return Call.ok("获取成功", data);
	}
}
