/*
 * Keeps one shared, reused StringBuilder and shows or hides the status bar by clearing or adding
 * the window's fullscreen flag.
 */
package com.beldarix.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 杂项工具。
 */
public class MiscUtils {

	/**
	 * One instance serves every caller: each getStringBuilder call empties it, so a caller must
	 * finish with the text before the next call.
	 */
	private static final StringBuilder builder = new StringBuilder();

	/** 返回清空后的共用 StringBuilder（只在主线程绘制时使用） */
	public static StringBuilder getStringBuilder() {
		builder.setLength(0);
		return builder;
	}

	/** 显示或隐藏状态栏 */
	public static void setStatusBarVisible(boolean visible, Activity activity) {
		if (visible) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
