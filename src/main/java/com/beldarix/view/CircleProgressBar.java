/*
 * Draws a dimmed overlay with a round progress window, for use over other content. onDraw first
 * fills everything outside a circle of radius plus 6 pixels with the background color. Then, if a
 * radius is set and the view is visible, it draws two pie slices inside the circle: the remaining
 * part in the background color and the finished part in the progress color. setProgress triggers a
 * redraw; the other setters take effect on the next one.
 */
package com.beldarix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条
 */
public class CircleProgressBar extends View {
    /**
     * 转圈半径
     **/
    private int radius = -1;
    /**
     * 背景颜色
     */
    private int progressBackground = -1;
    /**
     * 进度条颜色
     **/
    private int progressColor = Color.GRAY;
    /**
     * 最大进度
     **/
    private int max = -1;
    /**
     * 当前进度
     **/
    private int progress = -1;

    public CircleProgressBar(Context context) {
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the attribute constructor sets these defaults; with a transparent progress color
        // the finished slice is see-through while the rest stays dark, so the circle clears as
        // progress grows. The one-argument constructor leaves radius at -1, which skips both
        // slices.
        radius = 36;
        progressBackground = Color.parseColor("#90000000");
        progressColor = Color.TRANSPARENT;//透明
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //设置画布裁剪
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        Path path = new Path();
        path.addCircle(getWidth() / 2, getHeight() / 2, radius + 6, Path.Direction.CCW);
        // DIFFERENCE keeps only the canvas outside the circle, so drawColor below paints around
        // it, and the extra 6 pixels leave an unpainted ring between the overlay and the slices.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        //设置画布颜色渲染
        canvas.drawColor(progressBackground);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();

        if (radius != -1) {
            if (getVisibility() == View.VISIBLE) {
                //计算进度
                float progressAngle;
                // A max of 0 or less, or a negative progress, counts as no progress, so the
                // background slice covers the whole circle.
                if (max > 0 && progress >= 0) {
                    progressAngle = ((float) progress / max) * 360;
                } else {
                    progressAngle = 0;
                }
                //空心圆圈
                Paint paintc = new Paint();
                paintc.setAntiAlias(true);
                paintc.setColor(progressBackground);
                RectF oval = new RectF(((float) getWidth() - radius * 2) / 2, ((float) getHeight() - radius * 2) / 2,
                        getWidth() - ((float) getWidth() - radius * 2) / 2, getHeight() - ((float) getHeight() - radius * 2) / 2);
                // Angle 270 is the top in canvas degrees and a negative sweep runs
                // counterclockwise; with max 100 and progress 25, progressAngle is 90, so this
                // slice covers 270 degrees counterclockwise from the top and the next one covers
                // the 90 degrees clockwise to the right side.
                canvas.drawArc(oval, 270, progressAngle - 360, true, paintc);
                //圆圈
                Paint paint = new Paint();
                paint.setColor(progressColor);
                RectF oval1 = new RectF(((float) getWidth() - radius * 2) / 2, ((float) getHeight() - radius * 2) / 2,
                        getWidth() - ((float) getWidth() - radius * 2) / 2, getHeight() - ((float) getHeight() - radius * 2) / 2);
                canvas.drawArc(oval1, 270, progressAngle, true, paint);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Redraws on becoming visible because onDraw skips the slices while the view is not
        // visible.
        if (visibility == VISIBLE)
            invalidate();
    }

    /**
     * 设置半径
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * 设置背景颜色
     *
     * @param backgroundColor 应为 Color.XXX
     */
    public void setProgressBackground(int backgroundColor) {
        this.progressBackground = backgroundColor;
    }

    /**
     * 设置圆心进度圈颜色
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    /**
     * 设置最大值
     **/
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * 设置当前值
     **/
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
