/*
 * Runs as a foreground service that receives location fixes from the Tencent location SDK. On each
 * fix it looks for pavilions within distance 1 of the device whose ids are not yet in the push
 * log, records those ids, fetches their details from the server and posts one notification that
 * opens PushPaviAcitivity. onStartCommand prepares the shared lists and preferences, clears the
 * push log when the month changes, and downloads the pavilion table at most once per 24 hours. The
 * flagProcess flag keeps a new scan from starting until the previous scan finds nothing or its
 * detail response arrives.
 */
package com.telratra.boya.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.telratra.boya.R;
import com.telratra.boya.db.DBHelper;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.controller.PushPaviAcitivity;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.tcpip.Connection_Params;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.Response;
import com.telratra.boya.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaviService extends Service implements TencentLocationListener {

    private static final String TAG = "PaviService";

    private DBHelper dbHelper;
    
    private Calendar cal;
    private List<Pavilion> pavilions;
    /**
     * Ids of pavilions already notified, loaded from the push log table. sendPavilionPush skips
     * these ids.
     */
    private List<Integer> pushLogs;
    /**
     * Ids matched by the current scan. They are written to the push log table in one call.
     */
    private List<Integer> tmpIds;
    /**
     * Index into pavilions of the last pavilion matched by a scan. Its name is used in the
     * notification text.
     */
    private int msgIndex;
    /**
     * Set after new ids are written to the database, so the next scan reloads pushLogs and sees
     * them.
     */
    private boolean flagPushLog = false;

    /**
     * 0.0 for both coordinates means no fix has been taken yet, which is how onLocationChanged
     * recognises the first fix.
     */
    private double longitude = 0.0f;
    private double latitude = 0.0f;

    /**
     * Comma-joined ids of the current matches, sent to the server as "ids".
     */
    private String paviIds = "";

    /**
     * The "push_s" value of the last list download. When it is false, the local pavilion table is
     * left unchanged.
     */
    private boolean flagSend;
    
    // 手动设置更新场馆列表时间间隔为24小时
    private static final long UPDATE_TIME = (24 * 60 * 60 * 1000) ;
    private SharedPreferences SharePushTime;
    private SharedPreferences ShareUpdateTime;
    private long nowTime;
    private long oldTime;

    private TencentLocationManager mLocationManager;// 腾讯定位管理器

    /**
     * True while a scan and its detail request are in progress.
     */
    private boolean flagProcess = false;

    // 收到消息后请求附近场馆详情
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PushPaviQry qry = new PushPaviQry();
            qry.doQuery();
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(this);
        if (null != dbHelper) {
            dbHelper.closeDB();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command repeats this setup, including a fresh location update request. The
        // lists, Calendar and preferences are created only on the first call.
        dbHelper = DBHelper.getInstance(getApplicationContext());
        mLocationManager = TencentLocationManager.getInstance(this);
        // Request level 0 and a 30000 ms interval, with direction allowed.
        mLocationManager.requestLocationUpdates(
                // 位置请求对象，设置定位级别、定位周期等
                TencentLocationRequest.create().setRequestLevel(0)
                        .setInterval(30000).setAllowDirection(true), this);

        if(null == cal) {
			// 获得当前时间
			cal = Calendar.getInstance();
        }
        if(null == pavilions) {
            pavilions = new ArrayList<Pavilion>();
        }
        if(null == pushLogs) {
            pushLogs = new ArrayList<Integer>();
        }
        if(null == tmpIds) {
            tmpIds = new ArrayList<Integer>();
        }
        
        if(null == SharePushTime){
            SharePushTime = getSharedPreferences("guide", 0); 
        }

        int pYear = SharePushTime.getInt("pyear", 0);
        int pMonth = SharePushTime.getInt("pmonth", 0);
        // Calendar.MONTH is zero-based, so +1 gives 1..12 to match the stored month (March gives
        // 3). Clearing happens only when a year and month were stored before; with both at 0
        // the current year and month are stored and nothing is cleared.
        if (pYear != 0 && pMonth != 0) {
            if (cal.get(Calendar.YEAR) != pYear
                    || cal.get(Calendar.MONTH) + 1 != pMonth) {
                // Clearing the log lets pavilions notified in an earlier month trigger a
                // notification again.
                dbHelper.deleteAllPushLogs();

                /**
                 * 设置比较存储的参数，用于判断是否有跨月，若有，清空数据库表，
                 * 目的是为了防止数据库记录永远增加，消耗系统资源，因此跨月清空记录，始终保持最新一个月的数据即可。
                 */
                SharedPreferences.Editor editor = SharePushTime.edit();
                editor.putInt("pyear", cal.get(Calendar.YEAR));
                editor.putInt("pmonth", cal.get(Calendar.MONTH) + 1);
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = SharePushTime.edit();
            editor.putInt("pyear", cal.get(Calendar.YEAR));
            editor.putInt("pmonth", cal.get(Calendar.MONTH) + 1);
            editor.commit();
        }
        
        if(null == ShareUpdateTime)
        {
            ShareUpdateTime = getSharedPreferences("paviUpdateTime", 0); 
        } 
        
        oldTime = ShareUpdateTime.getLong("time", 0);
        nowTime = new Date().getTime(); 
        /**
         * 更新场馆列表前判断是否更新过，如果没有更新过，更新场馆列表
         * 如果更新过，大于一定的时间后，更新场馆列表数据
         */
        if(oldTime != 0)
        {
            // UPDATE_TIME is 86,400,000 ms. Worked example: last update at 10:00 yesterday and now
            // 09:00 gives 23 hours, so the table is not updated. From 10:00 on, it is downloaded
            // again.
            if(nowTime - oldTime < UPDATE_TIME){
                Log.d(TAG,"还未超过24小时，不更新场馆列表数据。");
            }else{
                Log.d(TAG,"update");
                // 获取全部场馆展示列表
                DownloadPaviQry mDownloadPaviQry = new DownloadPaviQry();
                mDownloadPaviQry.doQuery();
            }
        }
        else
        {
            Log.d(TAG,"first");
            // 获取全部场馆展示列表
            DownloadPaviQry mDownloadPaviQry = new DownloadPaviQry();
            mDownloadPaviQry.doQuery();
        }

        // Notification id 1 with an empty Notification keeps the service in the foreground while
        // it tracks location.
        startForeground(1, new Notification());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // A nonzero error code is ignored and leaves the stored coordinates as they were.
        if (error == 0) {
            // 定位成功
            Log.d(TAG, "longitude===" + longitude + "------latitude======" + latitude);

            // The first fix replaces the 0.0 coordinates. Later fixes go to the else branch, which
            // scans only when the position changed, so both branches do the same work.
            if (longitude == 0.0f && latitude == 0.0f) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                Log.d(TAG, "111111111111longitude===" + longitude + "------latitude======" + latitude);
                if(null != pavilions) {
                    Log.d(TAG, "111111111111flagProcess===" + flagProcess);
                    // Skips the scan while an earlier scan or its detail request has not finished.
                    if(!flagProcess) {
                        flagProcess = true;
                        // The in-memory list is filled from the database only while it is empty.
                        // DownloadPaviQry writes only to the database, so a later download reaches
                        // this list only if it is empty again.
                        if (pavilions.size() == 0) {
                            pavilions = dbHelper.queryAllPavis();
                        }
                        if(pushLogs.size() == 0) {
                            pushLogs = dbHelper.queryAllPushLogs();
                        } else {
                            // An existing log is reloaded only when the previous scan added ids to
                            // the table.
                            if(flagPushLog) {
                                pushLogs = dbHelper.queryAllPushLogs();
                                flagPushLog = false;
                            }
                        }
                        sendPavilionPush();
                    }
                }
            } else {
                // An unchanged position triggers no scan, so a device standing still causes no
                // repeated requests.
                if (location.getLongitude() != longitude || location.getLatitude() != latitude) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    Log.d(TAG, "2222222222222longitude===" + longitude + "------latitude======" + latitude);
                    if(null != pavilions) {
                        Log.d(TAG, "2222222222flagProcess===" + flagProcess);
                        if(!flagProcess) {
                            flagProcess = true;
                            if (pavilions.size() == 0) {
                                pavilions = dbHelper.queryAllPavis();
                            }
                            if(pushLogs.size() == 0) {
                                pushLogs = dbHelper.queryAllPushLogs();
                            } else {
                                if(flagPushLog) {
                                    pushLogs = dbHelper.queryAllPushLogs();
                                    flagPushLog = false;
                                }
                            }
                            sendPavilionPush();
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }

    /**
     * Builds paviIds and tmpIds from nearby pavilions not yet in pushLogs, and logs the new ids.
     * If any were found, it posts to mHandler to fetch details; otherwise it clears flagProcess.
     */
    private void sendPavilionPush() {

        paviIds = "";
        tmpIds.clear();
        if (pavilions.size() != 0) {

            for(int i = 0; i < pavilions.size(); ++i) {

                double distance = Util.getDistatce(latitude, pavilions.get(i).getLatitude(), longitude, pavilions.get(i).getLongitude());
                // A value of 1 or less from Util.getDistatce counts as nearby. The arguments are
                // passed as device latitude, pavilion latitude, device longitude, pavilion
                // longitude.
                if (distance <= 1) {
                    // With an empty log, every nearby pavilion qualifies.
                    if (pushLogs.size() != 0) {
                        if (!pushLogs.contains(pavilions.get(i).getPid())) {
                            paviIds += pavilions.get(i).getPid() + ",";
                            tmpIds.add(pavilions.get(i).getPid());
                            msgIndex = i;
                        }
                    } else {
                        paviIds += pavilions.get(i).getPid() + ",";
                        tmpIds.add(pavilions.get(i).getPid());
                        msgIndex = i;
                    }
                }
            }
            
            // The ids are written before the detail request is sent, so they count as notified
            // from now on.
            if(tmpIds.size() != 0) {
                flagPushLog = true;
                dbHelper.addPushLogs(tmpIds);
            }

            Log.d(TAG, "paviIds===" + paviIds);

            if(!TextUtils.isEmpty(paviIds)) {
                // Drops the trailing comma. For example, pids 3 and 7 give "3,7," and then "3,7".
                paviIds = paviIds.substring(0, paviIds.length() - 1);
                mHandler.sendEmptyMessage(0);
            } else {
                // Nothing new was found, so the flag is cleared and the next position change can
                // scan again.
                flagProcess = false;
            }
        } else {
            flagProcess = false;
        }
    }

    /**
     * 推送场馆全部展示列表数据请求
     * 
     */
    class DownloadPaviQry implements Qry {
        /**
         * 发起场馆列表请求
         */
        public void doQuery() {
            // 创建HTTP查询网络请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            HttpQry httpQry = new HttpQry("place_placePushList", params);
            // 创建异步处理对象。异步处理完成后，将回调本对象的showResult方法
            PaviAsyTask mPaviAsyTask = new PaviAsyTask(this);
            // When the task finishes, it calls showSuggestMsg and then showResult or showError on
            // this object.
            mPaviAsyTask.execute(httpQry);
        }

        /**
         * 提示HTTP请求出现错误
         * 
         * @param errCode 错误代码
         * @param msg 错误消息
         */
        public void showError(int errCode, String msg) {
        }

        /**
         * 展示HTTP返回的数据
         * 
         * @param jsonObj json数据
         */
        public void showResult(JSONObject jsonObj) {
            // The update time is saved only when a response was parsed. A failed download keeps
            // the old time, so the next start tries again.
            if (null != jsonObj) {
                // 将更新成功时间保存
                SharedPreferences.Editor editor = ShareUpdateTime.edit();
                editor.putLong("time", new Date().getTime());
                editor.commit();

                JSONArray jsonArray = jsonObj.optJSONArray("list");
                flagSend = jsonObj.optBoolean("push_s");
                // When "push_s" is false, the saved time still advances but the old table stays.
                if (flagSend) {
                    // This local list shadows the field. Only the database is replaced here.
                    List<Pavilion> pavilions = Pavilion.getPavilionListFromJsonObj(jsonArray);
                    dbHelper.deleteAllPavis();
                    dbHelper.addPavilions(pavilions);
                }
            }
        }

        /**
         * 提示服务器返回错误消息
         * 
         * @param resp 服务器返回结果
         */
        public boolean showSuggestMsg(Jresp resp) {
            return false;
        }

    }

    /**
     * 请求异步处理任务
     */
    private class PaviAsyTask extends AsyncTask<HttpQry, Integer, Jresp> {
        public HttpQry httpQry;
        public Qry qryref;

        /**
         * 构造器
         * 
         * @param qry 回调对象
         */
        public PaviAsyTask(Qry qry) {
            qryref = qry;
        }

        @Override
        protected Jresp doInBackground(HttpQry... aQry) {
            Jresp resp = null;
            httpQry = aQry[0];
            // Only non-GET methods send a request. For GET, resp stays null and onPostExecute does
            // nothing.
            if (!httpQry.method.equals("GET")) {
                String postStr = Response.createURL(httpQry.method, httpQry.params);
                // The upload branch reads the file path from the "path" parameter.
                if ("active_uploadPhoto".equals(httpQry.method)) {
                    String path = (String) httpQry.params.get("path");
                    resp = Connection_Params.uploadImage(httpQry.url, postStr, path);
                } else {
                    resp = Connection_Params.post(httpQry.url, postStr);
                }
            }
            return resp;
        }

        /**
         * 处理异步任务执行结果
         * 
         * @param result 结果对象
         */
        @Override
        protected void onPostExecute(Jresp result) {
            super.onPostExecute(result);

            if (null != result) {
                Qry qry = qryref;
                if (null == qry) {
                    Log.d(TAG, "PaviAsyTask qry is null");
                } else {
                    JSONObject jObj;
                    // showSuggestMsg runs for every non-null result before dispatch. In
                    // PushPaviQry this is what clears flagProcess.
                    qry.showSuggestMsg(result);
                    // A response value of 1 means success. Any other value goes to showError with
                    // the server's message.
                    switch (result.response) {
                        case 1:
                            try {
                                if (result.data != null) {
                                    jObj = new JSONObject(result.data);
                                } else {
                                    jObj = null;
                                }

                                qry.showResult(jObj);
                            } catch (JSONException ex) {
                                // Data that cannot be parsed is reported as a null result.
                                qry.showResult(null);
                            }
                            break;
                        default:
                            int errCode = result.response;
                            String mString = result.message;
                            qry.showError(errCode, mString);
                            break;
                    }
                }
            }
        }

    }

    /**
     * 展示场馆详情数据请求
     * 
     */
    final class PushPaviQry implements Qry {
        /**
         * 发起场馆详情请求
         */
        public void doQuery() {
            // paviIds was filled by sendPavilionPush just before this handler message was posted.
            Log.d(TAG, "ids===" + paviIds);
            // 创建HTTP查询网络请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("ids", paviIds);
            HttpQry httpQry = new HttpQry("place_placeArrGet", params);
            // 创建异步处理对象。异步处理完成后，将回调本对象的showResult方法
            PaviAsyTask mPaviAsyTask = new PaviAsyTask(this);
            mPaviAsyTask.execute(httpQry);
        }

        /**
         * 提示HTTP请求出现错误
         * 
         * @param errCode 错误代码
         * @param msg 错误消息
         */
        public void showError(int errCode, String msg) {
        }

        /**
         * 提示服务器返回错误消息
         * 
         * @param resp 服务器返回结果
         */
        public boolean showSuggestMsg(Jresp resp) {
            // Runs for every response, successful or not, which ends the scan so the next location
            // change can start another.
            flagProcess = false;
            return false;
        }

        /**
         * 展示HTTP返回的数据
         * 
         * @param jsonObj json数据
         */
        public void showResult(JSONObject jsonObj) {
            if (null != jsonObj) {
                JSONArray jsonArray = jsonObj.optJSONArray("place");
                List<Pavilion> pavis = Pavilion.getPavilionListFromJsonObj(jsonArray);

                // A missing or empty "place" list posts no notification.
                if(null != pavis) {
                    if(pavis.size() != 0) {
                        // The text names only pavilions.get(msgIndex), the last match in the scan.
                        // The intent below carries every pavilion the server returned.
                        Notification notification = new NotificationCompat.Builder(getBaseContext())
                                .setAutoCancel(true)
                                .setContentTitle("点击查看")
                                .setContentText("您当前已到" + pavilions.get(msgIndex).getPname() + "附近，场馆详细信息请点击查看。")
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setSmallIcon(R.drawable.push)
                                .setTicker("附近场馆").getNotification();

                        Intent pIntent = new Intent(getBaseContext(), PushPaviAcitivity.class);
                        pIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        pIntent.putExtra("pavis", (Serializable) pavis);
                        pIntent.putExtra("longitude", longitude);
                        pIntent.putExtra("latitude", latitude);
                        // The request code and the notify id are both R.string.app_name. A new
                        // notification therefore replaces the previous one, and
                        // FLAG_UPDATE_CURRENT swaps in the new extras.
                        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), R.string.app_name,
                                pIntent, PendingIntent.FLAG_UPDATE_CURRENT);// 保证从通知栏唯一
                        notification.contentIntent = contentIntent;

                        NotificationManager nManager = (NotificationManager) getBaseContext().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        nManager.notify(R.string.app_name, notification);          
                    }
                }
            }
        }
    }
}
