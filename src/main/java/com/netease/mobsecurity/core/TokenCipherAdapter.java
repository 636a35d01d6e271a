package com.netease.mobsecurity.core;

import android.content.Context;

import com.netease.mobsecurity.SecException;

public class TokenCipherAdapter implements CryptoService {
    com.netease.mobsecurity.factory.TokenGenerator tokenCipher;
    Context context;

    public TokenCipherAdapter(Context ctx) {
        this.context = ctx;
        tokenCipher = new com.netease.mobsecurity.factory.TokenGenerator(ctx);
    }

    @Override
    public String decryptData(String[] dc) throws SecException {
        return tokenCipher.generate(dc);
    }

    @Override
    public String encryptData(String[] dc) throws SecException {
        return tokenCipher.generateSecondary(dc);
    }

}
