/*
 * Binds a context to the shared JNIFactory and forwards block decryption to one of its native
 * methods. The blocks, alias, mode and length pass through unchanged, and any SecException reaches
 * the caller.
 */
package com.netease.mobsecurity.factory;

import android.content.Context;

import com.netease.mobsecurity.SecException;

public class JniDecryptionBridge {
    private JNIFactory jni;
    private Context context;

    public JniDecryptionBridge(Context context) {
        jni = JNIFactory.getInstance();
        this.context = context;
    }

    public final String decryptBlocks(String[] blocks, String alias, int mode, int length) throws SecException {
        return this.jni.w5c0d1e8a3b7f2946(this.context, blocks, alias, mode, length);
    }
}
