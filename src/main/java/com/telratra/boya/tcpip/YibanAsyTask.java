/*
 * Runs one HttpQry off the main thread and hands the Jresp to a Qry callback on the main thread.
 * doInBackground builds the signed parameters with Response.createURL and calls Connection_Params,
 * choosing a multipart upload for "active_uploadPhoto" and a POST otherwise. onPostExecute drops
 * the result if it is null or the activity is gone or finishing. Otherwise it reports the message,
 * then either a parsed result or an error.
 */
package com.telratra.boya.tcpip;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.telratra.boya.interfaces.Qry;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class YibanAsyTask extends AsyncTask<HttpQry, Integer, Jresp> {

	/**
	 * A soft reference lets the activity be reclaimed while the request runs; onPostExecute checks
	 * it before touching the UI.
	 */
	public SoftReference<Activity> actref;
	public Qry qryref;
	public HttpQry httpQry;

	public YibanAsyTask(Activity act, Qry qry) {
		actref = new SoftReference<Activity>(act);
		this.qryref = qry;
	}

	@Override
	protected Jresp doInBackground(HttpQry... params) {
		this.httpQry = params[0];
		String url =null;
		Jresp jresp =null;
		
		//上传图片特殊处理 变成表单形式上传化图片
		if (!httpQry.method.equals("GET")) {
			 url = Response.createURL(httpQry.method, httpQry.params);
		 
			 if("active_uploadPhoto".equals(httpQry.method)){
				 // The "path" entry gives the local file to upload; it also stays in the signed
				 // parameters.
				 String fileName=(String) httpQry.params.get("path");
				 jresp = Connection_Params.uploadImage(httpQry.url, url, fileName);
			 }else{
				 jresp = Connection_Params.post(httpQry.url, url);
			 }
		}
		return jresp;
	}

	@Override
	protected void onPostExecute(Jresp result) {
		super.onPostExecute(result);
		if ( result == null) {
			return;
		}
		Activity act = actref.get();
		if (act == null || act.isFinishing()) {
			return;
		}
		if (qryref == null) {
			Log.e("YibanAsyTask", "qry is null");
			return;
		}

		// showSuggestMsg runs for every delivered result, before the code decides between
		// showResult and showError.
		qryref.showSuggestMsg(result);
		switch (result.response) { 
		// Only response 1 counts as a result here; a missing or unparsable data string is passed
		// on as null, and every other code goes to showError.
		case 1: 
			try {
                if (result.data==null) {
                    qryref.showResult(null);
                } else {
                	qryref.showResult(new JSONObject(result.data.toString()));
                }
            } catch (JSONException e) {
                qryref.showResult(null);
            }
			break;
        default:
            qryref.showError(result.response, result.message);
            break;
        }
		
	}


}
