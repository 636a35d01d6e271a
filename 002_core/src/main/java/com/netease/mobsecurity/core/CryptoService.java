package com.netease.mobsecurity.core;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.base.BaseService;

public interface CryptoService extends BaseService {
    String decryptData(String[] params) throws SecException;

    String encryptData(String[] params) throws SecException;
}
