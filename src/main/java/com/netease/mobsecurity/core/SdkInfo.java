/*
 * Holds shared SDK constants, the app id and key set at runtime, and helpers for building JSON and
 * reading the app's signature hash.
 */
package com.netease.mobsecurity.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此静态类包含了一些可能成为常量形式的字段
 */
public class SdkInfo {
    public static final String SDK_VERSION    = "Android_1.0.1";

    public static final String KEY_DATAS      = "aimt_datas";
    public static final String KEY_DATA_TYPE  = "datatype";
    public static final String KEY_TOKEN      = "";
    public static final String KEY_RDATA      = "rdata";
    public static final String KEY_SIGN       = "";

    private static String      appId          = "";
    private static String      appKey         = "";
    private static String      logTag         = "MobSecJava";

    /**
     * Overwrites both static values, so the last call applies to all callers in the process.
     */
    public static void setAppInfo(String id, String key) {
        appId = id;
        appKey = key;
    }

    /**
     * Skips the put when CommonUtils.isEmpty reports the value empty, so absent fields are left
     * out of the object instead of being written blank.
     */
    private static void putIfNotEmpty(final JSONObject obj, final String key,
            final String value) throws JSONException {
        if (!CommonUtils.isEmpty(value)) {
            obj.put(key, value);
        }
    }

    /**
     * Hashes the first signing certificate of the running package; any failure, such as a lookup
     * error or an empty signature array, is printed and returns -1.
     */
    static int getSignatureHash(Context context) {
        try {
            int hashCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), (PackageManager.GET_SIGNATURES))
                    .signatures[0].hashCode();
            Log.i("test", "hashCode : " + hashCode);
            return hashCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
