/*
 * Provides a thin HTTP layer that returns parsed JSON objects or null. Both calls use the client
 * registered on TokenManager, or a new DefaultNetClient when none was set. Only a 200 status with
 * a parseable body yields a JSONObject. Network, parse and other errors are printed and reduced to
 * null. GET paths are appended to a base URL recovered from a stored string by a character-wise
 * XOR.
 */
package com.netease.mobsecurity.token;

import android.util.Pair;

import com.netease.mobsecurity.core.AbstractNetClient;
import com.netease.mobsecurity.core.DefaultNetClient;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 */
public class RequestHelper {

    private static String encodedBaseUrl = "";
    private static String getBaseUrl() {
        return xorCrypt(encodedBaseUrl, "");
    }
    public static int timeoutMs = 2000;
    /**
     * XORs each character with the key character at the same position modulo the key length.
     * Applying it twice with the same key returns the input.
     */
    private static String xorCrypt(String input, String key){
        char[] keyChars = key.toCharArray();
        StringBuffer str = new StringBuffer();
        //循环
        for (int i = 0; i < input.length(); i++) {
            //在循环中不断的做异或运算,然后把运算后的值变为字符串添加到str中
            str.append((char)(input.charAt(i)^keyChars[i%keyChars.length]));
        }
        //返回一个字符串
        return str.toString();
    }
    //post方式获取网络数据
    public static JSONObject postJson(String url, String postData, int timeout) {
        // Null or empty payloads skip the network entirely and return null.
        if (postData == null || postData.equals("")) {
            return null;
        } else {
            JSONObject body = null;
            // The one-argument URLEncoder.encode uses the platform default charset before the
            // result is sent as the POST body.
            postData = "" + URLEncoder.encode(postData);
            try {
                AbstractNetClient netClient = TokenManager.getNetClient();
                if (netClient == null) {
                    netClient = new DefaultNetClient();
                }
                // The timeout comes from the caller; the static timeoutMs field is not read here.
                Pair<Integer, String> result = netClient.sendPost(url, postData, timeout);
                if (null != result && (result.first == 200)) {
                    try {
                        body = new JSONObject(result.second);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return body;
        }
    }

    public static JSONObject getJson(String path, int timeout) {
        JSONObject body = null;
        try {
            // The path is appended as-is, so it must carry its own leading separator if one is
            // needed.
            String urlStr = getBaseUrl() + path;
            AbstractNetClient netClient = TokenManager.getNetClient();
            if (netClient == null) {
                netClient = new DefaultNetClient();
            }
            Pair<Integer, String> result = netClient.sendGet(urlStr, timeout);
            if (null != result && (result.first == 200)) {
                try {
                    body = new JSONObject(result.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
}
