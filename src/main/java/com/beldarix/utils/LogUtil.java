/*
 * Sends messages to the Android log under the tag "book" or a given tag, and appends lines to text
 * files under /sdcard/booknoverls/.
 */
package com.beldarix.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 日志打印
 */

public class LogUtil {

	public static void logWarn(String str) {
		Log.w("book", str);
	}

	public static void logDebug(String str) {
		Log.d("book", str);
	}

	public static void logInfo(String str) {
		Log.i("book", str);
	}

	public static void logWithTag(String tag, String str) {
		Log.i(tag, str);
	}

	/**
	 * 写日志文件
	 */
	public static void writeLogFile(String fileName, String text) {
		// Text that StringUtil.isEmpty reports as empty is skipped, so no blank line is written.
		if (StringUtil.isEmpty(text)) {
			return;
		}
		try {
			File fileDir = new File("/sdcard/booknoverls/");
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			// Opened in append mode, so each call adds the text and a newline at the end of the
			// file; I/O errors are printed and swallowed.
			FileWriter fw = new FileWriter("/sdcard/booknoverls/" + fileName, true);
			BufferedWriter writer = new BufferedWriter(fw);
			writer.write(text);
			writer.newLine();
			writer.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
