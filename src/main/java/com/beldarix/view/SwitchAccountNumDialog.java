/*
 * A confirm/cancel dialog whose style, layout and view ids are looked up by name through
 * ResourceUtil. Its two buttons only forward clicks to an optional DialogListener and do not
 * dismiss the dialog themselves.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

public class SwitchAccountNumDialog extends Dialog {

    /**
     * These public view fields stay null until onCreate runs when the dialog is first shown, so
     * callers can set text only after show().
     */
    public Button confirmButton;
    public Button cancelButton;
    public TextView titleView;
    public TextView contentView;
    private DialogListener listener;

    public SwitchAccountNumDialog(Context context) {
        super(context, ResourceUtil.getStyleId(context, "switchNumDialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "dialog_switch_acountnum"));
        // Touches outside the dialog leave it open.
        this.setCanceledOnTouchOutside(false);
        confirmButton = (Button) findViewById(ResourceUtil.getIdResId(getContext(), "dialog_switch"));
        cancelButton = (Button) findViewById(ResourceUtil.getIdResId(getContext(), "dialog_cancle"));
        titleView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_title"));
        contentView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "content"));
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a tap does nothing.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * The caller implements both callbacks and decides whether to dismiss.
     */
    public interface DialogListener {

        void onConfirm();

        void onCancel();
    }
}
