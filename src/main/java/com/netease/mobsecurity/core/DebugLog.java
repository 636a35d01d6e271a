/*
 * Gate for Log.d that stays off until init sees a non-null context whose application carries
 * FLAG_DEBUGGABLE. A later init call can switch it back off. log is only another name for print.
 */
package com.netease.mobsecurity.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * 调试日志，仅在宿主应用可调试时输出
 */
public class DebugLog {
    private static boolean enabled = false;

    public static void init(Context context) {
        enabled = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void print(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        print(tag, msg);
    }
}
