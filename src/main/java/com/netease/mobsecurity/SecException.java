/*
 * A checked error whose message is its numeric code as text, e.g. 101 gives "101".
 */
package com.netease.mobsecurity;

public class SecException extends Exception {
    public SecException(int code) {
        super(String.valueOf(code));
    }
}
