/*
 * Gives static access to the TokenManager singleton from the core package. Each init overload
 * lazily obtains the manager for the context and forwards the app id, a forced flag, an optional
 * net client and a timer flag. The other methods delegate once the manager exists and otherwise do
 * nothing or return an empty string, so init must be called first.
 */
package com.netease.mobsecurity.token;

import android.content.Context;

import com.netease.mobsecurity.core.AbstractNetClient;
import com.netease.mobsecurity.core.TokenManager;

public class watchman {

    private static watchman instance;

    private static TokenManager manager ;

    private watchman(){}

    /**
     * The instance holds no state; it only gates the static calls.
     */
    public static watchman getInstance() {
        if (instance == null) {
            instance = new watchman();
        }
        return instance;
    }
    
    /**
     * 初始化
     */
    public static void init(Context context, String appId, AbstractNetClient client, boolean enableTimer) {
        if (getInstance() != null) {
            if (null == manager)
                manager = TokenManager.getInstance(context);
            if (null != manager)
                manager.init(context, appId, false, client, enableTimer, null);
        }
    }

    /**
     * Uses these defaults: not forced, no custom client, timer enabled.
     */
    public static void init(Context context, String appId) {
        if (getInstance() != null) {
            if (null == manager)
                manager = TokenManager.getInstance(context);
            if (null != manager)
                manager.init(context, appId, false, null, true, null);
        }
    }

    public static void init(Context context, String appId, boolean forced) {
        if (getInstance() != null) {
            if (null == manager)
                manager = TokenManager.getInstance(context);
            if (null != manager)
                manager.init(context, appId, forced, null, true, null);
        }
    }

    // 启动
    public static void start() {
        if (getInstance() != null) {
            if (null != manager)
                manager.syncIfNeeded();
        }
    }
    public static void stop() {
        if (getInstance() != null) {
            if (null != manager)
                manager.release();
        }
    }

    // 获取token
    public static String getToken(String serviceSeed, int timeout) {
        if (getInstance() != null) {
            if (null != manager)
                return manager.getToken(serviceSeed, timeout);
        }
        return "";
    }

    // 获取token
    public static String getToken(String serviceSeed) {
        if (getInstance() != null) {
            if (null != manager)
                return manager.getToken(serviceSeed, 9876);
        }
        return "";
    }

    public static void cleanSDKCache() {
        if (getInstance() != null) {
            if (null != manager)
                manager.resetTokenStore();
        }
    }
}
