/*
 * Fetches configuration over HTTP and turns successful responses into JSON objects. A static base
 * URL, once set, chooses the config endpoint that getJson extends with a path, while postJson
 * takes a complete URL from its caller. Both ask TokenManager for a network client and fall back
 * to a new DefaultNetClient when none is registered. Both return a JSONObject only when the status
 * is 200 and the body parses; otherwise they return null.
 */
package com.netease.mobsecurity.core;

import android.util.Pair;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置数据请求者类
 */

public class ConfigRequester {

    private static String DEFAULT_URL = "";
    /**
     * Null until setBaseUrl is called; while null, buildConfigUrl uses the decoded default URL
     * instead.
     */
    private static String baseUrl = null;
    private static DebugLog logger = null;


    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    // 构造完整url
    private static String buildConfigUrl() {
        String url;
        if (baseUrl != null) {
            // The trailing '?' lets getJson append query text as its path, e.g. base "B" with path
            // "k=v" gives "B/v2/config/android?k=v".
            url = baseUrl + "/v2/config/android?";
        } else {
            url = xorDecode(DEFAULT_URL, "");
        }
        return url;
    }

    /**
     * XORs each input char with the key char at the same index modulo the key length, so with a
     * 3-char key, index 4 uses key char 1; XOR is its own inverse, so the same routine both
     * encodes and decodes.
     */
    private static String xorDecode(String input, String key) {
        char[] keyChars = key.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < input.length(); ++i) {
            char encryptChar = (char)(input.charAt(i) ^ keyChars[i % keyChars.length]);
            buffer.append(encryptChar);
        }
        return buffer.toString();
    }

    // 发送接口请求
    public static JSONObject postJson(String url, String message, int timeout) {
        JSONObject result = null;
        String encMessage = "";

        // A null or empty message sends nothing and returns null.
        if(message == null || message.equals("")) {
            return result;
        }
        // The message is URL-encoded before it goes to sendPost.
        encMessage = encMessage + URLEncoder.encode(message);
        logger.log("", "****** sendPost url is:" + url);
        Pair<Integer, String> ret;

        try {
            AbstractNetClient netClient = TokenManager.getNetClient();
            if (netClient == null){
                netClient = new DefaultNetClient();
            }
            ret = netClient.sendPost(url, encMessage, timeout);
            // Only status 200 is parsed; any other status or a null pair leaves result null, and a
            // malformed body is printed and also yields null.
            if (ret != null && ret.first == 200) {
                try {
                    result = new JSONObject(ret.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject getJson(String path, int timeout) {
        JSONObject result = null;

        try {
            // The path is appended directly to the config URL, so it must already be in query
            // form.
            String url = ConfigRequester.buildConfigUrl() + path;
            logger.log("", "****** sendGet url is:" + url);
            Pair<Integer, String> ret;
            AbstractNetClient netClient = TokenManager.getNetClient();
            if (netClient == null){
                netClient = new DefaultNetClient();
            }
            ret = netClient.sendGet(url, timeout);
            if (ret != null && ret.first == 200) {
                try {
                    result = new JSONObject(ret.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
