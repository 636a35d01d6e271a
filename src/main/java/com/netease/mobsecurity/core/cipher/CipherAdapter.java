/*
 * Implements CipherApi by forwarding each call unchanged to one JniCipherBridge, created in the
 * constructor with the same Context. Results, status codes and nulls therefore come straight from
 * the bridge. The registry creates one adapter, and that adapter is the cipher
 * SecurityManager.getCipher hands out.
 */
package com.netease.mobsecurity.core.cipher;

import android.content.Context;

import com.netease.mobsecurity.factory.JniCipherBridge;

public class CipherAdapter implements CipherApi {
    JniCipherBridge factory;
    Context context;

    public CipherAdapter(Context context) {
        this.context = context;
        this.factory = new JniCipherBridge(this.context);
    }

    @Override
    public final String getToken() {
        return this.factory.getToken();
    }

    @Override
    public final String getStringByMode(int seq) {
        // Fixes the bridge mode argument at 1, so getStringByMode(7) becomes
        // bridge.getStringByMode(1, 7); getToken instead uses mode 3 with sequence 0 inside the
        // bridge.
        return this.factory.getStringByMode(1, seq);
    }

    @Override
    public final String encryptLocation(double lat, double lon, String timestamp) {
        return this.factory.encryptLocation(lat, lon, timestamp);
    }

    @Override
    public final String getSignature() {
        return this.factory.getSignature();
    }

    @Override
    public final String getKeyValue(String key) {
        return this.factory.getKeyValue(key);
    }

    @Override
    public final String getKeyAlias(String key) {
        return this.factory.getKeyAlias(key);
    }

    @Override
    public final int storeBytes(String key, byte[] val) {
        return this.factory.storeBytes(key, val);
    }

    @Override
    public final byte[] loadBytes(String key) {
        return this.factory.loadBytes(key);
    }

    @Override
    public final int removeEntry(String key) {
        return this.factory.removeEntry(key);
    }

    @Override
    public final String encryptString(String src) {
        return this.factory.encryptString(src);
    }

    @Override
    public final String decryptString(String src) {
        return this.factory.decryptString(src);
    }
}
