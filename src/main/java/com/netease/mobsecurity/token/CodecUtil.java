/*
 * Converts strings to and from a reversible hex form. encrypt takes the UTF-8 bytes, XORs each
 * with the built-in key, negates it and renders the result with toHex. decrypt parses the hex with
 * fromHex and undoes the same steps in reverse order. Both walk the key cyclically by byte
 * position, so the same key byte pairs up at each index on both sides. Failures in either
 * direction are rethrown as a checked Exception carrying the cause.
 */
package com.netease.mobsecurity.token;

/**
 * 加密解密工具方法
 */
public class CodecUtil {
	private static final char DIGITS[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String toHex(byte[] data) {
		char[] out = new char[data.length << 1];
		for (int i = 0; i < data.length; i++) {
			// Each byte yields two lowercase digits, high nibble first. The 0x0F mask drops the
			// sign bits that >>> leaves on a negative byte, so 0xAB gives 'a' then 'b'.
			out[2 * i] = DIGITS[0x0F & (data[i] >>> 4)];
			out[2 * i + 1] = DIGITS[0x0F & data[i]];
		}
		return new String(out);
	}

	/**
	 * Non-hex characters decode as 0 rather than failing.
	 */
	private static int hexCharToInt(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		else if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		else
			return 0;
	}

	/**
	 * 将16进制的字符串解开成二进制的字节数组
	 */
	private static byte[] fromHex(String str) {
		// Rounding up lets an odd-length string fit. For "abc" the array holds two bytes: 0x0a
		// from the lone 'a', then 0xbc.
		byte[] data = new byte[(str.length() + 1) / 2];
		int offset = 0;
		int cursor = 0;
		if (str.length() % 2 == 1) { // 奇数时，第一个字符单独处理
			data[cursor++] = (byte) hexCharToInt(str.charAt(offset++));
		}
		while (offset < str.length()) {
			data[cursor++] = (byte) ((hexCharToInt(str.charAt(offset++)) << 4) | hexCharToInt(str
					.charAt(offset++)));
		}
		return data;
	}

	private static final byte[] BUILTIN_ENC_KEY = new byte[] {};
	
	
	/**
	 * 将输入字符串加密成16进制字符串 采用"按一定长度分组字节型进行异或key地址循环"
	 */
	public static String encrypt(String input) throws Exception {
		if (input == null)
			return "";
		byte[] key = BUILTIN_ENC_KEY;
		int address = 0;
		try {
			byte[] data = input.getBytes("utf-8");
			byte[] proccessed = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				proccessed[i] = (byte) (data[i] ^ key[address++ % key.length]);
				// Negation works modulo 256, so 0x01 becomes 0xFF. decrypt must negate first and
				// XOR second to invert this.
				proccessed[i] = (byte) (0 - proccessed[i]);
			}
			return toHex(proccessed);
		} catch (Exception ex) {
			throw new Exception("Configuration encrypt error", ex);
		}
	}

	/**
	 * 将输入16进制字符串解密成其原始输入的字符串 采用"按一定长度分组字节型进行异或key地址循环"
	 */
	public static String decrypt(String input) throws Exception {
		if (input == null)
			return "";
		byte[] key = BUILTIN_ENC_KEY;
		int address = 0;
		try {
			byte[] data = fromHex(input);
			byte[] proccessed = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				// Inverse of encrypt: undo the negation first, then XOR with the key byte at the
				// same index.
				proccessed[i] = (byte) (0 - data[i]);
				proccessed[i] = (byte) (proccessed[i] ^ key[address++
						% key.length]);
			}
			return new String(proccessed, "utf-8");
		} catch (Exception ex) {
			throw new Exception("Configuration decrypt error", ex);
		}
	}
}
