/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters; any exception,
 * such as one from null input, is wrapped in a RuntimeException.
 */
package com.beldarix.utils;

import java.security.MessageDigest;

/**
 * MD5 摘要：UTF-8 编码后取 32 位小写十六进制。
 */
public class MD5 {

	public static String getMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// The high nibble goes first, then the low one; masking makes negative bytes work,
				// so byte 0xff gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
