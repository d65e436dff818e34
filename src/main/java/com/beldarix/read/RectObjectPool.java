/*
 * A static free list of Rects: obtain reuses the most recently recycled Rect or allocates a new
 * one, and recycle empties a Rect and keeps at most eight.
 */
package com.beldarix.read;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * 绘制时临时使用的 Rect 对象池，避免每次绘制都创建新对象（只在主线程使用）
 */
public class RectObjectPool {

	private static final int MAX_SIZE = 8;
	private static final ArrayList<Rect> pool = new ArrayList<Rect>();

	public static Rect obtain() {
		int size = pool.size();
		if (size > 0) {
			return pool.remove(size - 1);
		}
		return new Rect();
	}

	public static void recycle(Rect rect) {
		if (rect != null && pool.size() < MAX_SIZE) {
			rect.setEmpty();
			pool.add(rect);
		}
	}
}
