/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Search and the top ten. */
public class SearchApi {
	private final Store store;
	private final Views views;

	SearchApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}

	/** The ten places with the most check-ins, then the most comments (then by pid). */
	JSONObject place_top10(Call c) throws Exception {
		final Map<Integer, Integer> signs = count("signs");
		final Map<Integer, Integer> comments = count("comments");
		List<JSONObject> places = store.rows("places");
		places.sort((a, b) -> {
			int pa = a.optInt("pid"), pb = b.optInt("pid");
			int bySigns = signs.getOrDefault(pb, 0) - signs.getOrDefault(pa, 0);
			int byComments = comments.getOrDefault(pb, 0) - comments.getOrDefault(pa, 0);
			return bySigns != 0 ? bySigns : byComments != 0 ? byComments : pa - pb;
		});
		JSONObject user = c.user();
		JSONArray list = new JSONArray();
		for (int i = 0; i < places.size() && i < 10; i++) {
			list.put(views.placeJson(places.get(i), user));
		}
		JSONObject data = new JSONObject();
		data.put("placeList", list);
		return Call.ok("获取成功", data);
	}

	/** Rows per place id in a table keyed by pid. */
	private Map<Integer, Integer> count(String table) throws JSONException {
		Map<Integer, Integer> n = new HashMap<Integer, Integer>();
		for (JSONObject row : store.rows(table)) {
			n.merge(row.optInt("pid"), 1, Integer::sum);
		}
		return n;
	}
}
