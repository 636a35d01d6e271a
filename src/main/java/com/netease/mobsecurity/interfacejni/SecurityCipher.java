/*
 * Client-facing cipher helper that obtains the cipher from SecurityManager. It serializes each
 * native encrypt and decrypt call on the SecruityInfo class lock, the same lock SecurityStore
 * uses. Byte buffers travel as Base64 text: encrypting encodes then encrypts, and decrypting
 * decrypts then decodes.
 */
package com.netease.mobsecurity.interfacejni;

import android.content.Context;
import android.util.Base64;

import com.netease.mobsecurity.core.SecurityManager;
import com.netease.mobsecurity.core.cipher.CipherApi;

public class SecurityCipher {
    SecurityManager manager = null;
    CipherApi cipher = null;

    public SecurityCipher(Context context) {
        this.manager = SecurityManager.getInstance(context);
        if (this.manager != null) {
            cipher = this.manager.getCipher();
        }
    }

    public String getWBEncryptString(String src) {
        String ret = "";
        synchronized(SecruityInfo.class) {
            ret = cipher.encryptString(src);
        }

        return ret;
    }

    public String getWBDecryptString(String src) {
        String ret = "";
        synchronized(SecruityInfo.class) {
            ret = cipher.decryptString(src);
        }

        return ret;
    }

    public String getWBEncryptBuffer(byte[] src) {
        return getWBEncryptString(encode(src));
    }

    public byte[] getWBDecryptBuffer(String src) {
        return decode(getWBDecryptString(src));
    }

    public static String encode(byte[] arg) {
        // Base64.DEFAULT inserts line breaks every 76 characters plus a trailing newline, so these
        // become part of the encrypted text. Decoding with DEFAULT accepts them back.
        return new String(Base64.encode(arg, Base64.DEFAULT));
    }

    public static byte[] decode(String arg) {
        return Base64.decode(arg.getBytes(), Base64.DEFAULT);
    }
}
