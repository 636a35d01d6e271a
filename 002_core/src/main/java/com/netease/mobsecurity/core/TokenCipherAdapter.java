package com.netease.mobsecurity.core;

import android.content.Context;

import com.netease.mobsecurity.SecException;

public class TokenCipherAdapter implements CryptoService {
    com.netease.mobsecurity.factory.TokenCipher tokenCipher;
    Context context;

    public TokenCipherAdapter(Context ctx) {
        this.context = ctx;
        tokenCipher = new com.netease.mobsecurity.factory.TokenCipher(ctx);
    }

    @Override
    public String decryptData(String[] dc) throws SecException {
        return tokenCipher.decryptData(dc);
    }

    @Override
    public String encryptData(String[] dc) throws SecException {
        return tokenCipher.encryptData(dc);
    }

}
