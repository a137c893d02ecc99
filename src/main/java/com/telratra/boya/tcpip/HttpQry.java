/*
 * Holds one server request: an action name, its parameters, and the server address read from
 * Static.SERVER_URL when constructed.
 */
package com.telratra.boya.tcpip;

import com.telratra.boya.util.Static;

import java.util.Map;

/*
 * 请求服务器中的数据
 */
public class HttpQry {

	public HttpQry(String method, Map<String, Object> params) {
		this.method = method;
		this.url = Static.SERVER_URL;
		this.params = params;
	}

	public String method;
	public String url;
	public Map<String, Object> params;
}
