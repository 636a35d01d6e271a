/*
 * Static entry point that forwards to one TokenManager held in the static core field. core is
 * created on the first init or GetEncData call and reused after that. The init overloads differ
 * only in the TokenManager.init arguments they supply, defaulting autoSend to false, the net
 * client and config base URL to null and the timer to on. start, stop, getToken and cleanSDKCache
 * do nothing or return an empty string until core is set, so init must come first.
 */
package com.netease.mobsecurity.core;

import android.content.Context;

public class watchman {
	private static watchman instance = null;
	private static TokenManager core = null;
	
	private watchman() {
		
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static watchman getInstance() {
		if (instance == null)
			instance = new watchman();
		return instance;
	}

	public static void init(Context context, String appKey) {
		if (getInstance() == null)
			return;
		// core is created only once. A later init with another context reuses the existing manager
		// but still passes the new context and key to its init.
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, null, true, null);
	}
	
	/**
	 * Lets the caller supply the network client and choose whether the timer runs.
	 */
	public static void init(Context context, String appKey, AbstractNetClient netClient, boolean openTimer) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, netClient, openTimer, null);
	}
	
	/**
	 * Lets the caller turn on autoSend, keeping the other defaults.
	 */
	public static void init(Context context, String appKey, boolean autoSend) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, autoSend, null, true, null);
	}

	/**
	 * Passes a config base URL, keeping the other defaults.
	 */
	public static void init(Context context, String appKey, String configBaseUrl) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, null, true, configBaseUrl);
	}
	
	public static void init(Context context, String appKey, AbstractNetClient netClient, boolean openTimer, String configBaseUrl) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, netClient, openTimer, configBaseUrl);
	}
	
	public static void init(Context context, String appKey, boolean autoSend, String configBaseUrl) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, autoSend, null, true, configBaseUrl);
	}

	/**
	 * Asks the manager to sync if it needs to.
	 */
	public static void start() {
		if (getInstance() == null || core == null)
			return;
		core.syncIfNeeded();
	}
	
	/**
	 * Releases the manager but keeps core, so later calls still reach the same instance.
	 */
	public static void stop() {
		if (getInstance() == null || core == null)
			return;
		core.release();
	}
	
	public static String getToken(String data, int timeoutMs) {
		if (getInstance() == null || core == null)
			return "";
		return core.getToken(data, timeoutMs);
	}
	
	/**
	 * Uses a fixed timeout of 9876 ms.
	 */
	public static String getToken(String data) {
    	if (getInstance() == null || core == null)
    		return "";
		return core.getToken(data, 9876);
	}
	
	/**
	 * Clears the manager's stored token state.
	 */
	public static void cleanSDKCache() {
		if (getInstance() == null || core == null)
			return;
		core.resetTokenStore();
	}

    /**
     * Unlike the other accessors, this creates core from the context when no init has run, without
     * calling TokenManager.init. It returns null when core stays null or the context is null.
     */
    public static String GetEncData(Context context) {
        if (getInstance() != null && core == null) {
			core = TokenManager.getInstance(context);
        }

        if (core == null || context == null) {
            return null;
        } else {
            return core.getEncryptedDeviceData();
        }
    }
	
}
