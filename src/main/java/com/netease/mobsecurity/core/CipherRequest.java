/*
 * Mutable request carrier for DecryptionProcessor.decrypt, which reads key, type, count and the
 * "input" entry of params.
 */
package com.netease.mobsecurity.core;

import java.util.HashMap;
import java.util.Map;

public class CipherRequest {
    public String key; // key alias
    public int type; // category
    public int count;
    public Map params;

    public CipherRequest() {
        this.params = new HashMap();
    }
}
