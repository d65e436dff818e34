/*
 * Presents a dialog with four chapter-error choices and a close option, and turns each choice into
 * one call on chapterErrorTypeListener. The views are looked up in onCreate, which runs when the
 * dialog is first created for showing, and bindListeners must follow initViews because it uses
 * those views. The choice handlers do not dismiss the dialog; only the close option does, and
 * touches outside it are ignored.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

public class ChapterErrorTypeDialog extends Dialog {
    private TextView typesettingView, repeatView, missingView, garbledView, closeView;

    /**
     * Must be set through setListener before any choice is tapped, because the four handlers call
     * it without a null check.
     */
    private chapterErrorTypeListener listener;//监听点击事件的接口

    public ChapterErrorTypeDialog(Context context) {
        // The theme id is looked up by the name "AddDialog" through ResourceUtil.
        super(context, ResourceUtil.getStyleId(context, "AddDialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setContentView(ResourceUtil.getLayoutId(getContext(), "chapter_error_type_dialog"));
        initViews();
        bindListeners();
    }

    private void initViews() {
        typesettingView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tvTypesetting"));
        repeatView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tvRepeat"));
        missingView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tvMissing"));
        garbledView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tvGarbled"));
        closeView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tvClose"));
    }

    private void bindListeners() {
        // 排版问题
        typesettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reporting, and any closing of the dialog, are left to the listener; the dialog
                // stays on screen after this call.
                listener.onTypesettingClicked();
            }
        });
        // 内容重复
        repeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRepeatClicked();
            }
        });
        // 内容缺失
        missingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMissingClicked();
            }
        });
        // 错别字多
        garbledView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGarbledClicked();
            }
        });
        // 取消
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling the listener, so the caller is not told about a cancelled
                // report.
                dismiss();
            }
        });
    }

    public void setListener(chapterErrorTypeListener listener) {
        this.listener = listener;
    }

    /**
     * 1、排版问题,点击触发回调执行上报排版问题的接口
     * 2、内容重复,点击触发回调执行上报内容重复的接口
     * 3、内容缺失,点击触发回调执行上报内容缺失的接口
     * 4、错别字多,点击触发回调执行上报错别字多的接口
     */
    public interface chapterErrorTypeListener {
        /**
         * Each method matches exactly one of the four choice views; the close view has no
         * callback.
         */
        void onTypesettingClicked();

        void onRepeatClicked();

        void onMissingClicked();

        void onGarbledClicked();
    }
}
