/*
 * Builds a new object with the same names, in which only string values are decoded. Numbers,
 * booleans and nested values are copied as they are. The result is returned as JSON text, and
 * tests read uploads with key 12.
 */
package com.netease.mobsecurity.core;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 还原数据JSON：每个字符串值先十六进制解码，再逐字节异或key
 */
public class JsonDecryptor {

    public static String decryptJson(JSONObject json, int key) throws JSONException {
        JSONObject plain = new JSONObject();
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object value = json.get(name);
            plain.put(name, value instanceof String ? decode((String) value, key) : value);
        }
        return plain.toString();
    }

    private static String decode(String hex, int key) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits gives one byte, e.g. "4d" is 77, and 77 XOR 12 is 65, 'A'.
            // Only the low 8 bits of key survive the byte cast. An odd last digit is ignored, and
            // non-hex text throws NumberFormatException.
            bytes[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
