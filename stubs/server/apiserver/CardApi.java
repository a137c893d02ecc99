/* Part of the stand-in for the app's API server, which can't be had here (see ApiServer). */
package apiserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class card: an image captcha per ssid (table "captchas" {ssid, code, time}), SMS
 * codes per phone (table "smsCodes" {phone, code, time}, sent to the outbox), and the card on the
 * user row: classcardSchoolRollId, classcardIdentity, urealname and the class in "other".
 */
public class CardApi {
	private static final long TEN_MINUTES = 10 * 60 * 1000;
	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private final Store store;
	private final Views views;
	private final SecureRandom random = new SecureRandom();

	CardApi(Store store, Views views) {
		this.store = store;
		this.views = views;
	}

	/** A new random captcha, kept under the ssid sent (or a new one), as a base64 PNG. */
	JSONObject user_getCode(Call c) throws Exception {
		JSONArray captchas = store.table("captchas");
		for (int i = captchas.length() - 1; i >= 0; i--) {
			if (System.currentTimeMillis() - captchas.getJSONObject(i).getLong("time") > TEN_MINUTES) {
				captchas.remove(i);
			}
		}
		JSONObject row = c.str("ssid").isEmpty() ? null : store.find("captchas", "ssid", c.str("ssid"));
		if (row == null) {
			row = new JSONObject().put("ssid", store.token());
			captchas.put(row);
		}
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		}
		row.put("code", code.toString()).put("time", System.currentTimeMillis());
		JSONObject data = new JSONObject().put("ssid", row.getString("ssid"));
		return Call.ok("获取成功", data.put("img", "data:image/png;base64," + render(code.toString())));
	}

	/** Checks the captcha (case aside) and keeps it: Mobile_textcode checks it again. */
	JSONObject user_verify(Call c) throws Exception {
		checkCaptcha(c);
		return Call.ok("图形验证码正确", null);
	}

	/** Sends a 6-digit SMS code for the phone, valid for ten minutes. No data object: it would close the page. */
	JSONObject Mobile_textcode(Call c) throws Exception {
		checkCaptcha(c);
		String phone = c.str("phone");
		if (!phone.matches("\\d{11}")) {
			throw Call.refuse(101, "请输入11位手机号码");
		}
		JSONObject row = store.find("smsCodes", "phone", phone);
		if (row == null) {
			row = new JSONObject().put("phone", phone);
			store.table("smsCodes").put(row);
		}
		String code = store.randomDigits(6);
		row.put("code", code).put("time", System.currentTimeMillis());
		store.outbox(phone, "您的学籍卡绑定验证码是 " + code + "，10分钟内有效");
		return Call.ok("验证码已发送，请注意查收短信", null);
	}

	/** Binds the class card to the user once the SMS code for the phone checks out. */
	JSONObject ClassCard_post(Call c) throws Exception {
		JSONObject user = c.requireUser();
		JSONObject sms = store.find("smsCodes", "phone", c.str("phone"));
		if (sms == null || !sms.getString("code").equals(c.str("code"))
				|| System.currentTimeMillis() - sms.getLong("time") > TEN_MINUTES) {
			throw Call.refuse(101, "手机验证码错误或已过期");
		}
		if (c.str("real_name").isEmpty() || c.str("classcardIdentity").isEmpty()) {
			throw Call.refuse(101, "请填写姓名和证件号");
		}
		setCard(c, user);
		user.put("urealname", c.str("real_name"));
		user.put("classcardIdentity", c.str("classcardIdentity"));
		sms.put("time", 0);
		JSONObject card = new JSONObject().put("class_card_id", user.getString("classcardSchoolRollId"));
		card.put("realname", user.getString("urealname")).put("school", user.optString("school"));
		return Call.ok("绑定成功", new JSONObject().put("data", card.put("other", user.getString("other"))));
	}

	JSONObject ClassCard_get(Call c) throws Exception {
		JSONObject user = card(c);
		JSONObject card = new JSONObject().put("QRcode", qrText(user)).put("realname", user.optString("urealname"));
		card.put("class", classOf(user)).put("class_card_id", user.getString("classcardSchoolRollId"));
		return Call.ok("获取成功", new JSONObject().put("data", card.put("identity", user.optString("classcardIdentity"))));
	}

	JSONObject ClassCard_put(Call c) throws Exception {
		JSONObject user = card(c);
		setCard(c, user);
		JSONObject card = new JSONObject().put("class", classOf(user)).put("QRcode", qrText(user));
		return Call.ok("修改成功", new JSONObject().put("data", card.put("class_card_id", user.getString("classcardSchoolRollId"))));
	}

	private void checkCaptcha(Call c) throws Exception {
		JSONObject row = store.find("captchas", "ssid", c.str("ssid"));
		if (row == null || c.str("code").isEmpty() || !row.getString("code").equalsIgnoreCase(c.str("code"))
				|| System.currentTimeMillis() - row.getLong("time") > TEN_MINUTES) {
			throw Call.refuse(101, "图形验证码错误");
		}
	}

	/** The user, who must hold a card. */
	private JSONObject card(Call c) throws Exception {
		JSONObject user = c.requireUser();
		if (user.optString("classcardSchoolRollId").matches("0?")) {
			throw Call.refuse(101, "尚未绑定学籍卡");
		}
		return user;
	}

	/** Card number (digits, not another user's) and class 1-99 sent; the class goes into "other". */
	private void setCard(Call c, JSONObject user) throws Exception {
		String id = c.str("class_card_id");
		int cls = c.num("class", 0);
		if (!id.matches("\\d+") || id.matches("0+")) {
			throw Call.refuse(101, "学籍号输入有误");
		}
		if (cls < 1 || cls > 99) {
			throw Call.refuse(101, "请选择班级");
		}
		JSONObject holder = store.find("users", "classcardSchoolRollId", id);
		if (holder != null && holder.getInt("uid") != user.getInt("uid")) {
			throw Call.refuse(101, "该学籍卡已被其他用户绑定");
		}
		String[] other = user.optString("other").split("#");
		user.put("other", (other.length == 3 ? other[0] + "#" + other[1] : "x") + "#" + cls);
		user.put("classcardSchoolRollId", id);
	}

	private static int classOf(JSONObject user) {
		String other = user.optString("other");
		return Integer.parseInt(other.substring(other.lastIndexOf('#') + 1));
	}

	private static String qrText(JSONObject user) {
		return "学籍卡:" + user.optString("classcardSchoolRollId") + ":" + user.optString("urealname");
	}

	/** The code drawn in tilted letters of varying colour over noise lines. */
	private String render(String code) throws Exception {
		BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xF2F2E6));
		g.fillRect(0, 0, 120, 40);
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(random.nextInt(0xFFFFFF)).brighter());
			g.drawLine(random.nextInt(120), random.nextInt(40), random.nextInt(120), random.nextInt(40));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
		for (int i = 0; i < code.length(); i++) {
			g.setColor(new Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80)));
			double angle = (random.nextDouble() - 0.5) * 0.6;
			g.rotate(angle, 18 + i * 26, 20);
			g.drawString(String.valueOf(code.charAt(i)), 8 + i * 26, 30);
			g.rotate(-angle, 18 + i * 26, 20);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}
}
