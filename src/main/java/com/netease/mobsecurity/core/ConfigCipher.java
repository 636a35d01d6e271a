/*
 * Reversible scrambling for configuration strings. encrypt turns UTF-8 bytes into lowercase hex
 * after a per-byte XOR and negation, and decrypt parses the hex and applies the same two steps in
 * reverse order. toHex, fromHex and hexDigitValue are the hex codec both paths share. A null input
 * gives an empty string, and any exception in either path is rethrown wrapped in one naming the
 * direction.
 */
package com.netease.mobsecurity.core;

public class ConfigCipher {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHex(byte[] bytes)
    {
        // Writes two characters per byte, high nibble first: the bytes 0x0f and 0xa0 give 0fa0.
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; ++i)
        {
            int j = 0xFF & bytes[i];
            chars[(i * 2)] = HEX_DIGITS[(j >>> 4)];
            chars[(i * 2 + 1)] = HEX_DIGITS[(j & 0xF)];
        }
        return new String(chars);
    }

    /**
     * Accepts either letter case. Any other character silently counts as 0 instead of failing.
     */
    private static int hexDigitValue(char c)
    {
        if ((c >= '0') && (c <= '9')) return (c - '0');
        if ((c >= 'A') && (c <= 'F')) return (10 + (c - 'A'));
        if ((c >= 'a') && (c <= 'f')) return (10 + (c - 'a'));
        return 0;
    }

    /**
     * With an odd length, the first digit alone forms the first byte: abc gives 0x0a followed by
     * 0xbc.
     */
    private static byte[] fromHex(String s)
    {
        int cursor = 0;
        int offset = 0;
        int length = s.length();
        byte[] data = new byte[(length + 1) / 2];
        if (length % 2 == 1) data[cursor++] = ((byte)hexDigitValue(s.charAt(offset++)));
        while (offset < length) data[cursor++] = ((byte)(hexDigitValue(s.charAt(offset++)) << 4 | hexDigitValue(s.charAt(offset++))));
        return data;
    }

    // XORs each byte with a rolling key, negates it and hex-encodes the result.
    public static String encrypt(String plaintext)
            throws Exception
    {
        if (plaintext == null) {
            return "";
        }
        // The key bytes are cycled by currkeyindex modulo 6, so the seventh byte reuses key[0].
        byte[] key = { 0, 0, 0, 0, 0, 0 };
        int c = 0;

        int currkeyindex = 0;

        String ret = null;
        byte[] plainbytes;
        try {
            plainbytes = plaintext.getBytes("utf-8");
            byte[] encryptedbytes = new byte[plainbytes.length];

            for (c = 0; c < plainbytes.length; c++) {
                encryptedbytes[c] = (byte)(plainbytes[c] ^ key[(currkeyindex++ % key.length)]);
                // Negation wraps modulo 256 after the cast: an intermediate byte 0x41 becomes
                // 0xBF.
                encryptedbytes[c] = (byte)(0 - encryptedbytes[c]);
            }

            ret = toHex(encryptedbytes);
        } catch (Exception e) {
            throw new Exception("Configuration encrypt error", e);
        }

        return ret;
    }

    // Reverses encrypt: hex-decodes, negates each byte and XORs it with the rolling key.
    public static String decrypt(String secrettext)
            throws Exception
    {
        if (secrettext == null) {
            return "";
        }
        byte[] key = { 0, 0, 0, 0, 0, 0 };
        int c = 0;

        int currkeyindex = 0;

        String ret = null;
        byte[] secretbytes;
        try {
            secretbytes = fromHex(secrettext);
            byte[] intermediatebytes = new byte[secretbytes.length];

            for (c = 0; c < secretbytes.length; c++) {
                // Negation is undone first because encrypt applied it last. 0-(0-x) gives x again
                // modulo 256.
                intermediatebytes[c] = (byte)(0 - secretbytes[c]);
                intermediatebytes[c] = (byte)(intermediatebytes[c] ^ key[(currkeyindex++ % key.length)]);
            }

            // Decoding as UTF-8 mirrors encrypt's getBytes, so multi-byte characters survive the
            // round trip.
            ret = new String(intermediatebytes, "utf-8");
        } catch (Exception e) {
            throw new Exception("Configuration decrypt error", e);
        }

        return ret;
    }
}
