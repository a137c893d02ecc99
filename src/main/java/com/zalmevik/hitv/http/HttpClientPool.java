/*
 * Shares one Apache HttpClient connection manager across the app and hands out clients bound to
 * it. A static initializer builds common parameters and an http/https scheme registry. getCm
 * creates the thread-safe manager from these on first use, and getHttpClient and
 * getMultiHttpClient wrap it with retry and redirect settings. shutdown releases the manager and
 * clears both cached fields, so the next call builds fresh ones.
 */
package com.zalmevik.hitv.http;

import com.zalmevik.hitv.logging.HiLog;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientPool {
    private final static int CONNECT_TIMEOUT = 20000;
    private final static int READ_TIMEOUT = 20000;
    private final static int MAX_REDIRECTS = 5;

    public static final int RETRYTIMES = 3;

    private static HttpParams httpParams = null;

    /**
     * Volatile so a client set inside the lock is seen fully built by threads that read it without
     * locking.
     */
    private static volatile DefaultHttpClient client = null;

    private static volatile ThreadSafeClientConnManager cm = null;

    private static SchemeRegistry schemeRegistry = null;

    static {
        httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // One host may use up to 100 pooled connections, and all clients together may use 200.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(100));
        ConnManagerParams.setMaxTotalConnections(httpParams, 200);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(
                httpParams,
                "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83)AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

        // Expect: 100-continue lets a server refuse a request before its body is sent.
        HttpProtocolParams.setUseExpectContinue(httpParams, true);

        schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    }

    private static ThreadSafeClientConnManager getCm() {
        // Double-checked locking: the field is read once into a local, the lock is taken only when
        // it is null, and it is re-read under the lock so racing threads never build two managers.
        ThreadSafeClientConnManager m = cm;
        if (m == null) {
            synchronized (HttpClientPool.class) {
                m = cm;
                if (m == null) {
                    m = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
                    cm = m;
                }

            }
        }
        return m;
    }

    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient c = client;
        if (c == null) {
            synchronized (HttpClientPool.class) {
                c = client;
                if (c == null) {
                    c = new DefaultHttpClient(getCm(), httpParams);
                    c.setHttpRequestRetryHandler(new HttpRequestRetryHandlerImpl());
                    setClientRedirectParams(c);
                    // Assigned only after the retry handler and redirect settings are in place, so
                    // no other thread sees a half-configured client.
                    client = c;
                }
            }
        }
        // Runs on every call, including when the client is cached, so pooled connections whose
        // keep-alive has lapsed are dropped before use.
        getCm().closeExpiredConnections();
        return c;
    }

    /**
     * Builds a new client on each call, but every one shares the same manager and so the same pool
     * and connection limits.
     */
    public static DefaultHttpClient getMultiHttpClient() {
        ThreadSafeClientConnManager manager = getCm();
        DefaultHttpClient client = new DefaultHttpClient(manager, httpParams);
        client.setHttpRequestRetryHandler(new HttpRequestRetryHandlerImpl());
        setClientRedirectParams(client);
        HiLog.v("total clients in pool : " + manager.getConnectionsInPool());
        manager.closeExpiredConnections();
        return client;
    }

    private static void setClientRedirectParams(DefaultHttpClient client) {
        // Redirects are followed up to 5 hops, and a redirect back to a URL already visited is
        // refused.
        client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
        client.getParams().setIntParameter(ClientPNames.MAX_REDIRECTS, MAX_REDIRECTS);
        client.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
    }

    public static void shutdown() {
        if (cm != null) {
            cm.shutdown();
            cm = null;
            // The cached client is cleared along with the manager because it still points to the
            // manager that was shut down.
            client = null;
            HiLog.v("rlease all connections done !");
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        // Shuts down the shared static manager when an instance is collected; the cached fields
        // are left unchanged.
        if (cm != null) {
            cm.shutdown();
            HiLog.v("rlease all connections done !");
        }
    };
}
