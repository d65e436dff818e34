/*
 * Builds time-limited download URLs by inserting an MD5 token and an expiry between the host part
 * and the path, and stores the expiry in hex via SharedPreferencesUtils.
 */
package com.beldarix.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * 下载地址算法配置类
 * 
 */
public class UrlAuthConfig {

	// MD5加密字符串
	private static final String md5Str = "YOUR_URL_AUTH_SECRET";

	/**
	 * url校验算法
	 * 
	 * @param urlPath
	 *            短链接地址
	 * @param expTime
	 *            校验到期时间
	 * @return
	 */
	public static String buildAuthUrl(String urlPath, String expTime) {

		StringBuffer urlSb = new StringBuffer();
		String shortUrlTemp = null;

		/* 获取第三个"/"的位置，由此根据短链接生成增加认证字符串的长链接 */
		int lastOneIndex = StringUtil.indexOfNthMatch(urlPath, 3, "/") + 1;
		// 获取短链接第三个"/"及其前面的字符串
		String strBefore = urlPath.substring(0, lastOneIndex);
		// 获取短链接第三个"/"后面的字符串
		String strLater = urlPath.substring(lastOneIndex);

		// 校验字符串
		StringBuffer md5Sb = new StringBuffer();
		md5Sb.append(md5Str).append("/").append(strLater)
				.append(expTime);

		String md5shortUrl = MD5.getMD5(md5Sb.toString());

		urlSb.append(strBefore).append(md5shortUrl).append("/").append(expTime)
				.append("/").append(strLater);

		shortUrlTemp = urlSb.toString();
		System.out.println("============================");
		return shortUrlTemp;
	}

	/**
	 * 保存校验到期时间
	 * 
	 * @param context
	 * @param jsonObject
	 */
	public static void saveExpireTime(Context context, JSONObject jsonObject) {
		String authExpireTime = StringUtil.getJsonString(jsonObject, "exptime");
		// The decimal "exptime" text is stored as hex, e.g. 255 becomes "ff"; a missing key yields
		// "" and parseInt throws NumberFormatException.
		SharedPreferencesUtils.setExpTime(context, toHex(Integer.parseInt(authExpireTime)));
	}

	public static String toHex(int decimalTime) {
		return Integer.toHexString(decimalTime);
	}

}
