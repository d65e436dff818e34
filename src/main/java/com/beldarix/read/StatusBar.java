/*
 * Remembers the last page range and typeface, works out the chapter name and the percentage of the
 * chapter read, and passes both to the activity's info bar header. refresh repeats the stored
 * values; before any update, pageEnd is 0, so a chapter with content shows 0.0%.
 */
package com.beldarix.read;

import android.graphics.Typeface;

import com.beldarix.activity.ReadBaseActivity;
import com.beldarix.bean.BookChapter;

import java.text.DecimalFormat;

/**
 * 阅读页状态栏：每画完一页，把章节名和本章阅读百分比交给信息栏
 */
public class StatusBar {

    private ReadBaseActivity activity;
    /**
     * Keeps one decimal place, so a percentage of 25 prints as 25.0.
     */
    private DecimalFormat format = new DecimalFormat("0.0");
    private int pageStart;
    private int pageEnd;
    private Typeface typeface;

    public StatusBar(ReadBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * @param pageStart 当前页在章节中的起始字符位置
     * @param pageEnd   当前页在章节中的结束字符位置
     * @param typeface  阅读字体
     */
    public void update(int pageStart, int pageEnd, Typeface typeface) {
        this.pageStart = pageStart;
        this.pageEnd = pageEnd;
        this.typeface = typeface;
        ReadPanel panel = activity.getInfoBar();
        // The values are stored before this check, so a later refresh still works once the info
        // bar exists.
        if (panel == null) {
            return;
        }
        String chapterName = null;
        String progress = null;
        BookChapter chapter = activity.getPageFactory() == null ? null
                : activity.getPageFactory().getCurrentChapter();
        if (chapter != null) {
            chapterName = chapter.getChaptername();
            String content = chapter.getChaptercontent();
            if (content != null && content.length() > 0) {
                // 例：本章1000字，本页结束于250字，显示25.0%
                float percent = Math.min(pageEnd, content.length()) * 100f / content.length();
                progress = format.format(percent) + "%";
            }
        }
        panel.updateHeader(chapterName, progress, typeface);
    }

    /**
     * 用上一次的页面位置重新刷新(每分钟更新时间)
     */
    public void refresh() {
        update(pageStart, pageEnd, typeface);
    }
}
