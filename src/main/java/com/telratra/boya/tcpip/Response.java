/*
 * Builds the signed parameter string for a server action. The caller's map becomes a "data"
 * object, and fixed metadata is added beside it: action, device identity, client type, version,
 * device model and OS, and the stored login code. The JSON is URL-encoded and returned as
 * "json=...&sig=...", where sig is the MD5 hex of the JSON before encoding.
 */
package com.telratra.boya.tcpip;

import android.os.Build;
import android.util.Log;

import com.telratra.boya.YibanApp;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.md5.MD5;
import com.telratra.boya.util.Static;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	public static String createURL(String methond, Map<String, Object> params) {
		try {
			if (params != null) {
				JSONObject data = new JSONObject();
				for (String string : params.keySet()) {
					data.put(string, params.get(string));
				}

				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("doaction", methond);
				temp.put("identify", YibanApp.getInstance().UUID);
				temp.put("type", Static.CLIENT_TYPE);
				temp.put("version", "v" + YibanApp.getInstance().VERSON_CODE);
				temp.put("device", Build.MODEL + "," + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE);
				// Uses the stored "logincode" preference and falls back to the current User's
				// logincode when it is absent.
				temp.put("logincode", YibanApp.getInstance().getShareUser().getString("logincode", User.getCurrentUser().logincode));

				Log.d("Response", "methond:" + methond);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("data", data);
				for (String string : temp.keySet()) {
					jsonObject.put(string, temp.get(string));
				}
				String url_json = jsonObject.toString();
				url_json = URLEncoder.encode(url_json, "utf-8");
				MD5 md5 = new MD5();
				try {
					// The signature is taken over the same JSON text before URL encoding, so the
					// server must decode "json" before checking it.
					md5.Update(jsonObject.toString(), "utf-8");
				} catch (Exception e) {
				}
				return "json=" + url_json + "&sig=" + md5.asHex();
			} else {
				// A null params map yields null, and so does any JSON or encoding exception below.
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
