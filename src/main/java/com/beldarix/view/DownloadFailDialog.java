/*
 * Shows a download failure message in a dialog that the confirm view or the back key closes;
 * outside taps do nothing. The message given to the constructor is kept in a field and set on
 * contentView in onCreate, after the layout is inflated. titleView is public and keeps the
 * layout's text unless the caller changes it after creation.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

/**
 * 下载失败时弹出提示信息的对话框
 */
public class DownloadFailDialog extends Dialog {
    public TextView titleView, contentView;
    private TextView confirmView;
    private String message = "";

    public DownloadFailDialog(Context context, String content) {
        super(context, ResourceUtil.getStyleId(context, "DownloadFailDialog"));
        message = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "downloadfail_dialog"));
        setCanceledOnTouchOutside(false);

        titleView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "tv_title"));
        contentView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "content"));
        confirmView = (TextView) findViewById(ResourceUtil.getIdResId(getContext(), "comfire"));

        contentView.setText(message);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
