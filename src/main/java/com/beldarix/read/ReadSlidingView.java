/*
 * A horizontal LinearLayout that changes what is shown by scrolling its content rather than by
 * moving its children, either instantly, through an animated Scroller, or by following finger
 * drags. onMeasure takes the width from the LayoutParams so the content can be wider than the
 * parent. jumpTo and dragBy leave the Scroller's final position equal to the current scroll, so
 * getXFinal reports where the view rests. animateTo, in contrast, lets computeScroll call scrollTo
 * on each frame until the Scroller finishes.
 */
package com.beldarix.read;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 横向并排放置章节目录和阅读页的容器，宽度为两屏：x=0显示目录，x=屏宽显示阅读页
 */
public class ReadSlidingView extends LinearLayout {

    private Scroller scroller;

    public ReadSlidingView(Context context) {
        super(context);
        init(context);
    }

    public ReadSlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        scroller = new Scroller(context);
    }

    /**
     * 宽度按LayoutParams给定的两屏宽度测量，不受父布局(RelativeLayout)宽度的限制
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so only an explicit pixel width
        // replaces the parent's spec with an EXACTLY spec.
        int width = getLayoutParams() == null ? 0 : getLayoutParams().width;
        if (width > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 立即滚动到指定位置
     */
    public void jumpTo(int x, int y) {
        scroller.forceFinished(true);
        // This scroll has zero length and zero duration; it only records (x, y) as the Scroller's
        // final position for getXFinal, and abortAnimation then settles it there.
        scroller.startScroll(x, y, 0, 0, 0);
        scroller.abortAnimation();
        scrollTo(x, y);
        invalidate();
    }

    /**
     * 平滑滚动到指定位置
     */
    public void animateTo(int x, int y) {
        scroller.forceFinished(true);
        int dx = x - getScrollX();
        int dy = y - getScrollY();
        // The duration grows with distance: a dx of 100 gives 250 ms, while a dx of 600 would give
        // 500 ms and reaches the 500 ms cap.
        scroller.startScroll(getScrollX(), getScrollY(), dx, dy, Math.min(Math.abs(dx) / 2 + 200, 500));
        invalidate();
    }

    /**
     * 当前(或上一次)滚动的最终x
     */
    public int getXFinal() {
        return scroller.getFinalX();
    }

    /**
     * 当前x
     */
    public float getXposition() {
        return getScrollX();
    }

    /**
     * 跟随手指拖动，dx为正时移向阅读页
     */
    public void dragBy(int dx, int dy) {
        scroller.forceFinished(true);
        scrollBy(dx, dy);
        // As in jumpTo, this records the position after the drag as the Scroller's final x.
        scroller.startScroll(getScrollX(), getScrollY(), 0, 0, 0);
        scroller.abortAnimation();
    }

    @Override
    public void computeScroll() {
        // Runs only while an animateTo scroll is in progress, and postInvalidate schedules the
        // next step.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
