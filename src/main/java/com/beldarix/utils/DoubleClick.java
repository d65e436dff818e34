/*
 * Rejects clicks that come less than 800 ms apart, using one static timestamp shared by all
 * callers.
 */
package com.beldarix.utils;

/**
 * 防止连续点击：距上次点击不足间隔时返回 true，调用方忽略这次点击。
 */
public class DoubleClick {

	private static final long INTERVAL = 800;
	private static long lastClickTime;

	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long delta = time - lastClickTime;
		// A negative delta (the clock moved back) is not counted as fast, so the timestamp is
		// reset.
		if (delta >= 0 && delta < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
