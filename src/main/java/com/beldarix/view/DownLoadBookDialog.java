/*
 * A continue-or-cancel prompt built in onCreate from a named layout. It is not cancelable, so Back
 * and outside touches cannot close it. Its two buttons only call the listener, which is read at
 * tap time.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

/**
 * 下载中切换到移动网络时询问是否继续下载的对话框，按钮只通知监听者，由监听者关闭对话框
 */
public class DownLoadBookDialog extends Dialog {

    private TextView continueView, cancelView;
    private DialogListener listener;

    public DownLoadBookDialog(Context context) {
        // Uses the same named style as the other prompt dialogs.
        super(context, ResourceUtil.getStyleId(context, "AddDialog"));
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "download_book_dialog"));
        // 必须选一个：继续或取消
        setCancelable(false);
        // Views are found by resource-id name after setContentView; the layout must define both
        // ids for the click wiring below to work.
        continueView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_download_continue"));
        cancelView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_download_cancel"));
        continueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener a tap does nothing, and because the dialog cannot be cancelled
                // it stays open until code dismisses it.
                if (listener != null) {
                    listener.onContinue();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public interface DialogListener {
        void onContinue();

        void onCancel();
    }
}
