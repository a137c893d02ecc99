/*
 * Contract for a request object: start it, then receive a suggestion message, a JSON result or an
 * error.
 */
package com.telratra.boya.interfaces;

import com.telratra.boya.tcpip.Jresp;

import org.json.JSONObject;

public interface Qry {

    void doQuery();

    boolean showSuggestMsg(Jresp result);

    void showResult(JSONObject jsonObj);

    void showError(int errCode, String msg);
}
