/*
 * Holds one reading theme: how its page background is obtained, two colors and several drawable
 * resource ids. The values are fixed at construction because the class has no setters.
 * getBackgroundDrawable is the only method that does work; it uses backgroundType to choose
 * between loading a resource drawable and asking UIHelper to build one. Every other method returns
 * its constructor value unchanged.
 */
package com.beldarix.read;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.beldarix.utils.UIHelper;

/**
 * 阅读主题：页面背景、文字颜色、电池/箭头/分割线/圆点图片
 */
public class ReadTheme {

    private int backgroundType;     // 0：背景是资源图片；其他：由UIHelper生成
    /**
     * For type 0 this is a drawable resource id; for any other type it is the argument passed to
     * UIHelper.getBackgroundDrawable.
     */
    private int backgroundResId;
    private int textColor;
    private int fontColor;
    private int batteryResId;
    private int arrowResId;
    private int dividerResId;
    private int roundBackground;

    public ReadTheme(int backgroundType, int backgroundResId, int textColor, int fontColor,
                     int batteryResId, int arrowResId, int dividerResId, int roundBackground) {
        this.backgroundType = backgroundType;
        this.backgroundResId = backgroundResId;
        this.textColor = textColor;
        this.fontColor = fontColor;
        this.batteryResId = batteryResId;
        this.arrowResId = arrowResId;
        this.dividerResId = dividerResId;
        this.roundBackground = roundBackground;
    }

    /**
     * 页面背景
     */
    public Drawable getBackgroundDrawable(Context context) {
        if (backgroundType == 0) {
            // Uses the Resources.getDrawable overload that takes no theme.
            return context.getResources().getDrawable(backgroundResId);
        }
        return UIHelper.getBackgroundDrawable(backgroundResId);
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBatteryResId() {
        return batteryResId;
    }

    public int getArrowResId() {
        return arrowResId;
    }

    public int getDividerResId() {
        return dividerResId;
    }

    public int getRoundBackground() {
        return roundBackground;
    }
}
