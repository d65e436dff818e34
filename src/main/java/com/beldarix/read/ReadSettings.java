/*
 * Stores each reader preference (text size, theme index, line spacing, night flags, auto-read
 * interval, brightness) as a keyed value through SharedPreferencesUtils, and each getter supplies
 * its own default when the key has never been written. Apart from the default text size, the
 * object keeps nothing in fields: every getter reads the store and every setter writes to it at
 * once. Paragraph spacing is not stored at all but is derived from line spacing and text size on
 * each call.
 */
package com.beldarix.read;

import android.content.Context;

import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;

/**
 * 阅读器设置：字号、主题、行距/段距、夜间模式、自动阅读速度、亮度、夜间开关。
 * 全部保存在SharedPreferences中，菜单(getReadConfig)和阅读页(getReadSettings)共用同一个实例。
 */
public class ReadSettings {

    /**
     * These keys are the stored identity of each setting, so renaming one makes the value already
     * saved under the old key unreachable.
     */
    private static final String KEY_TEXT_SIZE = "read_text_size";
    private static final String KEY_THEME_INDEX = "read_theme_index";
    private static final String KEY_LINE_SPACING = "read_line_spacing";
    private static final String KEY_NIGHT_MODE = "read_night_mode";
    private static final String KEY_AUTO_READ_SPEED = "read_auto_speed";
    private static final String KEY_BRIGHTNESS = "read_brightness";
    private static final String KEY_USE_SYSTEM_BRIGHTNESS = "read_use_system_brightness";
    private static final String KEY_NIGHT_SWITCH = "read_night_switch";

    private SharedPreferencesUtils prefs;
    /**
     * Resolved once at construction from a dimension resource, so a later configuration change
     * does not update it.
     */
    private int defaultTextSize;

    public ReadSettings(Context context) {
        this.prefs = SharedPreferencesUtils.getInstance(context);
        // 默认字号(像素)与阅读页的默认字号一致
        this.defaultTextSize = context.getResources().getDimensionPixelSize(
                ResourceUtil.getDimenId(context, "reading_board_default_text_size"));
    }

    // 字号(像素)
    public int getTextSize() {
        // Returns the saved pixel size, or defaultTextSize while nothing has been saved.
        return prefs.getInt(KEY_TEXT_SIZE, defaultTextSize);
    }

    public void setTextSize(int textSize) {
        prefs.putInt(KEY_TEXT_SIZE, textSize);
    }

    // 主题序号 0羊皮纸 1灰 2绿 3蓝 4紫
    public int getThemeIndex() {
        return prefs.getInt(KEY_THEME_INDEX, 0);
    }

    public void setThemeIndex(int themeIndex) {
        prefs.putInt(KEY_THEME_INDEX, themeIndex);
    }

    // 行间距(像素, 10..50)
    public int getLineSpacing() {
        // Falls back to 20 pixels until the user has set a value.
        return prefs.getInt(KEY_LINE_SPACING, 20);
    }

    public void setLineSpacing(int lineSpacing) {
        prefs.putInt(KEY_LINE_SPACING, lineSpacing);
    }

    // 段间距(像素)：比行间距多出半行的留白
    public int getParagraphSpacing() {
        // Example: line spacing 20 and text size 36 give 20 + 18 = 38; the integer division drops
        // the half pixel, so text size 37 also adds 18.
        return getLineSpacing() + getTextSize() / 2;
    }

    public boolean isNightMode() {
        return prefs.getBoolean(KEY_NIGHT_MODE, false);
    }

    public void setNightMode(boolean nightMode) {
        prefs.putBoolean(KEY_NIGHT_MODE, nightMode);
    }

    // 自动阅读翻页间隔(毫秒)
    public int getAutoReadSpeed() {
        // The default of 10000 ms means one page turn every ten seconds.
        return prefs.getInt(KEY_AUTO_READ_SPEED, 10000);
    }

    public void setAutoReadSpeed(int speed) {
        prefs.putInt(KEY_AUTO_READ_SPEED, speed);
    }

    // 屏幕亮度 0.01..1
    public float getBrightness() {
        // Falls back to 0.5 when no brightness has been saved.
        return prefs.getFloat(KEY_BRIGHTNESS, 0.5f);
    }

    public void setBrightness(float brightness) {
        prefs.putFloat(KEY_BRIGHTNESS, brightness);
    }

    public boolean isUseSystemBrightness() {
        // Defaults to true, unlike both night flags, which default to false.
        return prefs.getBoolean(KEY_USE_SYSTEM_BRIGHTNESS, true);
    }

    public void setUseSystemBrightness(boolean useSystemBrightness) {
        prefs.putBoolean(KEY_USE_SYSTEM_BRIGHTNESS, useSystemBrightness);
    }

    public boolean isNightSwitchOn() {
        // Kept under its own key, separate from KEY_NIGHT_MODE, so the two flags are saved and
        // read independently.
        return prefs.getBoolean(KEY_NIGHT_SWITCH, false);
    }

    public void setNightSwitchOn(boolean nightSwitchOn) {
        prefs.putBoolean(KEY_NIGHT_SWITCH, nightSwitchOn);
    }
}
