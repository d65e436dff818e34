/*
 * Runs the chapter switching panel: previous and next buttons, a seek bar indexed by chapter, and
 * a label with the chapter title and percent. The constructor order matters: views are bound, then
 * the seek bar maximum is set from the catalog count, and only then is the current chapter shown,
 * since the percent divides by that maximum. Each move resolves a target index in the
 * ReadingBookData catalog list, asks the activity to scroll there, and writes the target id back
 * to readActivity.currentCatalogId, where later moves start from.
 */
package com.beldarix.read;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.Strings;

import java.text.DecimalFormat;
import java.util.List;

public class ReadSwitchPreNextChapter implements
        SeekBar.OnSeekBarChangeListener {

    // 章节切换面板布局
    private LinearLayout switchLayout;
    // 上一章
    private TextView prePageView;
    // 下一章
    private TextView nextPageView;
    // 章节进度条
    private SeekBar chapterSeekBar;
    // 章节名
    private TextView chapterNameView;
    // 章节进度
    private TextView progressView;

    /**
     * Shown while the seek bar is being dragged, and hidden again by both show and hide.
     */
    private LinearLayout topLayout;

    private ReadActivity readActivity;

    // 上一个章节
    private final int DIRECTION_PREV = 0;
    // 下一个章节
    private final int DIRECTION_NEXT = 1;
    // 当前章节
    private final int DIRECTION_CURRENT = 2;

    public ReadSwitchPreNextChapter(ReadActivity readActivity) {
        this.readActivity = readActivity;
        bindViews();
        setupListeners();
        loadCurrentChapter();
    }

    private void bindViews() {
        switchLayout = (LinearLayout) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "ll_switch_prenext_page"));
        prePageView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "tv_pre_page"));
        nextPageView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "tv_next_page"));
        chapterSeekBar = (SeekBar) readActivity
                .findViewById(ResourceUtil.getId(readActivity, "sBar"));
        chapterNameView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "tv_chapter_name"));
        progressView = (TextView) readActivity
                .findViewById(ResourceUtil.getId(readActivity,
                        "tv_chapter_progress"));
        topLayout = (LinearLayout) readActivity
                .findViewById(ResourceUtil.getId(readActivity, "ll_top"));
    }

    /**
     * 初始化显示当前正在阅读的章节
     */
    private void loadCurrentChapter() {
        switchChapter(DIRECTION_CURRENT);
    }

    /**
     * 章节进度条和上一章节下一章节的事件监听
     */
    private void setupListeners() {
        if (prePageView != null) {
            prePageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switchChapter(DIRECTION_PREV);
                }
            });
        }
        if (nextPageView != null) {
            nextPageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switchChapter(DIRECTION_NEXT);
                }
            });
        }
        if (chapterSeekBar != null) {

            // 设置进度条最大值
            int max = 1;
            List<BookCatalog> catalogs = ReadingBookData
                    .getInstance().getCatalogs();
            if (catalogs != null && catalogs.size() > 0) {
                // The maximum is size - 1 so that the progress equals a catalog index. One chapter
                // gives 0; no catalogs leave it at 1.
                max = catalogs.size() - 1;
            }
            chapterSeekBar.setMax(max);
            chapterSeekBar.setOnSeekBarChangeListener(this);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (topLayout != null) {
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        List<BookCatalog> catalogs = ReadingBookData
                .getInstance().getCatalogs();
        if (catalogs != null && catalogs.size() > 0) {
            int progress = seekBar.getProgress();
            BookCatalog catalog = catalogs.get(progress);
            // DIRECTION_PREV here only serves as a value other than DIRECTION_CURRENT, so that the
            // reader scrolls to the chosen chapter. The index used is the seek progress itself.
            showChapter(catalog, progress, DIRECTION_PREV);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    /**
     * 返回当前的章节ID
     */
    private String getCurrentChapterId() {
        return readActivity.currentCatalogId;
    }

    /**
     * Finds chapterId among the catalogs that have non-empty ids, then steps one place in the
     * given direction, clamped to the list. With 10 chapters, index 0 with PREV stays 0, index 9
     * with NEXT stays 9, and index 4 with NEXT gives 5. An unknown id or an empty list gives 0,
     * and DIRECTION_CURRENT returns the found index unchanged.
     */
    private int getTargetIndex(String chapterId, int direction) {
        List<BookCatalog> catalogs = ReadingBookData
                .getInstance().getCatalogs();
        int current = 0;
        if (catalogs != null && catalogs.size() > 0) {
            // 当前章节所处的位置
            int found = -1;
            for (BookCatalog catalog : catalogs) {
                String catalogId = catalog.getId();
                if (!Strings.isEmpty(catalogId) && chapterId.equals(catalogId)) {
                    found = catalogs.indexOf(catalog);
                    break;
                }
            }
            // 找不到当前章节时返回第一个位置
            if (found < 0) {
                return current;
            }
            current = found;
            // 需要读取的章节位置
            if (direction == DIRECTION_PREV) {
                // 当前章节的位置减去一个位置
                if (current - 1 < 0) {
                    current = 0;
                } else {
                    current = current - 1;
                }
            }

            if (direction == DIRECTION_NEXT) {
                if (current + 1 < catalogs.size()) {
                    current = current + 1;
                }
            }
        }
        return current;
    }

    /**
     * 切换章节
     *
     * @param direction 切换方向
     */
    private void switchChapter(int direction) {

        List<BookCatalog> catalogs = ReadingBookData
                .getInstance().getCatalogs();
        // Nothing happens until catalogs are loaded and the activity has a current chapter id; the
        // id check also keeps getTargetIndex from calling equals on null.
        if (catalogs == null) {
            return;
        }
        String currentChapterId = getCurrentChapterId();// 当前章节的ID
        if (currentChapterId == null) {
            return;
        }

        int targetIndex = getTargetIndex(currentChapterId, direction);
        BookCatalog targetCatalog = ReadingBookData
                .getInstance().getCatalogAt(targetIndex);
        showChapter(targetCatalog, targetIndex, direction);
    }

    private void showChapter(BookCatalog targetCatalog, int targetIndex,
                             int direction) {
        // Only the current direction skips scrolling, because the reader is already at that
        // chapter.
        if (direction != DIRECTION_CURRENT) {
            readActivity.scrollToCatalog(
                    targetCatalog, false);
        }

        // 保存当前正在阅读的章节ID
        readActivity.currentCatalogId = targetCatalog.getId();

        if (chapterNameView != null) {
            chapterNameView.setText(targetCatalog.getTitle());
        }
        // 设置进度
        float progress = (float) targetIndex
                / (float) Math.max(chapterSeekBar.getMax(), 1) * 100;
        // The percent is the index over the maximum, with the maximum raised to at least 1 so a
        // single chapter does not divide by zero. For example, index 25 with a maximum of 50
        // prints 50.0% in this one-decimal format.
        DecimalFormat percentFormat = new DecimalFormat("0.0");
        if (progressView != null) {
            progressView.setText(percentFormat.format(progress) + "%");
        }
        // 改变滚动条
        chapterSeekBar.setProgress(targetIndex);
    }

    /**
     * 显示上一章节下一章节的底盘
     */
    public void show() {
        // 翻页、音量键或自动阅读换了章节，进度条跟着当前章节
        loadCurrentChapter();
        if (switchLayout != null) {
            switchLayout.setVisibility(View.VISIBLE);
        }
        // The top layout stays hidden until the seek bar is touched.
        topLayout.setVisibility(View.GONE);
    }

    public void hide() {
        if (switchLayout != null) {
            switchLayout.setVisibility(View.GONE);
        }
        topLayout.setVisibility(View.GONE);
    }
}
