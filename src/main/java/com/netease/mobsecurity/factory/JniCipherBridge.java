/*
 * Thin wrapper that binds each cipher operation to one JNIFactory native entry point. Every call
 * passes the Context given at construction as its first argument. It holds the JNIFactory
 * singleton fetched once in the constructor and adds no logic of its own, so return values and
 * failures are those of the native calls.
 */
package com.netease.mobsecurity.factory;

import android.content.Context;

// JNIFactory entry points keep their names because the native library binds them by name.
public class JniCipherBridge {
    private JNIFactory jni;
    private Context context;

    public JniCipherBridge(Context context) {
        jni = JNIFactory.getInstance();
        this.context = context;
    }

    public final String getStringByMode(int mode, int seq) {
        return this.jni.w410e0e9eb51cc6b0(this.context, mode, seq);
    }

    public final String getToken() {
        // Shares the native entry point with getStringByMode, fixed at mode 3 and sequence 0, so
        // getToken() equals getStringByMode(3, 0).
        return this.jni.w410e0e9eb51cc6b0(this.context, 3, 0);
    }


    public final String encryptLocation(double lat, double lon, String timestamp) {

        return this.jni.w6e685a9adf5af10b(this.context, lat, lon, timestamp);
    }


    public final String getSignature() {
        return this.jni.w7aa090cda25562b5(this.context);
    }

    public final String getKeyValue(String key) {
        return this.jni.w3270a03dafee4a0a(this.context, key);
    }

    public final String getKeyAlias(String key) {
        return this.jni.w1228bcedf6204eeb(this.context, key);
    }

    public final int storeBytes(String key, byte[] val) {
        return this.jni.w101e1ab92f282335(this.context, key, val);
    }

    public final byte[] loadBytes(String key) {
        return this.jni.w5dbd0f6bd72afff7(this.context, key);
    }

    public final int removeEntry(String key) {
        return this.jni.w97c82a1471981172(this.context, key);
    }

    public final String encryptString(String src) {
        return this.jni.w183a9e5310205b79(this.context, src);
    }

    public final String decryptString(String src) {
        return this.jni.w92bbe0960670a111(this.context, src);
    }

}
