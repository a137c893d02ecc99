/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages, chat and news. Tables, seeded from messages.json: "systemMessages" {sid, uid,
 * content, read}; "conversations" {pid, users [uid, uid], cleared<uid>: the last chat id the user
 * deleted}; "chats" {id, pid, from, to, content, read}; "news" {st_id, st_title, st_content,
 * st_content2}; "newsComments" {cid, nid, uid, content, client}. Seeded rows date themselves as a
 * day offset ("days", "hour"); rows made later keep "at" in ms.
 */
public class MessageApi {
	private final Store store;
	private final Views views;

	MessageApi(Store store, Views views) throws IOException, JSONException {
		this.store = store;
		this.views = views;
		store.seed("messages.json");
	}

	long at(JSONObject row) {
		try {
			return row.has("at") ? row.getLong("at") : views.day(row.getInt("days")) + row.optInt("hour", 9) * Views.HOUR;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The rows of a table that pass keep, newest first (oldest first when oldest). */
	List<JSONObject> sorted(String table, String id, boolean oldest, Predicate<JSONObject> keep) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : store.rows(table)) {
			if (keep.test(row)) {
				rows.add(row);
			}
		}
		Comparator<JSONObject> order = Comparator.comparingLong(this::at).thenComparingInt(r -> r.optInt(id));
		rows.sort(oldest ? order : order.reversed());
		return rows;
	}

	static List<JSONObject> page(List<JSONObject> rows, int from, int limit) {
		return rows.subList(Math.min(Math.max(0, from), rows.size()), Math.min(Math.max(0, from + limit), rows.size()));
	}

	void remove(String table, Predicate<JSONObject> gone) throws JSONException {
		JSONArray rows = store.table(table);
		for (int i = rows.length() - 1; i >= 0; i--) {
			if (gone.test(rows.getJSONObject(i))) {
				rows.remove(i);
			}
		}
	}

	String avatar(int uid) {
		return store.url("img/head" + uid + ".png");
	}

	static JSONObject wrap(String key, Object value) throws JSONException {
		return new JSONObject().put(key, value);
	}

	JSONObject counts(int uid) throws JSONException {
		int system = 0;
		int unread = 0;
		for (JSONObject m : store.rows("systemMessages")) {
			system += m.getInt("uid") == uid && !m.optBoolean("read") ? 1 : 0;
		}
		for (JSONObject conv : conversations(uid)) {
			for (JSONObject m : thread(conv, uid)) {
				unread += m.getInt("to") == uid && !m.optBoolean("read") ? 1 : 0;
			}
		}
		return new JSONObject().put("system", system).put("private", unread);
	}

	JSONObject message_count(Call c) throws Exception {
		return Call.ok("获取成功", counts(c.requireUser().getInt("uid")));
	}

	JSONObject message_system(Call c) throws Exception {
		int uid = c.requireUser().getInt("uid");
		int limit = Math.max(1, c.num("limit", 20));
		int from = (Math.max(1, c.num("page", 1)) - 1) * limit;
		List<JSONObject> mine = sorted("systemMessages", "sid", false, m -> m.optInt("uid") == uid);
		JSONArray out = new JSONArray();
		for (JSONObject m : page(mine, from, limit)) {
			out.put(new JSONObject().put("sid", m.getInt("sid")).put("content", m.getString("content"))
					.put("time", Views.dateTime(at(m))).put("read", m.optBoolean("read")));
		}
		return Call.ok("获取成功", new JSONObject().put("haveNext", from + limit < mine.size()).put("messages", out));
	}

	JSONObject ownSystem(Call c, int uid) throws JSONException {
		JSONObject m = store.find("systemMessages", "sid", c.num("id", 0));
		if (m == null || m.getInt("uid") != uid) {
			throw Call.refuse(101, "消息不存在或已删除");
		}
		return m;
	}

	JSONObject message_systemRead(Call c) throws Exception {
		int uid = c.requireUser().getInt("uid");
		ownSystem(c, uid).put("read", true);
		return Call.ok("已读", wrap("data", wrap("all_msg_info", counts(uid))));
	}

	JSONObject message_systemDelete(Call c) throws Exception {
		int uid = c.requireUser().getInt("uid");
		JSONObject m = ownSystem(c, uid);
		remove("systemMessages", r -> r == m);
		return Call.ok("删除成功", null);
	}

	JSONObject message_systemClean(Call c) throws Exception {
		int uid = c.requireUser().getInt("uid");
		remove("systemMessages", r -> r.optInt("uid") == uid);
		return Call.ok("已清空系统消息", null);
	}

	List<JSONObject> conversations(int uid) throws JSONException {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject conv : store.rows("conversations")) {
			JSONArray users = conv.getJSONArray("users");
			if (users.getInt(0) == uid || users.getInt(1) == uid) {
				mine.add(conv);
			}
		}
		return mine;
	}

	static int peer(JSONObject conv, int uid) throws JSONException {
		JSONArray users = conv.getJSONArray("users");
		return users.getInt(0) == uid ? users.getInt(1) : users.getInt(0);
	}

	/** The messages of a conversation the user has not deleted, oldest first. */
	List<JSONObject> thread(JSONObject conv, int uid) throws JSONException {
		int pid = conv.getInt("pid");
		int cleared = conv.optInt("cleared" + uid);
		return sorted("chats", "id", true, m -> m.optInt("pid") == pid && m.optInt("id") > cleared);
	}

	JSONObject conversation(Call c, int uid) throws JSONException {
		JSONObject conv = store.find("conversations", "pid", c.num("msg_id", 0));
		JSONArray users = conv == null ? null : conv.getJSONArray("users");
		if (users == null || users.getInt(0) != uid && users.getInt(1) != uid) {
			throw Call.refuse(101, "会话不存在");
		}
		return conv;
	}

	JSONObject chatJson(JSONObject m, int uid) throws JSONException {
		JSONObject sender = store.find("users", "uid", m.getInt("from"));
		return new JSONObject().put("content", m.getString("content")).put("time", Views.dateTime(at(m)))
				.put("flagSelf", m.getInt("from") == uid).put("name", sender.getString("uname"))
				.put("avater", avatar(m.getInt("from"))).put("read", m.optBoolean("read"));
	}

	JSONObject message_notification(Call c) throws Exception {
		int uid = c.requireUser().getInt("uid");
		int limit = Math.max(1, c.num("limit", 20));
		int from = (Math.max(1, c.num("page", 1)) - 1) * limit;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject conv : conversations(uid)) {
			List<JSONObject> thread = thread(conv, uid);
			if (thread.isEmpty()) {
				continue;
			}
			JSONObject last = thread.get(thread.size() - 1);
			boolean read = true;
			for (JSONObject m : thread) {
				read &= m.getInt("to") != uid || m.optBoolean("read");
			}
			int peer = peer(conv, uid);
			rows.add(new JSONObject().put("pid", conv.getInt("pid"))
					.put("name", store.find("users", "uid", peer).getString("uname")).put("iconUrl", avatar(peer))
					.put("content", last.getString("content")).put("time", Views.dateTime(at(last)))
					.put("msgNum", thread.size()).put("flagSend", last.getInt("from") == uid).put("read", read)
					.put("at", at(last)));
		}
		rows.sort(Comparator.comparingLong((JSONObject r) -> -r.optLong("at")));
		JSONArray out = new JSONArray();
		for (JSONObject row : page(rows, from, limit)) {
			row.remove("at");
			out.put(row);
		}
		return Call.ok("获取成功", new JSONObject().put("haveNext", from + limit < rows.size()).put("messages", out));
	}

	/** Page 1 is the newest messages; each page is oldest first. Reading marks the conversation read. */
	JSONObject message_chat(Call c) throws Exception {
		int uid = c.requireUser().getInt("uid");
		List<JSONObject> thread = thread(conversation(c, uid), uid);
		int limit = Math.max(1, c.num("limit", 10));
		int end = thread.size() - (Math.max(1, c.num("page", 1)) - 1) * limit;
		JSONArray out = new JSONArray();
		for (JSONObject m : page(thread, end - limit, limit)) {
			out.put(chatJson(m, uid));
		}
		for (JSONObject m : thread) {
			if (m.getInt("to") == uid) {
				m.put("read", true);
			}
		}
		return Call.ok("获取成功", new JSONObject().put("haveNext", end - limit > 0 ? 1 : 0).put("messages", out));
	}

	JSONObject message_send(Call c) throws Exception {
		JSONObject user = c.requireUser();
		int uid = user.getInt("uid");
		String content = c.str("content");
		if (content.isEmpty()) {
			throw Call.refuse(101, "消息内容不能为空");
		}
		if (content.length() > 500) {
			throw Call.refuse(101, "消息内容不能超过500字");
		}
		JSONObject conv;
		if (c.num("msg_id", 0) > 0) {
			conv = conversation(c, uid);
		} else {
			JSONObject to = store.find("users", "uname", c.str("name"));
			if (to == null) {
				throw Call.refuse(101, c.str("name").isEmpty() ? "请输入收件人" : "收件人不存在");
			}
			if (to.getInt("uid") == uid) {
				throw Call.refuse(101, "不能给自己发私信");
			}
			conv = null;
			for (JSONObject mine : conversations(uid)) {
				conv = peer(mine, uid) == to.getInt("uid") ? mine : conv;
			}
			if (conv == null) {
				conv = new JSONObject().put("pid", store.nextId("conversations", "pid"))
						.put("users", new JSONArray().put(uid).put(to.getInt("uid")));
				store.table("conversations").put(conv);
			}
		}
		JSONObject m = new JSONObject().put("id", store.nextId("chats", "id")).put("pid", conv.getInt("pid"))
				.put("from", uid).put("to", peer(conv, uid)).put("content", content)
				.put("at", System.currentTimeMillis()).put("read", false);
		store.table("chats").put(m);
		return Call.ok("发送成功", wrap("data", chatJson(m, uid)));
	}

	JSONObject message_notificationClean(Call c) throws Exception {
		int uid = c.requireUser().getInt("uid");
		JSONObject conv = conversation(c, uid);
		conv.put("cleared" + uid, store.nextId("chats", "id") - 1);
		return Call.ok("删除成功", null);
	}

	JSONObject newsJson(JSONObject n) throws JSONException {
		int id = n.getInt("st_id");
		return new JSONObject().put("st_id", id).put("st_title", n.getString("st_title"))
				.put("st_time", Views.date(at(n))).put("st_content", n.getString("st_content"))
				.put("st_content2", n.getString("st_content2")).put("st_url", "").put("url", "")
				.put("st_cover", store.url("img/news" + id + ".png"));
	}

	JSONObject news(int id) throws JSONException {
		JSONObject n = store.find("news", "st_id", id);
		if (n == null) {
			throw Call.refuse(101, "资讯不存在");
		}
		return n;
	}

	JSONObject news_getList(Call c) throws Exception {
		int from = Math.max(0, c.num("offset", 0));
		int limit = Math.max(1, c.num("limit", 10));
		List<JSONObject> all = sorted("news", "st_id", false, n -> true);
		JSONArray out = new JSONArray();
		for (JSONObject n : page(all, from, limit)) {
			out.put(newsJson(n));
		}
		return Call.ok("获取成功", new JSONObject().put("haveNext", from + limit < all.size()).put("list", out));
	}

	JSONObject News_getOne(Call c) throws Exception {
		return Call.ok("获取成功", wrap("row", newsJson(news(c.num("id", 0)))));
	}

	JSONObject commentJson(JSONObject m) throws JSONException {
		return new JSONObject().put("avatar", avatar(m.getInt("uid")))
				.put("name", store.find("users", "uid", m.getInt("uid")).getString("uname"))
				.put("client", m.getString("client")).put("content", m.getString("content"))
				.put("infoTime", Views.dateTime(at(m)));
	}

	JSONObject news_getComments(Call c) throws Exception {
		int nid = news(c.num("id", 0)).getInt("st_id");
		int from = Math.max(0, c.num("offset", 0));
		int limit = Math.max(1, c.num("limit", 5));
		List<JSONObject> all = sorted("newsComments", "cid", false, m -> m.optInt("nid") == nid);
		JSONArray out = new JSONArray();
		for (JSONObject m : page(all, from, limit)) {
			out.put(commentJson(m));
		}
		return Call.ok("获取成功", new JSONObject().put("haveNext", from + limit < all.size()).put("comments", out)
				.put("total", all.size()));
	}

	JSONObject news_addComment(Call c) throws Exception {
		JSONObject user = c.requireUser();
		int nid = news(c.num("id", 0)).getInt("st_id");
		String content = c.str("content");
		if (content.replace(" ", "").length() < 10) {
			throw Call.refuse(101, "评论内容不能少于10个字");
		}
		if (content.length() > 140) {
			throw Call.refuse(101, "评论内容不能超过140字");
		}
		JSONObject m = new JSONObject().put("cid", store.nextId("newsComments", "cid")).put("nid", nid)
				.put("uid", user.getInt("uid")).put("content", content)
				.put("client", c.envelope.optInt("type") == 2 ? "Android" : "iPhone")
				.put("at", System.currentTimeMillis());
		store.table("newsComments").put(m);
		return Call.ok("评论成功", wrap("comment", commentJson(m)));
	}
}
