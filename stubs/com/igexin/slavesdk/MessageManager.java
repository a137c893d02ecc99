/*
 * Stand-in for the igexin (Getui) push SDK's entry point. The real SDK connects to its push server
 * and hands the app a client id. Here initialize() hands the id to the app's receiver
 * (receiver.GexinSdkMsgReceiver in the app's package, declared without an intent filter) as the
 * broadcast of action 10002. The id is made once per install and kept in the SDK's own preferences.
 */
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MessageManager {

	private static final String PREFS_NAME = "igexin_sdk";
	private static final String KEY_CLIENT_ID = "clientid";
	private static final String RECEIVER = ".receiver.GexinSdkMsgReceiver";

	/**
	 * The "action" of the broadcast that carries the client id.
	 */
	private static final int ACTION_GET_CLIENTID = 10002;

	private static MessageManager instance;

	private MessageManager() {
	}

	public static synchronized MessageManager getInstance() {
		if (instance == null) {
			instance = new MessageManager();
		}
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String clientId = prefs.getString(KEY_CLIENT_ID, null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_CLIENT_ID, clientId).commit();
		}
		Intent intent = new Intent();
		intent.setClassName(context, context.getPackageName() + RECEIVER);
		intent.putExtra("action", ACTION_GET_CLIENTID);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}
}
