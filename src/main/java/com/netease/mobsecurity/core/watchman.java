package com.netease.mobsecurity.core;

import android.content.Context;

public class watchman {
	private static watchman instance = null;
	private static TokenManager core = null;
	
	private watchman() {
		
	}

	public static watchman getInstance() {
		if (instance == null)
			instance = new watchman();
		return instance;
	}

	public static void init(Context context, String appKey) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, null, true, null);
	}
	
	public static void init(Context context, String appKey, AbstractNetClient netClient, boolean disablePersistentCache) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, netClient, disablePersistentCache, null);
	}
	
	public static void init(Context context, String appKey, boolean disableLogger) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, disableLogger, null, true, null);
	}

	public static void init(Context context, String appKey, String appVersion) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, null, true, appVersion);
	}
	
	public static void init(Context context, String appKey, AbstractNetClient netClient, boolean disablePersistentCache, String appVersion) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, false, netClient, disablePersistentCache, appVersion);
	}
	
	public static void init(Context context, String appKey, boolean disableLogger, String appVersion) {
		if (getInstance() == null)
			return;
		if (core == null)
			core = TokenManager.getInstance(context);
		if (core != null)
			core.init(context, appKey, disableLogger, null, true, appVersion);
	}

	public static void start() {
		if (getInstance() == null || core == null)
			return;
		core.syncIfNeeded();
	}
	
	public static void stop() {
		if (getInstance() == null || core == null)
			return;
		core.release();
	}
	
	public static String getToken(String appKey, int timeoutMs) {
		if (getInstance() == null || core == null)
			return "";
		return core.getToken(appKey, timeoutMs);
	}
	
	public static String getToken(String appKey) {
    	if (getInstance() == null || core == null)
    		return "";
		return core.getToken(appKey, 9876);
	}
	
	public static void cleanSDKCache() {
		if (getInstance() == null || core == null)
			return;
		core.resetTokenStore();
	}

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
