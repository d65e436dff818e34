/*
 * Holds the gesture state of the reading screen, the locked direction of one-finger swipes and the
 * drag state of the catalog panel, both starting at their rest values.
 */
package com.beldarix.activity;

/**
 * 阅读页面的根Activity：保存手势的滑动方向和目录面板的拖动状态
 */
public class ReadRootActivity extends BaseActivity {

    /**
     * 单指滑动锁定的方向：未定、水平、垂直
     */
    public enum SlidingMode {
        SLIDING_RESET, SLIDING_X, SLIDING_Y
    }

    /**
     * 双指拖动目录面板的状态：静止、拖向目录、拖回阅读页
     */
    public enum DragMode {
        DRAG_REST, DRAG_TO_CHAPTER, DRAG_TO_READ
    }

    protected SlidingMode slidingMode = SlidingMode.SLIDING_RESET;
    protected DragMode dragMode = DragMode.DRAG_REST;
}
