/*
 * Cipher operations held in a registry slot: string encryption and decryption, location
 * encryption, signature and token retrieval, and keyed byte storage. Extending SecurityService
 * lets ServiceRegistry hold it and SecurityManager cast it back.
 */
package com.netease.mobsecurity.core.cipher;

import com.netease.mobsecurity.core.SecurityService;

public interface CipherApi extends SecurityService {

    public String getToken();

    public String getStringByMode(int seq);

    public String encryptLocation(double lat, double lon, String timestamp);

    public String getSignature();

    public String getKeyValue(String key);

    public String getKeyAlias(String key);

    public int storeBytes(String key, byte[] val);

    public byte[] loadBytes(String key);

    public int removeEntry(String key);

    public String encryptString(String src);

    public String decryptString(String src);
}
