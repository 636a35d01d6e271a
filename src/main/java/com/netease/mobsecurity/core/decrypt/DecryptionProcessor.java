/*
 * Turns a CipherRequest into arguments for JniDecryptionBridge.decryptBlocks. It wraps the single
 * "input" parameter in a one-element array and chooses the size from the request type.
 */
package com.netease.mobsecurity.core.decrypt;

import android.content.Context;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.core.CipherRequest;
import com.netease.mobsecurity.factory.JniDecryptionBridge;

public class DecryptionProcessor implements DecryptionTool {
    JniDecryptionBridge factory;
    Context context;

    public DecryptionProcessor(Context context) {
        this.context = context;
        this.factory = new JniDecryptionBridge(this.context);
    }

    public String decryptBlocks(String[] blocks, String alias, int mode, int length) throws SecException {
        return factory.decryptBlocks(blocks, alias, mode, length);
    }


    /**
     * Clear-text result for decryption, or an empty string when the request is incomplete.
     */
    @Override
    public String decrypt(CipherRequest req) throws  SecException{
        String ret = "", blocks[] = null;
        int size = 0;
        if (req == null || req.params == null) return ret;

        // Type 10 always uses size 1. Type 11 uses req.count, so count 3 gives
        // decryptBlocks([input], key, 11, 3) and count 0 returns an empty string. Any other type
        // leaves blocks null, so the check below returns an empty string.
        if (req.type == 10) {
            size = 1;
            String input = (String)req.params.get("input");
            blocks = new String[]{input};

        } else if (req.type == 11) {
            if (0 == (size = req.count)) return ret;
            // A missing "input" entry still yields a one-element array holding null, which passes
            // the null check below.
            String input = (String)req.params.get("input");
            blocks = new String[]{input};
        }

        if (blocks == null || size == 0) return ret;

        return decryptBlocks(blocks, req.key, req.type, size);
    }
}
