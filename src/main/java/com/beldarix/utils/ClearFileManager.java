/*
 * Measures and empties the app's internal and external cache directories by walking them
 * recursively. getCacheSize adds up the file lengths of both trees and formats the total.
 * clearCache deletes everything inside each directory but keeps the directories themselves.
 */
package com.beldarix.utils;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存大小与清除：应用的内部和外部缓存目录。
 */
public class ClearFileManager {

	public static String getCacheSize(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		// getExternalCacheDir returns null when external storage is unavailable, and getFolderSize
		// counts null as 0.
		size += getFolderSize(context.getExternalCacheDir());
		return formatSize(size);
	}

	public static void clearCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSize(f);
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Children are removed first, because File.delete does not remove a directory that
				// still has contents.
				deleteContents(f);
			}
			f.delete();
		}
	}

	/** 0 为 "0K"；小于 1M 用 K，否则用 M、G */
	private static String formatSize(long size) {
		double kb = size / 1024.0;
		if (kb < 1) {
			// Any non-zero size under 1024 bytes is shown as 1K.
			return size == 0 ? "0K" : "1K";
		}
		DecimalFormat df = new DecimalFormat("0.00");
		if (kb < 1024) {
			// Example: 1536 bytes gives 1.50K, and 5242880 bytes gives 5.00M.
			return df.format(kb) + "K";
		}
		double mb = kb / 1024.0;
		if (mb < 1024) {
			return df.format(mb) + "M";
		}
		return df.format(mb / 1024.0) + "G";
	}
}
