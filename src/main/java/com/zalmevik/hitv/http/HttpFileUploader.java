/*
 * Sends one file to a URL as a multipart/form-data POST under the field name img and returns the
 * server's reply body as a string. uploadFile writes the part header, streams the file in 1 KB
 * chunks, and writes the closing boundary. It reads the reply only on status 200. Every exception
 * is logged and swallowed, and the connection and streams are released in finally, so callers get
 * null for a null file, a non-200 status or any failure.
 */
package com.zalmevik.hitv.http;

import com.zalmevik.hitv.logging.HiLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

/**
 * 上传图片
 *
 */
public class HttpFileUploader
{

    public static String uploadFile(File appFile, String urlServer)
    {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream input = null;
        // A new random boundary is made on each call, and it must not occur inside the file bytes,
        // or the server would split the body at that point.
        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data"; // 内容类型
        String result = null;
        try
        {
            URL url = new URL(urlServer);
            HiLog.d("HttpFileUploader", "begin to connect  ");
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setReadTimeout(10 * 1000); // 读取超时
            conn.setConnectTimeout(10 * 1000); // 连接超时
            conn.setDoInput(true); // 允许输入流
            conn.setDoOutput(true); // 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST"); // 请求方式
            conn.setRequestProperty("Charset", "utf-8"); // 设置编码
            conn.setRequestProperty("connection", "keep-alive");
            // The boundary declared in this header must match the one written around the part
            // below, or the server cannot parse the body.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
            int res = 0;
            // With a null file nothing is sent and result stays null.
            if (appFile != null)
            {
                //把文件已流文件的方式 推入到url中
                dos = new DataOutputStream(conn.getOutputStream());
                StringBuffer sb1 = new StringBuffer();
                sb1.append(PREFIX);
                sb1.append(BOUNDARY);
                sb1.append(LINE_END);
                // Header text, file name included, is turned to bytes by getBytes() with the
                // platform default charset.
                sb1.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + appFile.getName() + "\"" + LINE_END);
                sb1.append("Content-Type: application/octet-stream; charset=" + "utf-8" + LINE_END);
                sb1.append(LINE_END);
                dos.write(sb1.toString().getBytes());
                //获取指定位置的上传文件,并复制为流文件
                InputStream is = new FileInputStream(appFile);
                try
                {
                byte[] bytes = new byte[1024];
                int len = 0;
                //分块写入文件内容
                while ((len = is.read(bytes)) != -1)
                {
                    dos.write(bytes, 0, len);
                    HiLog.d("HttpFileUploader", "upload   " + len);
                }
                }
                finally
                {
                    is.close();//close file inputstream
                }
                
                // A CRLF must end the file data before the closing delimiter line.
                dos.write(LINE_END.getBytes());
                
                // For boundary X the body ends with --X-- and a CRLF, which tells the server that
                // no further part follows.
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                dos.flush();
                // 获得响应状态
                res = conn.getResponseCode();
                HiLog.d("HttpFileUploader", "response code:" + res);
                // Only exactly 200 counts as success, so another 2xx code such as 201 leaves
                // result null.
                if (res == 200)
                {
                    HiLog.d("HttpFileUploader", "request success");
                    input = conn.getInputStream();
                    StringBuffer sb2 = new StringBuffer();
                    int ss;
                    InputStreamReader reader = new InputStreamReader(input, "UTF-8");
                    while ((ss = reader.read()) != -1)
                    {
                        // The response is decoded as utf-8, one char at a time.
                        sb2.append((char) ss);
                    }
                    // result is set only after the whole body has been read, so a read error
                    // partway through still returns null.
                    result = sb2.toString();
                    HiLog.d("HttpFileUploader", "result : " + result);
                }
                else
                {
                    HiLog.d("HttpFileUploader", "request error");
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            HiLog.d("HttpFileUploader", "URL: " + e.toString());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            HiLog.d("HttpFileUploader", "File: " + e.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            HiLog.d("HttpFileUploader", "IO: " + e.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            HiLog.d("HttpFileUploader", "Exception: " + e.toString());
        }
        finally
        {
            // Cleanup runs on every path, and each stream close is caught on its own, so a failed
            // close is printed without stopping the others.
            if (conn != null)
            {
                conn.disconnect();
                HiLog.d("HttpFileUploader", "conn.disconnect() end");
            }
            if (dos != null)
            {
                
                try
                {
                    dos.close();
                    HiLog.d("HttpFileUploader", "dos.close() end");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (input != null)
            {
                try
                {
                    input.close();
                    HiLog.d("HttpFileUploader", "input.close() end");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
