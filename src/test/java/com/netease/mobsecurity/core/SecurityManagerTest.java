/*
 * Exercises the three services that SecurityManager hands out for the test application: the cipher
 * API, the decryption tool and the store service. Their results come from the native library that
 * getInstance loads. The tests therefore check shapes and round trips, such as 16 lowercase hex
 * digits, values read back and text restored, rather than fixed outputs.
 */
package com.netease.mobsecurity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.mobsecurity.SecException;
import com.netease.mobsecurity.core.cipher.CipherApi;
import com.netease.mobsecurity.core.decrypt.DecryptionTool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {
    private final SecurityManager manager = SecurityManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void cipherServiceAnswersEachCall() {
        CipherApi cipher = manager.getCipher();
        String hex16 = "[0-9a-f]{16}";
        assertTrue(cipher.getToken().matches(hex16));
        assertTrue(cipher.getStringByMode(7).matches(hex16));
        // Different modes give different strings.
        assertNotEquals(cipher.getStringByMode(7), cipher.getStringByMode(8));
        assertTrue(cipher.getSignature().matches(hex16));
        // The latitude, longitude and timestamp come back joined by commas, with the doubles
        // written as Java prints them.
        assertEquals("30.5,120.25,1700000000", cipher.decryptString(cipher.encryptLocation(30.5, 120.25, "1700000000")));

        // Removing the key first makes the null check independent of any value left from an
        // earlier run.
        cipher.removeEntry("api-key");
        assertNull(cipher.getKeyValue("api-key"));
        // storeBytes returns 0 on success, and getKeyValue reads the stored bytes back as text.
        assertEquals(0, cipher.storeBytes("api-key", "v4lue".getBytes()));
        assertEquals("v4lue", cipher.getKeyValue("api-key"));
        assertTrue(cipher.getKeyAlias("api-key").matches(hex16));
        // The alias depends on the key.
        assertNotEquals(cipher.getKeyAlias("api-key"), cipher.getKeyAlias("other"));
    }

    @Test
    public void decryptionToolDecryptsWholeAndCountedBlocks() throws Exception {
        DecryptionTool tool = manager.getDecryptionTool();
        CipherRequest request = new CipherRequest();
        request.key = "";
        request.type = 10;
        request.params.put("input", manager.getCipher().encryptString("block text"));
        assertEquals("block text", tool.decrypt(request));

        // Type 11 keeps only count characters of the decrypted text: 5 of "block text" gives
        // "block".
        request.type = 11;
        request.count = 5;
        assertEquals("block", tool.decrypt(request));
    }

    @Test
    public void incompleteRequestsGiveEmptyTextAndBadBlocksThrow() throws Exception {
        DecryptionTool tool = manager.getDecryptionTool();
        CipherRequest request = new CipherRequest();
        request.key = "";
        // Without a count, type 11 gives empty text. So do type 12, a request whose params are
        // null, and a null request.
        request.params.put("input", "00");
        request.type = 11;
        assertEquals("", tool.decrypt(request));
        request.type = 12;
        assertEquals("", tool.decrypt(request));
        request.params = null;
        assertEquals("", tool.decrypt(request));
        assertEquals("", tool.decrypt(null));

        request.params = new java.util.HashMap();
        request.params.put("input", "not cipher text");
        request.type = 10;
        // Unlike the incomplete requests above, non-hex input and an unknown key alias throw
        // SecException.
        assertThrowsSec(tool, request);
        request.params.put("input", "00");
        request.key = "no-such-alias";
        assertThrowsSec(tool, request);
    }

    @Test
    public void storeServiceBuildsBothTokens() throws Exception {
        String[] params = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "app-id"};
        // Each token is JSON whose string values decode with JsonDecryptor and key 12. p0 to p9
        // echo the params in order, and type is 1 for buildToken and 2 for buildSecondaryToken.
        JSONObject first = new JSONObject(JsonDecryptor.decryptJson(new JSONObject(manager.getStoreService().buildToken(params)), 12));
        JSONObject second = new JSONObject(JsonDecryptor.decryptJson(new JSONObject(manager.getStoreService().buildSecondaryToken(params)), 12));
        assertEquals(1, first.getInt("type"));
        assertEquals(2, second.getInt("type"));
        for (int i = 0; i < params.length; i++) {
            assertEquals(params[i], first.getString("p" + i));
            assertEquals(params[i], second.getString("p" + i));
        }
    }

    /**
     * Fails unless decrypt throws SecException. Any other exception propagates and fails the test
     * too.
     */
    private static void assertThrowsSec(DecryptionTool tool, CipherRequest request) {
        try {
            tool.decrypt(request);
            fail();
        } catch (SecException expected) {
        }
    }
}
