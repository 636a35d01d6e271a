/*
 * Checks that ConfigCipher round-trips text, including non-ASCII characters, through a hex form,
 * and treats null as empty text.
 */
package com.netease.mobsecurity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ConfigCipherTest {

    @Test
    public void encryptedTextIsHexAndDecryptsBack() throws Exception {
        String plain = "{\"config\":\"配置\",\"n\":42}";
        String secret = ConfigCipher.encrypt(plain);
        assertNotEquals(plain, secret);
        // Each UTF-8 byte becomes two hex digits. This JSON is 26 bytes, the two Chinese
        // characters taking 3 each, so the cipher text has 52 characters.
        assertEquals(2 * plain.getBytes("utf-8").length, secret.length());
        assertEquals(plain, ConfigCipher.decrypt(secret));
        // decrypt also accepts upper-case hex.
        assertEquals(plain, ConfigCipher.decrypt(secret.toUpperCase()));
    }

    @Test
    public void nullGivesEmptyText() throws Exception {
        // Null turns into empty text in both directions instead of throwing.
        assertEquals("", ConfigCipher.encrypt(null));
        assertEquals("", ConfigCipher.decrypt(null));
    }
}
