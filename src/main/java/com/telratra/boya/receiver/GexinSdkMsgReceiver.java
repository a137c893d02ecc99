/*
 * Routes broadcasts by the integer "action" extra. Code 10001 decodes a JSON payload and opens a
 * screen chosen by its "type" field. Code 10002 stores the client id on the YibanApp singleton
 * and, when it is non-empty, starts this app's service with action "com.boya.service.getui". Codes
 * 10006 and 10004 are only logged.
 */
package com.telratra.boya.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.telratra.boya.YibanApp;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.MyPushActivity;
import com.telratra.boya.mvc.controller.StartActivity;
import com.telratra.boya.mvc.controller.SystemDetailActivity;
import com.telratra.boya.mvc.model.SystemPush;

import org.json.JSONException;
import org.json.JSONObject;

public class GexinSdkMsgReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context mContext, Intent intent) {
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when "action" is absent, so such a broadcast falls to the default
        // branch and does nothing.
        Log.d("GexinSdkDemo", "onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) {
			// 收到推送消息
			case 10001:

				// 获取透传数据
				byte[] payload = bundle.getByteArray("payload");

				// A null payload ends this branch with no screen opened. An empty payload decodes
				// to "" and opens StartActivity in the else branch below.
				if (payload != null) {
					// Decoding uses the platform default charset, which is UTF-8 on Android.
					String json = new String(payload);

					Log.d("GexinSdkDemo", "Got Payload:" + json);
					if (!TextUtils.isEmpty(json)) {
						JSONObject obj;
						try {
							obj = new JSONObject(json);
							String msgType = obj.optString("type");
							String msgTitle = obj.optString("title");
							String msgContent = obj.optString("content");
							// optInt yields 0 when "msg_id" is missing or not numeric. The
							// "system" branch reads 0 as "no single message".
							int sid = obj.optInt("msg_id");

							Log.d("GexinSdkDemo", "msgType===" + msgType + "-----msgTitle=====" + msgTitle + "----msgContent=====" + msgContent);

							// optString returns "" for a missing "type", so such a payload parses
							// but opens no screen.
							if (!TextUtils.isEmpty(msgType)) {
								if (msgType.equals("notice")) {
									Intent mIntent = new Intent(mContext, SystemDetailActivity.class);
									mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// NEW_TASK is required because the activity is started from a
									// receiver's Context rather than an Activity. CLEAR_TOP
									// removes any activities above an existing
									// SystemDetailActivity in the stack.
									mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mIntent.putExtra("msg", msgContent);
									mIntent.putExtra("type", "2");
									
									mContext.startActivity(mIntent);
								} else if (msgType.equals("system")) {
									// For example, {"type":"system","msg_id":42} opens the detail
									// of message 42 through a SystemPush extra. With msg_id
									// missing or 0, the list screen MyPushActivity opens instead.
									if (0 != sid) {
										Intent mIntent = new Intent(mContext, SystemDetailActivity.class);
										
										SystemPush systemPush = new SystemPush();
										systemPush.setSid(sid);
										systemPush.setContent(msgContent);
										mIntent.putExtra("message", systemPush);
										mIntent.putExtra("type", "1");
										mIntent.putExtra("flagMarkAct", true);
										mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										mContext.startActivity(mIntent);
									} else {
										Intent mIntent = new Intent(mContext, MyPushActivity.class);
										
										mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										
										mContext.startActivity(mIntent);
									}

								} else if (msgType.equals("active_remind")) {
									// 活动提醒
									Intent intentRemind = new Intent(mContext,
											EventDetailActivity.class);
									// The "msg_id" value doubles as the event id and is 0 when
									// absent.
									intentRemind.putExtra("eventId", sid);
									Log.d("GexinSdkDemo", "sid=====" + sid);
									// Only NEW_TASK is set here, so unlike the other branches no
									// activities above an existing instance are cleared.
									intentRemind.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(intentRemind);
								} else if (msgType.equals("private")) {
									Intent mIntent = new Intent(mContext, MyPushActivity.class);
									
									mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mIntent.putExtra("transfer",true);
									
									mContext.startActivity(mIntent);
								} else {
									Intent mIntent = new Intent(mContext, StartActivity.class);
									mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(mIntent);
								}
							}
						} catch (JSONException e) {
							// A malformed payload is only logged, and no screen opens.
							e.printStackTrace();
						}

					} else {
						
						Intent mIntent = new Intent(mContext, StartActivity.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(mIntent);
					}
				}
				break;

			case 10002:
				// 获取ClientID(CID)
				String cid = bundle.getString("clientid");
				// The id is stored even when it is null or empty. Only the service start depends
				// on a non-empty value.
				YibanApp.getInstance().setClientId(cid);
				
				Log.d("GexinSdkDemo", cid+"");
				if (!TextUtils.isEmpty(cid)) {
					Intent mIntent = new Intent();
					mIntent.setAction("com.boya.service.getui");
					// setPackage limits the intent to this app's package. Without it, startService
					// rejects the implicit intent on Android 5.0 and later.
					mIntent.setPackage(mContext.getPackageName());
					mContext.startService(mIntent);
				}
				
				break;

			case 10006:
				String appid = bundle.getString("appid");
				String taskid = bundle.getString("taskid");
				String actionid = bundle.getString("actionid");
				String result = bundle.getString("result");
				long timestamp = bundle.getLong("timestamp");

				Log.d("GexinSdkDemo", "appid:" + appid);
				Log.d("GexinSdkDemo", "taskid:" + taskid);
				Log.d("GexinSdkDemo", "actionid:" + actionid);
				Log.d("GexinSdkDemo", "result:" + result);
				Log.d("GexinSdkDemo", "timestamp:" + timestamp);
				break;

			case 10004:
				String cell = bundle.getString("cell");

				Log.d("GexinSdkDemo", "BIND_CELL_STATUS:" + cell);

				break;

			default:
				break;
        }
    }

}
