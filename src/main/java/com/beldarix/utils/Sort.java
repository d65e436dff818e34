/*
 * Signs a request: it sorts the parameters by key, joins them as key=value pairs with "&", and
 * MD5-hashes the result, so {b=2, a=1} hashes the text "a=1&b=2".
 */
package com.beldarix.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 请求签名：参数按键名排序，拼成 key=value&key=value 后取 MD5。
 */
public class Sort {

	public static String getSign(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		// Uses natural String order, so uppercase keys sort before lowercase ones; an empty map
		// hashes empty text.
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key).append("=").append(params.get(key));
		}
		return MD5.getMD5(sb.toString());
	}
}
