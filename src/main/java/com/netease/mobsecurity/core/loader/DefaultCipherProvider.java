package com.netease.mobsecurity.core.loader;

import android.content.Context;

import com.netease.mobsecurity.SecException;

/**
 * Loads the native library "mobsec" through NativeLoader. It rethrows any SecException wrapped in
 * an unchecked IllegalStateException, so init keeps the interface's signature.
 */
public class DefaultCipherProvider implements CipherProvider {
    private static final String LIBRARY_NAME = "mobsec";

    @Override
    public void init(Context context) {
        try {
            NativeLoader.loadLibrary(context, LIBRARY_NAME);
        } catch (SecException e) {
            throw new IllegalStateException(e);
        }
    }
}
