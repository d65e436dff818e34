/*
 * Fetches a URL with GET and 10-second timeouts, reads the whole body into memory and decodes it
 * using the charset from Content-Type, with GBK as the default. A non-200 status or any exception
 * makes the method return null.
 */
package com.beldarix.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步下载文本（在工作线程调用）。章节文本是 GB2312/GBK，响应头带 charset 时按它解码。
 */
public class DownLoadFile {

	/**
	 * @return 响应正文，失败（非 200 或异常）返回 null
	 */
	public static String downloadString(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String charset = "GBK";
			String type = conn.getContentType();
			if (type != null) {
				for (String part : type.split(";")) {
					part = part.trim();
					// Matches case-insensitively, so "text/html; charset=utf-8" gives utf-8. If
					// charset appears more than once, the last one wins.
					if (part.toLowerCase().startsWith("charset=")) {
						charset = part.substring(8).trim();
					}
				}
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return new String(out.toByteArray(), charset);
		} catch (Exception e) {
			LogUtil.logInfo("downloadString failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return for a non-200 status.
				conn.disconnect();
			}
		}
	}
}
