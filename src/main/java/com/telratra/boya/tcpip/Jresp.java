/*
 * Carries one server reply, holding a numeric response code, a message, a session id and the raw
 * "data" string, plus jsonData parsed from that string. successisOK reads the code and reacts to
 * it with dialogs or by changing app state.
 */
package com.telratra.boya.tcpip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telratra.boya.YibanApp;
import com.telratra.boya.util.GsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Jresp {

	public int response;
	public String message;
	public String data;
	public String sessID;
	public JSONObject jsonData;

	public Jresp(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public Jresp() {
	}

	/**
	 * Parses data into jsonData only when it is non-empty; null, "" or invalid JSON leave jsonData
	 * null without throwing.
	 */
	public Jresp(String  data,int response,String message, String sessID)
	{
		this.data=data;
		try {
			if (data != null && data.length() > 0)
				jsonData = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.response=response;  
		this.message=message;
		this.sessID=sessID; 
	}
	
	@Override
	public String toString() {
		return GsonUtil.create().toJson(this);
	}

	/**
	 * Returns true only for code 100; every other code returns false, after showing an error
	 * dialog, an update dialog or resetting user state depending on the code.
	 */
	public boolean successisOK(Context ctx) {
		boolean ret = false;
		switch (response) {
		case 100:
			ret = true;
			break;
		case 101:
		case 180:
		case 203:
		case 140:
		case 105:
			errAlert(ctx);
			ret = false;
			break;
		case 106:
			ret = false;
			break;
		case 201:// 升级版本
			UpdateClient(ctx);
			break;
		case 202:// 强制升级版本
			MustUpdateClient(ctx);
			break;
		// Code 211 raises three refresh flags on the application and clears the stored shared
		// user.
		case 211:
			YibanApp.getInstance().setFlagRefreshEvent(true);
			YibanApp.getInstance().setFlagRefreshPavi(true);
			YibanApp.getInstance().setFlagQuti(true);
			 YibanApp.getInstance().clearShareUser();
			 break;
		}
		return ret;
	}

	/**
	 * The dialog title is the numeric response code and the message is a fixed "request failed"
	 * text.
	 */
	public void errAlert(Context ctx) {
		 android.app.AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(response+"").setMessage("请求失败").create(); dialog.show();
	}

	private void UpdateClient(Context ctx) {
		AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle("客户端更新").setMessage("云帆有新版本的客户端啦，请更新吧！")
				.setNegativeButton("立即更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton("暂不更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	private void MustUpdateClient(Context ctx) {
		AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle("客户端更新").setMessage("云帆有新版本的客户端啦，请更新吧！")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}
}
