/*
 * Abstracts HTTP POST and GET calls, each returning a status code paired with the response body.
 */
package com.netease.mobsecurity.core;

import android.util.Pair;

/**
 * 发送内部请求的通用接口
 */
public interface AbstractNetClient {

    Pair<Integer, String> sendPost(String url, String message, int timeout);

    Pair<Integer, String> sendGet(String url, int timeout);

}
