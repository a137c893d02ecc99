/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My places, my events and my event photos. The rows' orderid, the paging cursor, is
 * the place in the shared "signs" or "signups" table. Photos are kept in "photos" {pid, uid, eid,
 * file}, the file under the data folder's files/ (photos/PID.jpg).
 */
public class MineApi {
	static final int PHOTO_QUOTA = 9;
	private final Store store;
	private final Views views;

	MineApi(Store store, Views views) throws IOException, JSONException {
		this.store = store;
		this.views = views;
		CreditApi.seedRows(store, views, "mine.json");
	}

	/** The user's rows of signs or signups, newest first, each with its orderid. */
	List<JSONObject> mine(String table, String key, JSONObject user) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<Object> seen = new ArrayList<Object>();
		List<JSONObject> all = store.rows(table);
		for (int i = all.size() - 1; i >= 0; i--) {
			JSONObject row = all.get(i);
			if (row.optInt("uid") == user.getInt("uid") && !seen.contains(row.opt(key))) {
				seen.add(row.opt(key));
				rows.add(new JSONObject().put(key, row.opt(key)).put("orderid", i + 1));
			}
		}
		return rows;
	}

	/** A page after the cursor "last", with int haveNext and the counts of my places and events. */
	JSONObject page(Call c, JSONObject user, String name, List<JSONObject> rows) throws Exception {
		List<JSONObject> rest = Views.after(rows, "orderid", c.num("last", 0));
		int size = Math.max(1, c.num("size", 10));
		JSONObject data = new JSONObject().put(name, Views.slice(rest, 0, size));
		data.put("haveNext", rest.size() > size ? 1 : 0);
		data.put("place_sum", mine("signs", "pid", user).size());
		return Call.ok("查询成功", data.put("active_sum", mine("signups", "eid", user).size()));
	}

	JSONObject place_myPlaceList(Call c) throws Exception {
		JSONObject user = c.requireUser();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject sign : mine("signs", "pid", user)) {
			JSONObject place = store.find("places", "pid", sign.get("pid"));
			rows.add(views.placeJson(place, user).put("orderid", sign.getInt("orderid")));
		}
		return page(c, user, "placeList", rows);
	}

	JSONObject active_myActiveList(Call c) throws Exception {
		JSONObject user = c.requireUser();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject signup : mine("signups", "eid", user)) {
			JSONObject event = store.find("events", "eid", signup.get("eid"));
			rows.add(views.eventJson(event, user).put("orderid", signup.getInt("orderid")));
		}
		return page(c, user, "activeList", rows);
	}

	/** The user's photos of an event, oldest first. */
	List<JSONObject> photos(JSONObject user, int eid) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : store.rows("photos")) {
			if (p.getInt("uid") == user.getInt("uid") && p.getInt("eid") == eid) {
				String url = store.url(p.getString("file"));
				rows.add(new JSONObject().put("pid", p.getInt("pid")).put("thumbUrl", url).put("url", url));
			}
		}
		return rows;
	}

	JSONObject active_userPhoto(Call c) throws Exception {
		List<JSONObject> rows = photos(c.requireUser(), c.num("active_id", 0));
		JSONArray page = Views.slice(rows, Math.max(0, c.num("offset", 0)), Math.max(1, c.num("limit", 20)));
		return Call.ok("查询成功", new JSONObject().put("photoList", page));
	}

	/** The caller, if it may upload a photo of the event: signed up, the event over, quota left. */
	JSONObject mayUpload(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject event = store.find("events", "eid", c.num("active_id", 0));
		if (event == null || views.signup(user, event.getInt("eid")) == null) {
			throw Call.refuse(101, "您没有报名该活动，不能上传照片");
		}
		if (views.eventState(event, user) != 6) {
			throw Call.refuse(101, "活动结束后才能上传照片");
		}
		if (photos(user, event.getInt("eid")).size() >= PHOTO_QUOTA) {
			throw Call.refuse(101, "每个活动最多上传" + PHOTO_QUOTA + "张照片");
		}
		return user;
	}

	JSONObject active_uploadPhotoCheck(Call c) throws Exception {
		mayUpload(c);
		return Call.ok("可以上传照片", null);
	}

	JSONObject active_uploadPhoto(Call c) throws Exception {
		JSONObject user = mayUpload(c);
		byte[] jpeg = c.upload == null ? null : c.upload.content;
		if (jpeg == null || jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
			throw Call.refuse(101, "请上传JPEG格式的照片");
		}
		int pid = store.nextId("photos", "pid");
		String file = "photos/" + pid + ".jpg";
		File saved = new File(new File(store.dir, "files"), file);
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), jpeg);
		store.table("photos").put(new JSONObject().put("pid", pid).put("uid", user.getInt("uid"))
				.put("eid", c.num("active_id", 0)).put("file", file));
		String url = store.url(file);
		JSONObject pic = new JSONObject().put("pid", pid).put("thumbUrl", url).put("url", url);
		return Call.ok("上传成功", new JSONObject().put("pic", pic));
	}

	/** Deletes those of the photos "12|34" that are the caller's own. */
	JSONObject active_deletePhoto(Call c) throws Exception {
		JSONObject user = c.requireUser();
		List<String> ids = new ArrayList<String>();
		Collections.addAll(ids, c.str("photo_ids").split("\\|"));
		JSONArray deleted = new JSONArray();
		JSONArray photos = store.table("photos");
		for (int i = photos.length() - 1; i >= 0; i--) {
			JSONObject p = photos.getJSONObject(i);
			if (p.getInt("uid") == user.getInt("uid") && ids.contains(String.valueOf(p.getInt("pid")))) {
				photos.remove(i);
				new File(new File(store.dir, "files"), p.getString("file")).delete();
				deleted.put(p.getInt("pid"));
			}
		}
		if (deleted.length() == 0) {
			throw Call.refuse(101, "只能删除自己上传的照片");
		}
		return Call.ok("删除成功", new JSONObject().put("delete_photo_ids", deleted));
	}
}
