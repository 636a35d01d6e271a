package com.netease.mobsecurity.core;

import com.netease.mobsecurity.SecException;

public interface CryptoService extends SecurityService {
    String decryptData(String[] params) throws SecException;

    String encryptData(String[] params) throws SecException;
}
