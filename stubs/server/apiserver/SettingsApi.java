/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location, agreement and feedback. user_location keeps the user's last position on the
 * user row (DiscoverApi reads it); user_feedback keeps the texts in the "feedback" table {id, uid,
 * content, device, version, time}; settings.json seeds "pages", the HTML that ApiServer serves
 * under /dianping/app/ (the user agreement, xieyi.html).
 */
public class SettingsApi {
	private final Store store;
	private final Views views;

	SettingsApi(Store store, Views views) throws IOException, JSONException {
		this.store = store;
		this.views = views;
		store.seed("settings.json");
	}

	JSONObject user_location(Call c) throws Exception {
		JSONObject user = c.requireUser();
		double lng = c.dbl("longitude");
		double lat = c.dbl("latitude");
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || lat == 0 && lng == 0) {
			throw Call.refuse(101, "未获取到有效的位置");
		}
		user.put("longitude", lng);
		user.put("latitude", lat);
		user.put("locatedAt", Views.dateTime(System.currentTimeMillis()));
		return Call.ok("位置已更新", null);
	}

	JSONObject user_feedback(Call c) throws Exception {
		JSONObject user = c.requireUser();
		String content = c.str("content");
		if (content.isEmpty()) {
			throw Call.refuse(101, "请输入反馈内容");
		}
		if (content.length() > 200) {
			throw Call.refuse(101, "反馈内容不能超过200字");
		}
		store.table("feedback").put(new JSONObject().put("id", store.nextId("feedback", "id"))
				.put("uid", user.getInt("uid")).put("content", content).put("device", c.envelope.optString("device"))
				.put("version", c.envelope.optString("version")).put("time", Views.dateTime(System.currentTimeMillis())));
		return Call.ok("感谢您的反馈", null);
	}
}
