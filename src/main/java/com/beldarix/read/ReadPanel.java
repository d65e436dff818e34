/*
 * Holds the reading screen's header and footer views: chapter name, time, progress, battery and a
 * statement line. The views are looked up from the activity once, in the constructor. After that,
 * updateHeader, setProgressText and setBatteryLevel push values into them, and applyTheme recolors
 * them all with the theme's text color.
 */
package com.beldarix.read;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.beldarix.activity.ReadActivity;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.StringUtil;

import java.util.Date;

/**
 * 阅读界面的头部和底部信息面板
 *
 */
public class ReadPanel {

    private ReadActivity readActivity;
    private TextView chapterNameView;
    private TextView progressView;
    private TextView timeView;
    private TextView batteryView;
    private TextView statementView;
    /**
     * Two plain views that applyTheme fills with the theme text color.
     */
    private View viewOne;
    private View viewTwo;

    public ReadPanel(ReadActivity readActivity) {
        this.readActivity = readActivity;
        bindViews();
    }

    private void bindViews() {
        chapterNameView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(
                        readActivity, "tv_read_chapter_name"));
        progressView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "read_panle_progress"));
        timeView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "read_panle_time"));
        batteryView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "read_panle_battery"));
        statementView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity, "tv_statement"));
        viewOne = readActivity.findViewById(ResourceUtil.getId(
                readActivity, "view_one"));
        viewTwo = readActivity.findViewById(ResourceUtil.getId(
                readActivity, "view_two"));
    }

    /**
     * 更新头部信息
     *
     * @param chapterName 章节名称
     * @param progress    百分比进度
     */
    public void updateHeader(String chapterName, String progress,
                             Typeface typeface) {

        // The clock is read at call time, so the shown time only changes when updateHeader is
        // called again.
        String time = StringUtil.timeFormat.format(new Date());
        // A null or empty chapter name shows StringUtil.defaultValue, and the tab added when
        // setting the text indents the title.
        chapterName = StringUtil.isEmpty(chapterName) ? StringUtil.defaultValue
                : chapterName;

        chapterNameView.setTypeface(typeface);
        chapterNameView.setText("\t" + chapterName);
        timeView.setTypeface(typeface);
        timeView.setText(StringUtil.isEmpty(time) ? StringUtil.defaultValue
                : time);

        // A null progress leaves the previous progress text in place.
        if (progress != null) {
            setProgressText(progress);
        }
    }

    public void setProgressText(String progress) {
        progressView.setText(progress);
    }

    /**
     * 应用当前主题样式
     */
    public void applyTheme(ReadTheme theme) {
        progressView.setTextColor(theme.getTextColor());
        chapterNameView.setTextColor(theme.getTextColor());
        timeView.setTextColor(theme.getTextColor());
        batteryView.setTextColor(theme.getTextColor());
        // The battery view takes a background drawable from the theme, and the level text from
        // setBatteryLevel is shown on top of it.
        batteryView.setBackgroundResource(theme.getBatteryResId());
        viewOne.setBackgroundColor(theme.getTextColor());
        viewTwo.setBackgroundColor(theme.getTextColor());
        statementView.setTextColor(theme.getTextColor());
    }

    /**
     * 设置电池电量
     */
    public void setBatteryLevel(int battery) {
        // The level is shown as the bare number; for example, 80 becomes the text 80.
        batteryView.setText(String.valueOf(battery));
    }

}
