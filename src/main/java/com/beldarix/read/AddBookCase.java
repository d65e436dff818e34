/*
 * Shows a confirm dialog over the reading screen and, on confirm, asks the server to add the
 * current book to the bookcase. One shared instance keeps the activity, book id, book name and
 * dialog from the latest start call. Both confirm and cancel end in closeDialog, which tells the
 * activity it is done and dismisses the dialog.
 */
package com.beldarix.read;

import android.content.Intent;
import android.widget.Toast;

import com.beldarix.activity.ReadActivity;
import com.beldarix.http.HttpAddBookCase;
import com.beldarix.http.HttpListener;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.view.AddBookCaseDialog;

/**
 * 加入书架类 用于显示加入书架对话框
 */
public class AddBookCase implements AddBookCaseDialog.DialogListener {

    private AddBookCaseDialog dialog;
    private ReadActivity readActivity;
    private String bookId;
    private String bookName;

    /**
     * The holder class is loaded only on first access, so the instance is created lazily.
     */
    public static AddBookCase getInstance() {
        return SingletonHolder.instance;
    }

    private AddBookCase() {

    }

    /**
     * 加入加入书架对话框和实现对话框事件回调接口
     */
    public void start(ReadActivity readActivity, String bookId, String bookName) {
        this.readActivity = readActivity;
        this.bookId = bookId;
        this.bookName = bookName;
        showDialog();
    }

    /**
     * 显示加入书架对话框
     */
    private void showDialog() {
        dialog = new AddBookCaseDialog(readActivity);
        dialog.setDialogListener(this);
        dialog.show();
    }

    /**
     * 对话框确定按钮点击监听事件回调接口实现
     */
    @Override
    public void onConfirm() {
        new HttpAddBookCase(readActivity).startAddBookCase(
                createBookcaseListener(), bookId, bookName);
    }

    /**
     * 对话框取消按钮点击监听事件回调接口实现
     */
    @Override
    public void onCancel() {
        closeDialog();
    }

    /**
     * 加入书架成功与否的回调事件
     */
    private HttpListener.addBookcaseListener createBookcaseListener() {

        // Success broadcasts the bookcase-update action so listeners can refresh; failure shows a
        // short toast. The dialog closes in both cases.
        return new HttpListener.addBookcaseListener() {

            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    readActivity.sendBroadcast(new Intent(
                            "com.ebookcase.action").putExtra(
                            "isUpdateBookcase", true));
                } else {
                    Toast.makeText(
                            readActivity,
                            readActivity.getString(ResourceUtil.getStringId(
                                    readActivity, "add_fail")),
                            Toast.LENGTH_SHORT).show();
                }
                closeDialog();
            }
        };
    }

    /**
     * 关闭对话框
     */
    private void closeDialog() {
        if (readActivity != null) {
            readActivity.onAddBookCaseDone();
        }
        dialog.dismiss();
    }

    private static class SingletonHolder {
        private static AddBookCase instance = new AddBookCase();
    }
}
