/*
 * Binds a context to the shared JNIFactory and forwards a parameter array to one of two native
 * methods: one for generate, one for generateSecondary. Each method returns the native text or
 * lets its SecException through.
 */
package com.netease.mobsecurity.factory;

import android.content.Context;

import com.netease.mobsecurity.SecException;

public class TokenGenerator {
    private JNIFactory jni;
    private Context context;

    public TokenGenerator(Context context) {
        jni = JNIFactory.getInstance();
        this.context = context;
    }

    public final String generate(String[] params) throws SecException {
        return this.jni.wb3f1c07d9e4a5218(this.context, params);
    }

    public final String generateSecondary(String[] params) throws SecException {
        return this.jni.w0e7d4a92c6b18f35(this.context, params);
    }
}
