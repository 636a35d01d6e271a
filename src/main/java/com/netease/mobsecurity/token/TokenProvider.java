/*
 * Declares the two token builders that TokenManager calls with its ten-element parameter arrays;
 * either may throw SecException.
 */
package com.netease.mobsecurity.token;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.core.SecurityService;

/**
 * 获取token
 */
public interface TokenProvider extends SecurityService {
    String buildToken(String[] args) throws SecException;
    String buildSecondaryToken(String[] args) throws SecException;
}
