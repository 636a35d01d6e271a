/*
 * Sends both GET and POST through send, which treats a null message as a GET and any other message
 * as a form-encoded UTF-8 POST body. It returns the status code with the response body as text,
 * and returns null when any step throws, including a timeout.
 */
package com.netease.mobsecurity.core;

import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 默认的网络请求实现，超时单位为毫秒
 */
public class DefaultNetClient implements AbstractNetClient {

    @Override
    public Pair<Integer, String> sendPost(String url, String message, int timeout) {
        return send(url, message, timeout);
    }

    @Override
    public Pair<Integer, String> sendGet(String url, int timeout) {
        return send(url, null, timeout);
    }

    private Pair<Integer, String> send(String url, String message, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // One timeout value bounds both connecting and each read.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (message != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(message.getBytes("utf-8"));
                // The body must be fully written and the stream closed before getResponseCode
                // sends the request.
                out.close();
            }
            int status = connection.getResponseCode();
            // getInputStream throws for codes of 400 and above, so the error stream is read for
            // those instead. If there is no body, readStream gives null and the pair carries empty
            // text.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = CommonUtils.readStream(in);
            return new Pair<Integer, String>(status, body == null ? "" : new String(body, "utf-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on an error status
                // and on an exception alike.
                connection.disconnect();
            }
        }
    }
}
