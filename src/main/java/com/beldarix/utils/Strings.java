/*
 * Provides string checks, plus a decoder for text that arrives from the web page bridge.
 */
package com.beldarix.utils;

import java.net.URLDecoder;

/**
 * 字符串工具。
 */
public class Strings {

	/** null 或 "" */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** null 或只有空白 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** 非空且全部是数字 */
	public static boolean isNumeric(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Character.isDigit accepts any Unicode digit, not only ASCII 0-9.
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 解码网页桥传来的文字：JS escape() 的 %uXXXX 形式，或 URL 编码（UTF-8）。
	 */
	public static String decode(String s) {
		if (isEmpty(s)) {
			return s;
		}
		// Any "%u" or "%U" in the text switches to the hand-written scanner below; URLDecoder is
		// used only when neither appears.
		if (s.contains("%u") || s.contains("%U")) {
			StringBuilder sb = new StringBuilder(s.length());
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				// Traced: "%u4E2D%41x" gives U+4E2D, 'A', 'x'. A four-digit escape becomes one
				// char, and a two-digit escape becomes the char with that code rather than a UTF-8
				// byte. A '%' not followed by valid hex is copied unchanged.
				if (c == '%' && i + 1 < s.length() && (s.charAt(i + 1) == 'u' || s.charAt(i + 1) == 'U')
						&& isHex(s, i + 2, 4)) {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
				} else if (c == '%' && isHex(s, i + 1, 2)) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
				} else {
					sb.append(c);
					i++;
				}
			}
			return sb.toString();
		}
		// URLDecoder also turns '+' into a space; malformed input such as a stray '%' makes it
		// throw, and the original text is returned.
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static boolean isHex(String s, int start, int len) {
		if (start + len > s.length()) {
			return false;
		}
		for (int i = start; i < start + len; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
