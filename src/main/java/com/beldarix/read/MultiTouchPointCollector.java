/*
 * Copies the first two touch points of a MotionEvent into out.
 */
package com.beldarix.read;

import android.view.MotionEvent;

/**
 * 多点触控坐标收集：把前两个触点的坐标写入数组 x0,y0,x1,y1
 */
public class MultiTouchPointCollector {

    public MultiTouchPointCollector() {
    }

    /**
     * @param event 触摸事件
     * @param out   至少4个元素，依次写入前两个触点的x、y
     * @return 触点数量
     */
    public int collectPoints(MotionEvent event, float[] out) {
        int count = event.getPointerCount();
        // Capped at two points and at what out can hold.
        int n = Math.min(count, Math.min(2, out.length / 2));
        for (int i = 0; i < n; i++) {
            out[i * 2] = event.getX(i);
            out[i * 2 + 1] = event.getY(i);
        }
        // Returns the full pointer count, so three fingers return 3 while only two pairs are
        // written.
        return count;
    }
}
