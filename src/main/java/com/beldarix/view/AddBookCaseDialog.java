/*
 * Inflates a named layout in onCreate and wires its two text views to a listener. Taps never
 * dismiss the dialog here; the listener decides what happens.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

/**
 * 退出阅读时询问是否把本书加入书架的对话框，按钮只通知监听者，由监听者关闭对话框
 */
public class AddBookCaseDialog extends Dialog {

    private TextView confirmView, cancelView;
    private DialogListener listener;

    public AddBookCaseDialog(Context context) {
        // The style is looked up by resource name and shared with the other prompt dialogs.
        super(context, ResourceUtil.getStyleId(context, "AddDialog"));
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "add_bookcase_dialog"));
        // Only outside touches are blocked; Back still cancels, because the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
        // Views exist only after setContentView, so the lookups and click listeners are set here
        // rather than in the constructor.
        confirmView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_add_bookcase_confirm"));
        cancelView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_add_bookcase_cancel"));
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, so it can be set before or after show; with
                // none set, the tap does nothing and the dialog stays open.
                if (listener != null) {
                    listener.onConfirm();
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
        void onConfirm();

        void onCancel();
    }
}
