/*
 * Collects a feedback message and a contact string from two text fields and sends them to the
 * server through HttpFeedBack. The submit handler first checks that both fields are non-empty. It
 * then checks that the contact matches the isPhone, isQq or isEmail pattern through matchPattern,
 * and only then calls submitFeedBack. The `comment` field is written by the click handler and read
 * by submitFeedBack, so it must be set before each submission. A successful reply closes the
 * screen, while an error leaves it open.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.beldarix.application.EbookApplication;
import com.beldarix.http.HttpFeedBack;
import com.beldarix.http.HttpListener;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedBackActivity extends Activity {
    //获取意见内容
    private String comment;
    //联系方式是否匹配
    private boolean matched;
    private String userToken;
    //意见联系反馈
    private HttpFeedBack feedBackHttp;
    //返回
    private ImageView backView;
    private EditText commentEdit, contactEdit;
    private Button submitButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EbookApplication.getInstance();
        EbookApplication.onAppStart(FeedBackActivity.this);
        setContentView(ResourceUtil.getLayoutId(FeedBackActivity.this, "ebook_feedback"));
        // Views must be looked up before setListeners attaches handlers to them, or the handlers
        // would be set on null references.
        initViews();
        initHttp();
        setListeners();
    }

    private void initViews() {
        backView = (ImageView) findViewById(ResourceUtil.getIdResId(FeedBackActivity.this, "iv_back"));
        commentEdit = (EditText) findViewById(ResourceUtil.getIdResId(FeedBackActivity.this, "et_comment"));
        contactEdit = (EditText) findViewById(ResourceUtil.getIdResId(FeedBackActivity.this, "et_info"));
        submitButton = (Button) findViewById(ResourceUtil.getIdResId(FeedBackActivity.this, "button"));
    }

    private void initHttp() {
        feedBackHttp = new HttpFeedBack(FeedBackActivity.this);
    }

    private void setListeners() {

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedBackActivity.this.finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submission runs only when DoubleClick.isFastDoubleClick() returns false, so
                // a rapid second tap sends nothing.
                if (!DoubleClick.isFastDoubleClick()) {
                    comment = commentEdit.getText().toString();
                    String contact = contactEdit.getText().toString();
                    userToken = SharedPreferencesUtils.getToken(FeedBackActivity.this);
                    // Checks run in order: empty feedback, empty contact, then the three contact
                    // patterns. The first pattern that matches sends the feedback, and a contact
                    // matching none of them shows an error toast.
                    if (comment.length() == 0) {
                        Toast.makeText(FeedBackActivity.this, "亲,请输入意见内容！", Toast.LENGTH_SHORT).show();
                    } else if (contact.length() == 0) {
                        Toast.makeText(FeedBackActivity.this, "亲,请留下联系方式!", Toast.LENGTH_SHORT).show();
                    } else if (isPhone(contact)) {
                        submitFeedBack(contact);
                    } else if (isQq(contact)) {
                        submitFeedBack(contact);
                    } else if (isEmail(contact)) {
                        submitFeedBack(contact);
                    } else {
                        Toast.makeText(FeedBackActivity.this, "亲，联系方式错误！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Compiles re and tests the whole contact string with matches(), so the pattern must cover the
     * full input, not just a prefix. A bad pattern or any other exception yields false. The result
     * is also kept in the shared `matched` field, which each call overwrites.
     */
    private boolean matchPattern(String contact, String re) {
        try {
            Pattern pattern = Pattern.compile(re);
            Matcher matcher = pattern.matcher(contact);
            matched = matcher.matches();
        } catch (Exception ex) {
            matched = false;
        }
        return matched;
    }

    private boolean isEmail(String contact) {
        String re = "^[a-zA-Z_0-9]+@[a-zA-Z0-9]+(\\.[a-zA-Z]{1,3})+";
        return matchPattern(contact, re);
    }

    private boolean isPhone(String contact) {
        // Requires eleven digits in total, a three-digit prefix from the listed groups plus eight
        // digits: "13812345678" matches, while the ten-digit "1381234567" does not.
        String re = "^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(18[0-9]))\\d{8}";
        return matchPattern(contact, re);
    }

    private boolean isQq(String contact) {
        // Five to ten digits with no leading zero: "12345" matches, but "01234" and "1234" do not.
        String re = "^[1-9][0-9]{4,9}";
        return matchPattern(contact, re);
    }

    /**
     * 发送意见、反馈
     */
    private void submitFeedBack(String contact) {
        // onSuccess shows the server text, or a parse-error message when it is null, and closes
        // the screen. onError only shows err, keeping the entered text so the user can try again.
        HttpListener.feedBackListener listener = new HttpListener.feedBackListener() {

            @Override
            public void onSuccess(String feedback) {
                if (feedback != null) {
                    Toast.makeText(FeedBackActivity.this, feedback, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FeedBackActivity.this, "意见反馈解析异常", Toast.LENGTH_SHORT).show();
                }
                FeedBackActivity.this.finish();
            }

            @Override
            public void onError(String err) {
                Toast.makeText(FeedBackActivity.this, err, Toast.LENGTH_SHORT).show();
            }
        };
        // Sends the `comment` field captured by the click handler together with the contact that
        // passed validation.
        feedBackHttp.submitFeedBack(listener, comment, contact);
    }

}
