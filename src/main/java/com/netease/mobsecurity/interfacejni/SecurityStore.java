package com.netease.mobsecurity.interfacejni;

import android.content.Context;

import com.netease.mobsecurity.core.SecurityManager;
import com.netease.mobsecurity.core.cipher.CipherApi;
import com.netease.mobsecurity.core.ConfigStore;

public class SecurityStore  {
    SecurityManager manager = null;
    CipherApi cipher = null;
    private static ConfigStore configStore = null;

    public SecurityStore(Context context) {
        this.manager = SecurityManager.getInstance(context);
        if (this.manager != null) {
            cipher = this.manager.getCipher();
        }
        this.configStore = new ConfigStore(context);
    }

    public int putString(String alias, String value) {
        int ret = -1;
        synchronized(SecruityInfo.class) {
            ret = storeBytesInternal(alias, stringToBytes(value));
        }
        return ret;
    }

    private int storeBytesInternal(String alias, byte[] value) {
        int ret = -1;
        synchronized(SecruityInfo.class) {
            ret = cipher.storeBytes(alias, value);
        }
        return ret;
    }

    public String getString(String alias) {
        String ret = "";
        ret = bytesToString(loadBytesInternal(alias));
        return ret;
    }


    public int updateString(String alias, String value) {
        int ret = -1;
        if (alias.isEmpty() || value.isEmpty()) {
            return 3;
        }
        synchronized(SecruityInfo.class) {
            ret = cipher.removeEntry(alias);
        }
        if (ret == 0) {
            synchronized(SecruityInfo.class) {
                ret = cipher.storeBytes(alias, stringToBytes(value));
            }
        }
        return ret;
    }

    private byte[] loadBytesInternal(String alias) {
        byte[] ret = null;
        synchronized(SecruityInfo.class) {
            ret = cipher.loadBytes(alias);
        }
        return ret;
    }

    public int removeString(String alias) {
        int ret = -1;
        synchronized(SecruityInfo.class) {
            ret = cipher.removeEntry(alias);
        }
        return ret;
    }
    public int putByteArray(String alias, byte[] value) {
        int ret = -1;
        if (alias.isEmpty() || value.length <= 0) {
            return 3;
        }

        ret = storeBytesInternal(alias + configStore.xorDecrypt("", ""), value);
        return ret;
    }

    /**
     * Get the byte arrays with reference name from the Security Storage.
     *
     * @param alias       the reference name of the byte arrays.
     * @return            the array of bytes(if fails, it returns null).
     */
    public byte[] getByteArray(String alias) {
        byte[] ret = null;
        if (alias.isEmpty()) return ret;
        ret = loadBytesInternal(alias + configStore.xorDecrypt("", ""));
        return ret;
    }

    /**
     * Remove the byte arrays with reference name from the Security Storage.
     *
     * @param alias       the reference name of the byte arrays.
     * @return            a status code.
     */
    public int removeByteArray(String alias) {
        int ret = -1;
        if (alias.isEmpty()) return 3;
        ret = removeString(alias + configStore.xorDecrypt("", ""));
        return ret;
    }


    /**
     * Update the byte arrays with the reference name in the Security Storage.
     *
     * @param alias      the reference name of the byte arrays.
     * @param value      the byte array to modify.
     * @return          a status code.
     */
    public int updateByteArray(String alias, byte[] value) {
        int ret = -1;
        if (alias.isEmpty() || value.length <= 0) {
            return 3;
        }

        ret = removeString(alias + configStore.xorDecrypt("", ""));
        if (ret == 0) {
            // putByteArray appends the suffix itself
            ret = putByteArray(alias, value);
        }
        return ret;
    }


    private static String bytesToString(byte[] src) {
        if (src == null) return null;

        return new String(src);
    }

    private static byte[] stringToBytes(String src) {
        if (src == null) return null;

        return src.getBytes();
    }
}
