/*
 * Sends a chapter error report chosen from a ChapterErrorTypeDialog. The constructor builds the
 * dialog and the HttpBookError request and sets itself as the dialog's listener. The caller sets
 * the book and chapter ids and then calls showDialog. Each of the four choices submits its error
 * code with those ids, records a statistics event and closes the dialog.
 */
package com.beldarix.read;

import android.widget.Toast;

import com.beldarix.activity.ReadActivity;
import com.beldarix.http.HttpBookError;
import com.beldarix.http.HttpListener;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.view.ChapterErrorTypeDialog;

/*
        / 阅读时进行报错调用的
        */

public class ChapterTypeError implements
        ChapterErrorTypeDialog.chapterErrorTypeListener {
    /**
     * Error type codes passed to reportError, one per dialog choice.
     */
    private String typesettingCode = "3";
    private String repeatCode = "4";
    private String missingCode = "5";
    private String garbledCode = "6";

    private ReadActivity activity;
    private HttpBookError bookErrorRequest;
    private ChapterErrorTypeDialog errorTypeDialog;

    /**
     * Set by the caller before showDialog; if they are never set, the report is sent with null
     * ids.
     */
    private String bookId;
    private String chapterId;

    public ChapterTypeError(ReadActivity activity) {
        this.activity = activity;
        bookErrorRequest = new HttpBookError(this.activity);
        errorTypeDialog = new ChapterErrorTypeDialog(this.activity);
        errorTypeDialog.setListener(this);
    }

    @Override
    public void onTypesettingClicked() {
        reportError(bookId, chapterId, typesettingCode);
        reportAndDismiss();

    }

    @Override
    public void onRepeatClicked() {
        reportError(bookId, chapterId, repeatCode);
        reportAndDismiss();
    }

    @Override
    public void onMissingClicked() {
        reportError(bookId, chapterId, missingCode);
        reportAndDismiss();
    }

    @Override
    public void onGarbledClicked() {
        reportError(bookId, chapterId, garbledCode);
        reportAndDismiss();
    }

    /**
     * Runs after each submit call: logs the statistics event, then closes the dialog.
     */
    private void reportAndDismiss() {
        StatisticUtil.sendEvent(activity,
                StatisticUtil.chapterReportError, "章节报错");
        // 关闭报错弹框
        if (errorTypeDialog != null) {
            errorTypeDialog.dismiss();
        }
    }

    public void reportError(String bookId, String chapterId, String errorType) {
        // The reply appears as a toast: the success content when it is not null, or the error code
        // on failure.
        bookErrorRequest.submitError(new HttpListener.bookErrorListener() {
            @Override
            public void onSuccess(String content) {
                if (content != null) {
                    Toast.makeText(activity, content, Toast.LENGTH_SHORT)
                            .show();
                }

            }

            @Override
            public void onError(String errorCode) {
                Toast.makeText(activity, errorCode, Toast.LENGTH_SHORT).show();
            }
        }, bookId, chapterId, errorType);
    }

    public void showDialog() {
        if (errorTypeDialog != null) {
            errorTypeDialog.show();
        }
    }

    /**
     * 获取到当前的bookId
     *
     * @param bookId
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * 获取当前的章节Id用于报错
     *
     * @param chapterId
     */
    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

}
