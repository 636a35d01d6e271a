/*
 * Adapts TokenGenerator to the CryptoService interface: decryptData forwards its array to generate
 * and encryptData forwards it to generateSecondary. Both results are returned unchanged.
 */
package com.netease.mobsecurity.core;

import android.content.Context;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.factory.TokenGenerator;

public class TokenCipherAdapter implements CryptoService {
    TokenGenerator tokenCipher;
    Context context;

    public TokenCipherAdapter(Context ctx) {
        this.context = ctx;
        tokenCipher = new TokenGenerator(ctx);
    }

    @Override
    public String decryptData(String[] dc) throws SecException {
        // The names cross over: the decrypt entry point produces its result through the
        // generator's primary method.
        return tokenCipher.generate(dc);
    }

    @Override
    public String encryptData(String[] dc) throws SecException {
        return tokenCipher.generateSecondary(dc);
    }

}
