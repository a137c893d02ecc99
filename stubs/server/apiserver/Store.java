/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's data: one JSON document seeded from seed.json and kept in db.json under its folder,
 * so that accounts, tokens and sign-ups survive a restart. Mail and SMS go to outbox.txt there.
 */
public class Store {
	final File dir;
	public final String base;
	final JSONObject db;
	private final SecureRandom random = new SecureRandom();

	Store(File dir, String base) throws IOException, JSONException {
		this.dir = dir;
		this.base = base;
		dir.mkdirs();
		File saved = new File(dir, "db.json");
		if (saved.exists()) {
			db = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		} else {
			try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
				db = new JSONObject(new String(ApiServer.readAll(in), StandardCharsets.UTF_8));
			}
			db.put("seedDay", Views.today());
			for (JSONObject user : rows("users")) {
				if (user.has("password")) {
					setPassword(user, (String) user.remove("password"));
				}
			}
			save();
		}
	}

	/** The rows of a table, as a list view. */
	List<JSONObject> rows(String name) throws JSONException {
		JSONArray table = table(name);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < table.length(); i++) {
			rows.add(table.getJSONObject(i));
		}
		return rows;
	}

	/** Adds the tables of a seed file beside this class that the data does not hold yet. */
	void seed(String resource) throws IOException, JSONException {
		try (InputStream in = Store.class.getResourceAsStream(resource)) {
			JSONObject more = new JSONObject(new String(ApiServer.readAll(in), StandardCharsets.UTF_8));
			for (java.util.Iterator<String> keys = more.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!db.has(key)) {
					db.put(key, more.get(key));
				}
			}
		}
	}

	JSONArray table(String name) throws JSONException {
		if (!db.has(name)) {
			db.put(name, new JSONArray());
		}
		return db.getJSONArray(name);
	}

	public JSONObject find(String table, String key, Object value) throws JSONException {
		for (JSONObject row : rows(table)) {
			if (String.valueOf(row.opt(key)).equalsIgnoreCase(String.valueOf(value))) {
				return row;
			}
		}
		return null;
	}

	/** The next id of a table: one more than the largest "id" key of its rows. */
	int nextId(String table, String key) throws JSONException {
		int max = 0;
		for (JSONObject row : rows(table)) {
			max = Math.max(max, row.optInt(key));
		}
		return max + 1;
	}

	void save() throws IOException, JSONException {
		Files.write(new File(dir, "db.json").toPath(), db.toString(1).getBytes(StandardCharsets.UTF_8));
	}

	/** Mail and SMS that the server "sends": one line each in outbox.txt. */
	void outbox(String to, String text) throws IOException {
		Files.write(new File(dir, "outbox.txt").toPath(), (to + "\t" + text + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	String token() {
		return new java.math.BigInteger(96, random).toString(36);
	}

	String randomDigits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(random.nextInt(10));
		}
		return s.toString();
	}

	void setPassword(JSONObject user, String password) throws JSONException {
		String salt = token();
		user.put("salt", salt);
		user.put("pwdHash", hash(salt + password));
	}

	boolean checkPassword(JSONObject user, String password) {
		return hash(user.optString("salt") + password).equals(user.optString("pwdHash"));
	}

	private static String hash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new session token for the user, kept in the sessions table. */
	String newSession(JSONObject user) throws JSONException {
		String token = token();
		if (!db.has("sessions")) {
			db.put("sessions", new JSONObject());
		}
		db.getJSONObject("sessions").put(token, user.getInt("uid"));
		return token;
	}

	JSONObject userOfToken(String token) throws JSONException {
		JSONObject sessions = db.optJSONObject("sessions");
		if (token.isEmpty() || sessions == null || !sessions.has(token)) {
			return null;
		}
		return find("users", "uid", sessions.getInt(token));
	}

	/** The absolute URL of a file this server serves. */
	String url(String path) {
		return base + "/files/" + path;
	}

	/** An uploaded file, or for img/NAME.png a placeholder image whose colour comes from NAME. */
	byte[] file(String path) throws IOException {
		File f = new File(new File(dir, "files"), path);
		if (!path.contains("..") && f.isFile()) {
			return Files.readAllBytes(f.toPath());
		}
		if (path.startsWith("img/") && path.endsWith(".png")) {
			return png(64, 48, 0x404040 | (path.hashCode() & 0xbfbfbf));
		}
		return null;
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
