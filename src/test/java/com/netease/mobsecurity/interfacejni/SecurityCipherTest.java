/*
 * Checks under Robolectric that the white-box cipher's string and byte-array calls undo each
 * other, and that decrypting text the cipher did not produce gives null instead of throwing.
 */
package com.netease.mobsecurity.interfacejni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityCipherTest {
    private final SecurityCipher cipher = new SecurityCipher(RuntimeEnvironment.getApplication());

    @Test
    public void stringsAndBuffersRoundTrip() {
        String encrypted = cipher.getWBEncryptString("white box 白盒");
        assertNotEquals("white box 白盒", encrypted);
        assertEquals("white box 白盒", cipher.getWBDecryptString(encrypted));

        // The buffer holds 0 and 0xff, so the lowest and highest byte values both have to survive
        // the round trip.
        byte[] buffer = {0, 1, 2, (byte) 0xff, 42};
        assertArrayEquals(buffer, cipher.getWBDecryptBuffer(cipher.getWBEncryptBuffer(buffer)));
    }

    @Test
    public void textThatIsNotCipherTextDecryptsToNull() {
        assertNull(cipher.getWBDecryptString("not hex"));
        // This input is made only of hex digits but has odd length, and it must still come back
        // null.
        assertNull(cipher.getWBDecryptString("abc"));
    }
}
