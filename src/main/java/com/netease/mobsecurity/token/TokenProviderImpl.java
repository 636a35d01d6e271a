/*
 * Implements the provider by forwarding both calls to a TokenGenerator created once per instance
 * from the given context. The parameter arrays pass through unchanged, so TokenManager fixes their
 * element order and the generator interprets it.
 */
package com.netease.mobsecurity.token;

import android.content.Context;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.factory.TokenGenerator;

/**
 * TokenProvider实现类
 */
public class TokenProviderImpl implements TokenProvider {

    Context context;
    TokenGenerator factory;

    public TokenProviderImpl(Context context) {
        this.context = context;
        this.factory = new TokenGenerator(context);
    }

    @Override
    public String buildToken(String[] params) throws SecException {
        return factory.generate(params);
    }

    @Override
    public String buildSecondaryToken(String[] params) throws SecException {
        return factory.generateSecondary(params);
    }
}
