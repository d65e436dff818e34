/*
 * A dialog that shows an update's title and a '#'-separated list of changes taken from
 * UpdateApkInfo, and starts the update from its button. The constructor copies the info fields.
 * onCreate finds the views, wires the buttons, fills the text and then blocks dismissal by back
 * key or outside touch. The close icon stays visible only when the force flag is "0". Both buttons
 * call the listener without a null check, so setDialogListener must come before the dialog is
 * shown.
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dmand.bookapp.R;
import com.beldarix.activity.UpdateApkActivity;
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.UpdateApkUtil;

/**
 * APK更新对话框
 */
public class UpdateApkDialog extends Dialog {

    protected Button updateButton;
    protected ImageView closeButton;
    protected TextView titleView;
    protected TextView contentView;
    private String title;
    private String content;
    /**
     * This is kept as the raw string; only "0" counts as optional.
     */
    private String isForceUpdate;
    private String downloadUrl;

    private UpdateApkUtil apkUtil;
    private DialogListener listener;
    /**
     * The constructor's context is kept for startUpdate, which passes it to UpdateApkUtil or uses
     * it to launch UpdateApkActivity.
     */
    private Context context;

    public UpdateApkDialog(Context context, UpdateApkInfo info) {
        super(context, ResourceUtil.getStyleId(context, "UpdateApkDialog"));
        this.context = context;
        // info must be non-null, because its fields are read right away.
        loadInfo(info);
    }

    private void loadInfo(UpdateApkInfo info) {
        this.title = info.getTitle();
        this.content = info.getContent();
        this.isForceUpdate = info.getIsforceupdate();
        this.downloadUrl = info.getDownurl();
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "dialog_update_apk"));
        this.setCanceledOnTouchOutside(false);
        updateButton = (Button) findViewById(R.id.btn_dialog_update);
        closeButton = (ImageView) findViewById(R.id.iv_dialog_cancle);
        closeButton.bringToFront();
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.up_content);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpdate();
                // startUpdate runs before the listener is told.
                listener.onUpdate();
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClose();
            }
        });
        // The texts are applied only after the views are found, so setTitleText and setContentText
        // work only after onCreate.
        setTitleText(title);
        setContentText(content);
        hideCloseIfNotForced();
        this.setCanceledOnTouchOutside(false);
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first BACK press is consumed. Together with setCancelable(false) below, back
                // does not close the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        this.setCancelable(false);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setContentText(String content) {
        // For example, "#a#b" becomes "#● a#● b" and splits into "", "● a" and "● b". The loop
        // starts at 1, so any text before the first '#' is dropped, and each item's first
        // character, the bullet, is coloured red. content must be non-null.
        content = content.replace("#", "#● ");
        SpannableStringBuilder builder = new SpannableStringBuilder(); // 利用SpannableStringBuilder 拼接每一条内容
        for (int i = 1; i < content.split("#").length; i++) {
            SpannableString spannableString = new SpannableString(content.split("#")[i]);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED); // 设置字体颜色
            spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体颜色
            builder.append(spannableString);
        }
        contentView.setText(builder);
    }

    public void hideCloseIfNotForced() {
        // Any value other than "0", including null, hides the close icon.
        if (!"0".equals(isForceUpdate)) {
            this.closeButton.setVisibility(View.GONE);
        }
    }

    public void startUpdate() {
        // A URL containing ".apk" is handed to UpdateApkUtil; any other URL is the upgrade page,
        // shown in UpdateApkActivity (its web view hands .apk downloads to ACTION_VIEW).
        if (downloadUrl.contains(".apk")) {
            // The URL is passed to a new UpdateApkUtil, and nothing else is called on it here.
            apkUtil = new UpdateApkUtil(context, downloadUrl);
        }else {
            Intent intent = new Intent(context, UpdateApkActivity.class);
            intent.putExtra("downurl", downloadUrl);
            context.startActivity(intent);
        }
    }

    /**
     * onUpdate fires after startUpdate; onClose fires from the close icon, which does not dismiss
     * the dialog itself.
     */
    public interface DialogListener {

        void onUpdate();

        void onClose();
    }
}
