package com.netease.mobsecurity.core.decrypt;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.core.CipherRequest;
import com.netease.mobsecurity.core.SecurityService;

/**
 * A service that turns a CipherRequest into plain text and reports failures as SecException.
 */
public interface DecryptionTool extends SecurityService {
    String decrypt(CipherRequest req) throws SecException;
}
