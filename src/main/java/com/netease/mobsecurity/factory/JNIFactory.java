/*
 * Holds one eagerly created instance whose native methods are reached through thin wrappers such
 * as JniDecryptionBridge and TokenGenerator. Each wrapper passes its own context on every call.
 * The native library must be loaded, as DefaultCipherProvider does, before any of these methods is
 * called; otherwise the JVM throws UnsatisfiedLinkError.
 */
package com.netease.mobsecurity.factory;

import android.content.Context;

import com.netease.mobsecurity.SecException;

// Entry points of the native library "mobsec", bound by name.
public class JNIFactory {
    private static final JNIFactory instance = new JNIFactory();

    /**
     * The private constructor makes getInstance the only way to reach the instance.
     */
    private JNIFactory() {
    }

    public static JNIFactory getInstance() {
        return instance;
    }

    public native String w410e0e9eb51cc6b0(Context context, int mode, int seq);

    public native String w6e685a9adf5af10b(Context context, double lat, double lon, String timestamp);

    public native String w7aa090cda25562b5(Context context);

    public native String w3270a03dafee4a0a(Context context, String key);

    public native String w1228bcedf6204eeb(Context context, String key);

    public native int w101e1ab92f282335(Context context, String key, byte[] val);

    public native byte[] w5dbd0f6bd72afff7(Context context, String key);

    public native int w97c82a1471981172(Context context, String key);

    public native String w183a9e5310205b79(Context context, String src);

    public native String w92bbe0960670a111(Context context, String src);

    /**
     * Only the last three native methods declare SecException, so only their callers must handle
     * it.
     */
    public native String w5c0d1e8a3b7f2946(Context context, String[] blocks, String alias, int mode, int length) throws SecException;

    public native String wb3f1c07d9e4a5218(Context context, String[] params) throws SecException;

    public native String w0e7d4a92c6b18f35(Context context, String[] params) throws SecException;
}
