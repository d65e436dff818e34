/*
 * A one-button notice dialog: its confirm button hands the tap to the listener when one is set,
 * and otherwise the dialog dismisses itself.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

/**
 * 没有网络时的提示对话框，只有一个确定按钮
 */
public class JudgeNetDialog extends Dialog {

    private TextView confirmView;
    private DialogListener listener;

    public JudgeNetDialog(Context context) {
        super(context, ResourceUtil.getStyleId(context, "AddDialog"));
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "judge_net_dialog"));
        // Outside touches do not close it, but Back still does.
        setCanceledOnTouchOutside(false);
        // Found by resource-id name, which works only after setContentView.
        confirmView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_judge_net_confirm"));
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A set listener takes over closing: the dialog is not dismissed here, so the
                // listener must call dismiss itself.
                if (listener != null) {
                    listener.onConfirm();
                } else {
                    dismiss();
                }
            }
        });
    }

    public interface DialogListener {
        void onConfirm();
    }
}
