/*
 * Decides whether the Apache HttpClient should send a request again after an IOException. A
 * message matched against HttpClientHandler.ignoreErrors, or an attempt beyond the third, is
 * refused, and the remaining cases are judged by exception type.
 */
package com.zalmevik.hitv.http;

import com.zalmevik.hitv.util.CommonTools;

import java.io.IOException;
import java.net.SocketException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

/**
 * httpRequest重试处理器
 *
 */
public class HttpRequestRetryHandlerImpl implements HttpRequestRetryHandler
{

    @Override
    public boolean retryRequest(IOException exception, int executionCount,
            HttpContext context)
    {
        System.out.println("error handled : " + exception.getMessage());
        // The message is checked first, so an ignored message stops retries even for exception
        // types that are retried below.
        if (CommonTools.isExist(exception.getMessage(),
                HttpClientHandler.ignoreErrors, true))// 属于忽略列表的异常信息不重试
        {
            return false;
        }
        else
        {
            // With counts 1 to 3 the type checks below decide, and a count of 4 or more stops
            // retrying.
            if (executionCount <= 3)// 如果不超过最大重试次数3的话，执行重试
            {

            }
            else
            {
                return false;
            }
        }

        if (exception instanceof NoHttpResponseException) // 如果服务器丢掉了连接，那么就重试
        {
            return true;
        }
        if (exception instanceof SSLHandshakeException) // 不要重试SSL握手异常
        {
            return false;
        }

        if (exception instanceof ConnectTimeoutException) // 连接超时
        {
            return true;
        }
        // Any IOException not matched above is retried here, SocketException included.
        if (exception instanceof IOException)
        {
            return true;
        }
        if (exception instanceof SocketException)
        {
            return true;
        }

        HttpRequest request = (HttpRequest) context
                .getAttribute("http.request");
        if (!(request instanceof HttpEntityEnclosingRequest)) // 如果请求被认为是幂等的，那么就重试
        {
            return true;
        }

        return true;
    }

}
