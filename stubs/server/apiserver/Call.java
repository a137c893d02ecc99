/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import org.json.JSONException;
import org.json.JSONObject;

/** One API call: the envelope's data as parameters, the caller's session, and the reply helpers. */
public class Call {
	final Store store;
	final JSONObject envelope;
	final JSONObject data;
	final Multipart upload;

	Call(Store store, JSONObject envelope, Multipart upload) {
		this.store = store;
		this.envelope = envelope;
		this.data = envelope.optJSONObject("data") == null ? new JSONObject() : envelope.optJSONObject("data");
		this.upload = upload;
	}

	String str(String key) {
		return data.optString(key, "").trim();
	}

	int num(String key, int fallback) {
		try {
			return Integer.parseInt(str(key));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	double dbl(String key) {
		return data.optDouble(key, 0);
	}

	/** The user whose session token the envelope carries, or null. */
	JSONObject user() throws JSONException {
		return store.userOfToken(envelope.optString("logincode", ""));
	}

	/** The logged-in user; an unknown session answers 211. */
	JSONObject requireUser() throws JSONException {
		JSONObject user = user();
		if (user == null) {
			throw new Refusal(error(211, "登录已失效，请重新登录"));
		}
		return user;
	}

	static Refusal refuse(int code, String message) {
		return new Refusal(error(code, message));
	}

	static JSONObject ok(String message, JSONObject data) {
		JSONObject reply = error(1, message);
		try {
			reply.putOpt("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	static JSONObject error(int code, String message) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("code", code);
			reply.put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	/** Thrown by a method to answer with an error reply. */
	static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final JSONObject reply;

		Refusal(JSONObject reply) {
			super(reply.optString("message"));
			this.reply = reply;
		}
	}
}
