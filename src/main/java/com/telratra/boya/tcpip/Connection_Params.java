/*
 * Sends requests to the app server over HttpURLConnection and turns each reply into a Jresp. The
 * public post, get and uploadImage methods wrap the private excute* methods, and each wrapper
 * turns an escaping exception into a Jresp with code 98. The private methods set 20-second
 * timeouts, send the request and map any HTTP status of 400 or more to code 98. They then strip a
 * leading byte-order mark and read the JSON body, turning failures inside their own catch into
 * code 500. encodeParam builds the form strings used by post2 and the map form of get.
 */
package com.telratra.boya.tcpip;

import android.util.Log;

import com.telratra.boya.YibanApp;
import com.telratra.boya.util.GsonUtil;
import com.telratra.boya.util.IOUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection_Params {

	/**
	 * Both values are in milliseconds, so connecting and each read may each wait up to 20 seconds
	 * before timing out.
	 */
	private static void setTimeout(HttpURLConnection conn) {
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
	}
	
	/**
	 * Joins entries in the map's iteration order as key=value pairs separated by "&", URL-encoding
	 * only the values as UTF-8; for example {a:"x y", b:null} gives "a=x+y&b=". A null map gives
	 * "".
	 */
	public static String encodeParam(Map<String, Object> params) {
		if (params != null) {
			StringBuilder sb = new StringBuilder();
			for (String key : params.keySet()) {
				Object val = params.get(key);
				if (sb.length() != 0)
					sb.append("&");
				String s;
				try {
					// A null value still emits the key with an empty value, so the key is kept in
					// the query.
					if (val == null) {
						s = "";
					} else {
						s = URLEncoder.encode(val.toString(), "utf-8");
					}
					sb.append(key + "=" + s);
				} catch (UnsupportedEncodingException e) {
					
				}
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Form-encodes the map with encodeParam and passes the result to post as paramsStr.
	 */
	public static Jresp post2(String targetURL, Map<String, Object> params) {
		return post(targetURL, encodeParam(params));
	}

	/**
	 * paramsStr is appended to the URL, and the file at fileName is sent as the multipart body.
	 */
	public static Jresp uploadImage(String targetURL, String paramsStr, String fileName) {
		Jresp jresp;
		try {
			jresp = excuteUploadImage(targetURL, paramsStr, fileName);
		} catch (IOException ioE) {
			jresp = new Jresp(98,"未知异常(" + ioE.getMessage() + ")。");	
		} catch (Exception e) {
			jresp = new Jresp(98,"未知异常(" + e.getMessage() + ")。");	
		}
		return jresp;
	}
	
	/**
	 * Any IOException or other Exception that leaves excutePost becomes code 98 with the exception
	 * message, so callers get a Jresp instead of a throw.
	 */
	public static Jresp post(String targetURL, String paramsStr) {
		Jresp jresp;
		try {
			jresp = excutePost(targetURL, paramsStr);
		} catch (IOException ioE) {
			jresp = new Jresp(98,"未知异常(" + ioE.getMessage() + ")。");	
		} catch (Exception e) {
			jresp = new Jresp(98,"未知异常(" + e.getMessage() + ")。");	
		}
		return jresp;
	}

	public static Jresp get(String targetURL, Map<String, Object> params) {
		return get(targetURL, encodeParam(params));
	}
	
	/**
	 * excuteGet has no catch of its own, so its network and parse exceptions arrive here and
	 * become code 98.
	 */
	public static Jresp get(String targetURL, String paramsStr) {
		Jresp jresp;
		try {
			jresp = excuteGet(targetURL, paramsStr);
		} catch (IOException ioE) {
			jresp = new Jresp(98,"未知异常(" + ioE.getMessage() + ")。");	
		} catch (Exception e) {
			jresp = new Jresp(98,"未知异常(" + e.getMessage() + ")。");	
		}
		return jresp;
	}

	/*
	 * HttpUrlConnection
	 */
	private static Jresp excutePost(String targetURL, String urlParameters) throws IOException {
		HttpURLConnection conn = null;
		try {
			Log.d("Connection_Params", targetURL);
			// create connection
			URL url = new URL(targetURL+urlParameters);
			conn = (HttpURLConnection) url.openConnection();
			setTimeout(conn);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			// Every POST carries the app version and the "ANDROID" platform header alongside the
			// form content type.
			conn.setRequestProperty("version",YibanApp.getInstance().VERSON_CODE);
			conn.setRequestProperty("platform","ANDROID");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			
			// The request is sent and the status read here; with code 400 or more, the body is not
			// read.
			int code = conn.getResponseCode();
			Log.d(Connection_Params.class.getName(), "response,code=" + code);
			if (code >= 400) {
				return new Jresp(98,"服务端错误(status=" + code + ")");
			}
			InputStream is = conn.getInputStream();
			String text = IOUtil.read(is);
			// A leading U+FEFF byte-order mark would make the JSONObject parse fail, so it is
			// dropped first.
			if (text != null && text.startsWith("\uFEFF")) {  
				text = text.substring(1);
			}
			is.close();
			
			JSONObject jsonObject=null;
			try {
				// If parsing fails, jsonObject stays null, the next access throws a
				// NullPointerException, and the outer catch returns code 500.
				jsonObject=new JSONObject(text);
			} catch (JSONException jsonEx) {
				Log.d(Connection_Params.class.getName(), "jsonEx====" + jsonEx);
			} 

			// data stays "" when "data" is missing or is not a JSON object, and Jresp then leaves
			// jsonData null.
			String  data ="";
			try {
				if (jsonObject.optJSONObject("data") != null) {
					data=jsonObject.optJSONObject("data").toString();
				}
			}catch (Exception e) {
				Log.d(Connection_Params.class.getName(), "data====" + e);
			}

			String  sessID = jsonObject.optString("sessID").toString();
			// optInt and optString fall back to 0 and "" when the keys are missing, so a reply
			// without "code" becomes response 0.
			int  response = jsonObject.optInt("code");
			String message = jsonObject.optString("message").toString();
			Jresp jresp=new Jresp(data, response, message, sessID); 
			return jresp; 

		} catch (Exception ex) {
			Log.d(Connection_Params.class.getName(), "异常后"+ex.getLocalizedMessage() );
			Log.d(Connection_Params.class.getName(), "异常后"+ex.getMessage());
			Log.d(Connection_Params.class.getName(), "异常后"+ex.getSuppressed());
			Log.d(Connection_Params.class.getName(), "异常后"+ex.getCause());
			Log.d(Connection_Params.class.getName(), "异常后"+ex.getStackTrace());
			Log.d(Connection_Params.class.getName(), "异常后"+ex.getClass());
			
			// Every exception inside the try, whether a timeout, an I/O failure or a missing
			// parse, is reported as code 500 with the network message.
			return new Jresp(500,"请求超时，请检查您的网络状态");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * params is used only in the URL; the request body is a single multipart part holding the
	 * file.
	 */
	private static Jresp excuteUploadImage(String targetURL, String params, String fileName) throws IOException {
		HttpURLConnection con = null;
		try {
			String twoHyphens = "--";
			String boundary = "*****";
			String end = "\r\n";
			File mFile = new File(fileName);
			Log.d("http", targetURL);
			URL url = new URL(targetURL+params);

			// 创建一个Http请求对象
			con = (HttpURLConnection) url.openConnection();
			setTimeout(con);
			con.setDoInput(true);// 使用 URL 连接进行输入
			con.setDoOutput(true);// 使用 URL 连接进行输出
			con.setUseCaches(false);// 忽略缓存
			con.setRequestMethod("POST");// 设置URL请求方法
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			// 设置边界
			
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			// Send request
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			// The body is "--*****", a Content-Disposition line naming the part "photo" with the
			// file's base name, a blank line, the raw file bytes, then the closing "--*****--"; it
			// must match the boundary in the Content-Type header.
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; "
							+ "name=\"photo\";filename=\"" + mFile.getName()
							+ "\"" + end);
			ds.writeBytes(end);

			FileInputStream fStream = new FileInputStream(fileName);
			try {
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				// 从文件读取数据至缓冲区
				while ((length = fStream.read(buffer)) != -1) {
					// 将资料写入DataOutputStream中
					ds.write(buffer, 0, length);
				}
				ds.writeBytes(end);
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			} finally {
				fStream.close();
			}
			ds.flush();

			int code = con.getResponseCode();
			Log.d(Connection_Params.class.getName(), "response,code=" + code);
			if (code >= 400) {
				return new Jresp(98,"服务端错误(status=" + code + ")");
			}
			InputStream is = con.getInputStream();
			String text = IOUtil.read(is);
			if (text != null && text.startsWith("\uFEFF")) {  
				text = text.substring(1);
			}
			is.close();
			Log.d(Connection_Params.class.getName(), "response,text=" + text);
			
			JSONObject jsonObject=null;
			try {
				jsonObject=new JSONObject(text);
			} catch (JSONException jsonEx) {
				Log.d(Connection_Params.class.getName(), "jsonEx====" + jsonEx);
			}
			
			String  data = null;
			try {
				if (jsonObject.optJSONObject("data") != null) {
					data=jsonObject.optJSONObject("data").toString();
				}
			}catch (Exception e) {
				Log.d(Connection_Params.class.getName(), "data====" + e);
			}
			
			String  sessID = jsonObject.optString("sessID").toString();
			// Unlike the POST path, getInt and getString throw when "code" or "message" is
			// missing, and that ends in the code 500 reply.
			int  response = jsonObject.getInt("code");
			String message = jsonObject.getString("message").toString();
			Jresp jresp=new Jresp(data, response, message, sessID); 
			return jresp; 
		} catch (Exception e) {
			Log.d("Connection_Params", e.toString());
			return  new Jresp(500,"请求超时，请检查您的网络状态");
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
	


	private static Jresp excuteGet(String targetURL, String urlParameters) throws IOException {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			Log.d("http", targetURL + urlParameters);
			String url = targetURL.indexOf('?') < 0 ? targetURL + "?"

					: targetURL + "&";
			URL allURL = new URL(url + urlParameters);
			Log.d("UrlconnUtil--allURL", allURL.toString());
			conn = (HttpURLConnection) allURL.openConnection();
			setTimeout(conn);
			conn.setUseCaches(false);
			conn.setRequestProperty("version", YibanApp.getInstance().VERSON_CODE);
			conn.setRequestProperty("platform", "ANDROID");
			int code = conn.getResponseCode();
			Log.d(Connection_Params.class.getName(), "response,code=" + code);
			if (code >= 400) {
				return new Jresp(98, "服务端错误(status=" + code + ")");
			}
			is = conn.getInputStream();
			String text = IOUtil.read(is);
			Log.d(Connection_Params.class.getName(), "response,text=" + text);
			// The body is mapped straight onto Jresp with GsonUtil rather than read field by field
			// as in the POST path; no byte-order mark is stripped here.
			return GsonUtil.create().fromJson(text, Jresp.class);
		} finally {
			if (is != null) {
				is.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
