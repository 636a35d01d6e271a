package com.netease.mobsecurity.core.loader;

import android.content.Context;

/**
 * A hook that prepares cipher support for a given context before it is used.
 */
public interface CipherProvider {
    void init(Context context);
}
