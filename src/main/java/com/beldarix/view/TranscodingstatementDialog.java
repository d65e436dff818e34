/*
 * A statement dialog that fills a scrollable text view with the app name followed by a statement
 * string resource. It offers a close icon and two text links. The close icon always dismisses the
 * dialog. Each link dismisses it and notifies the DialogListener, but only when a listener is set;
 * otherwise the link does nothing. Views are found partly through generated R ids and partly by
 * name through ResourceUtil.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dmand.bookapp.R;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.Utils;

/**
 * 转码声明对话框
 */
public class TranscodingstatementDialog extends Dialog {

    protected ImageView closeButton;
    protected TextView titleView;
    protected TextView contentView;
    protected TextView statementView,viewPageView;
    private DialogListener listener;

    public TranscodingstatementDialog(Context context) {
        super(context, ResourceUtil.getStyleId(context, "UpdateApkDialog"));
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "transcoding_statement_dialog"));
        this.setCanceledOnTouchOutside(false);
        closeButton = (ImageView) findViewById(R.id.iv_dialog_cancle);
        // Bringing the close icon to the front draws it above any sibling that overlaps it.
        closeButton.bringToFront();
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.ts_content);
        // The movement method lets the TextView scroll long text by itself, without a ScrollView.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentView.setText(buildContent(getContext(),contentView));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        statementView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_statement"));
        viewPageView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_view_page"));
        this.statementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the link is inert and the dialog stays open.
                if (listener != null) {
                    listener.onStatementClick();
                    // This link notifies before dismissing; the view-page link below dismisses
                    // first.
                    dismiss();
                }
            }
        });
        this.viewPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    dismiss();
                    listener.onViewPageClick();
                }
            }
        });
    }

    /**
     * Four spaces indent the first line, then the app name runs straight into the resource text
     * with no separator. For example, name "A" and text "B" give "    AB".
     */
    private String buildContent(Context context,TextView content) {
        String name = Utils.getAppName(context);
        StringBuffer sb = new StringBuffer();
        String s =   context.getResources().getString(ResourceUtil.getStringId(context,"tv_statement_content_str"));
        sb.append("    ").append(name).append(s);
        return sb.toString();
    }

    public interface DialogListener {

        void onStatementClick();
        void onViewPageClick();
    }
}
