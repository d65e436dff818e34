/*
 * Collects a username and password, checks them locally, then either binds the current guest
 * account (when the stored guest flag is set) or registers a new account, and on success logs
 * straight in with the same credentials. Control runs from the register button through
 * attemptRegister to bindTouristAccount or registerUser, then loginAfterRegister,
 * handleLoginResult and finally onLoginSuccess. The register button is disabled before any request
 * and the failure paths re-enable it, while loadingDialog is shared by the registration and login
 * callbacks. A successful login stores the session in preferences, clears the guest flag,
 * broadcasts bookcase updates and finishes with RESULT_OK after 200 ms.
 */
package com.beldarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarix.application.EbookApplication;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpLogin;
import com.beldarix.http.HttpManager;
import com.beldarix.http.HttpRegister;
import com.beldarix.http.HttpTouristBind;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.KeyBoard;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.UrlAuthConfig;
import com.beldarix.utils.Utils;
import com.beldarix.view.MyToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseOtherActivity {

    private EditText nameEdit;
    private EditText passEdit;
    private Button registerButton;
    private ImageView backButton;
    private HttpRegister httpRegister;
    /**
     * True while the password is shown as plain text; it starts false to match the masked field
     * and only the show/hide toggle flips it.
     */
    private boolean passwordVisible;
    private TextView showHideText;
    private HttpManager httpManager;
    private HttpLogin httpLogin;
    private HttpTouristBind httpTouristBind;
    /**
     * Shared by registerUser and the login callbacks: showLoadingDialog is handed the previous
     * instance and its result replaces it, and the completion paths dismiss it.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only by loginAfterRegister for the login that follows a successful registration or
        // bind.
        httpManager = new HttpManager(activity);
        EbookApplication.getInstance();
        EbookApplication.onAppStart(activity);
        // setupListeners dereferences the view fields set in initViews, so those views must
        // already be bound by this point.
        setupListeners();
    }

    @Override
    protected int getLayoutId() {
        // Layout and view ids are resolved by resource name through ResourceUtil, so these strings
        // must match the names in the resource files.
        return ResourceUtil.getLayoutId(activity, "ebook_register");
    }

    @Override
    public void initViews() {
        nameEdit = (EditText) this.findViewById(ResourceUtil.getIdResId(activity, "edit_name"));
        passEdit = (EditText) this.findViewById(ResourceUtil.getIdResId(activity, "edit_pass"));
        registerButton = (Button) this.findViewById(ResourceUtil.getIdResId(activity, "register_button"));
        backButton = (ImageView) this.findViewById(ResourceUtil.getIdResId(activity, "back"));
        showHideText = (TextView) findViewById(ResourceUtil.getIdResId(activity, "show_hide"));
    }

    @Override
    public void initData() {
        httpRegister = new HttpRegister(activity);
        httpTouristBind = new HttpTouristBind(activity);
        httpLogin=new HttpLogin(activity);
    }

    private void setupListeners() {

        Utils.showKeyboard(nameEdit);

        showHideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switches between the masked and plain-text transformation and keeps the label
                // showing the action the next tap will perform.
                if (passwordVisible) {
                    passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                    showHideText.setText("显示");
                } else {
                    passEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                    showHideText.setText("隐藏");
                }

                //切换后将EditText光标置于末尾
                passEdit.setSelection(passEdit.getText().length());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(nameEdit, activity);
                finish();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quick second tap is dropped so it does not start another registration request.
                if (DoubleClick.isFastDoubleClick())
                    return;
                attemptRegister();
            }
        });

    }

    /**
     * 注册
     */
    private void attemptRegister() {

        final String name = nameEdit.getText().toString();
        final String pass = passEdit.getText().toString();
        String curToken = SharedPreferencesUtils.getToken(activity);
        String curClientId = SharedPreferencesUtils.getClientId(activity);
        // Decides the path below: a stored guest flag binds the existing guest account instead of
        // creating a new one.
        boolean isYouke = SharedPreferencesUtils.getYouke(activity);

        // Read again from the same fields; these copies drive validation while name and pass are
        // what get sent, and both hold the same text.
        String curName = nameEdit.getText().toString();
        String curPass = passEdit.getText().toString();

        // Only the first failing check shows a toast, in this order: empty name, name length
        // outside 4–16 (for example "abc" fails with length 3), empty password, then the
        // letter-and-digit rule for name and then password.
        if (curName.length() == 0) {
            MyToast.show(activity, "请输入用户名", 200);
        } else if (curName.length() < 4 || curName.length() > 16) {
            MyToast.show(activity, "用户名长度为4-16位", 200);
        } else {
            if (curPass.length() == 0) {
                MyToast.show(activity, "请输入用户密码", 200);
            } else {
                //正则判断
                //^[0-9a-zA-Z]+$ : 表示开始和结尾之间只能包含大小写字母和数字
                Pattern pattern = Pattern.compile("^[0-9a-zA-Z]+$");
                //给定的输入序列创建一个匹配器,进行正则表达式匹配
                Matcher nameMatcher = pattern.matcher(curName);
                Matcher passMatcher = pattern.matcher(curPass);
                // Only ASCII letters and digits match, so "user01" passes while "user_01" or a
                // name with Chinese characters is rejected.
                if (!nameMatcher.matches()) {
                    MyToast.show(activity, "用户名只能输入字母和数字", 200);
                } else if (!passMatcher.matches()) {
                    MyToast.show(activity, "密码只能输入字母和数字", 200);
                } else {
                    // Disabled here and re-enabled by the request callbacks, which stops a second
                    // submission while one is in flight.
                    registerButton.setEnabled(false);
                    if (isYouke) { // 绑定用户
                        bindTouristAccount(name, pass, curClientId, curToken);
                    } else { // 注册
                        registerUser(name, pass, curClientId);
                    }
                    // The request is asynchronous, so the keyboard is hidden right after it is
                    // dispatched, not when it completes.
                    KeyBoard.hideKeyboard(activity);
                }
            }
        }
    }

    /**
     * 注册
     */
    private void registerUser(final String name, final String pass, final String clientId) {
        // 弹出框
        loadingDialog = UIHelper.showLoadingDialog(loadingDialog, activity);
        // The result string follows a three-way rule: null means failure, an empty string means
        // success and goes on to login with the dialog still open, and any other text is a server
        // message shown to the user.
        httpRegister.register(new HttpListener.registerListener() {
            @Override
            public void onSuccess(String mMessage) {
                if (mMessage != null) {
                    if (mMessage.length() == 0) {
                        loginAfterRegister(name, pass, clientId);
                    } else {
                        UIHelper.dismissDialog(loadingDialog);
                        MyToast.show(activity, mMessage, 200);
                        registerButton.setEnabled(true);
                    }
                } else {
                    MyToast.show(activity, "注册失败", 200);
                    // Clears the stored switch-user flag, which onLoginSuccess reads to decide
                    // whether to send the switch-user broadcast.
                    SharedPreferencesUtils.setNorSwitchUser(RegisterActivity.this, false);
                    UIHelper.dismissDialog(loadingDialog);
                    registerButton.setEnabled(true);
                }
            }

            @Override
            public void onError(String mMessage) {
                MyToast.show(activity, mMessage, 200);
                UIHelper.dismissDialog(loadingDialog);
                registerButton.setEnabled(true);
            }
        }, name, pass, clientId);
    }

    /**
     * 游客绑定用户
     */
    private void bindTouristAccount(final String name, final String pass, final String clientId, String curToken) {

        // No loading dialog is shown on this path; the button state alone reflects the request.
        httpTouristBind.bind(new HttpListener.bindListener() {

            @Override
            public void onSuccess(String strErr) {
                // Code "0" means the bind succeeded and leads to login; any other code re-enables
                // the button.
                if ("0".equals(strErr)) {
                    loginAfterRegister(name, pass, clientId);
                } else {
                    registerButton.setEnabled(true);
                }
                // A separate check, not part of the else above: code "5" both re-enables the
                // button and shows the already-registered string.
                if ("5".equals(strErr)) {
                    MyToast.show(activity, activity.getResources().getString(ResourceUtil.getStringId(activity, "already_register")), 200);
                }
            }

            @Override
            public void onError(String mMessage) {
                MyToast.show(activity, mMessage, 200);
                registerButton.setEnabled(true);
            }
        }, name, pass, clientId, curToken);
    }

    /**
     * 注册完成直接登录
     */
    private void loginAfterRegister(final String name, final String pass, String clientId) {
        KeyBoard.hideKeyboard(activity);
        // The login uses the same name and password just registered or bound, so the user does not
        // have to type them again.
        httpManager.loadLogin(new HttpListener.getLoginMsgListener() {
            @Override
            public void onResult(String message) {
                handleLoginResult(message, name, pass);
            }

            @Override
            public void onError() {
                UIHelper.dismissDialog(loadingDialog);
                registerButton.setEnabled(true);
            }
        }, name, pass, clientId);
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResult(String message, String name, String pass) {
        if (message != null) {

            try {
                // The response must carry "err" and "errmsg"; getString throws when a key is
                // absent, which sends control to the catch block below.
                JSONObject jsonObject = new JSONObject(message);
                String err = jsonObject.getString("err");
                jsonObject.getString("errmsg");

                if ("0".equals(err)) {

                    // On err "0" the session is recorded: token, login flag, name, password, a
                    // cleared guest flag and the expiry data taken from the same JSON by
                    // UrlAuthConfig.
                    onLoginSuccess();
                    String token = jsonObject.getString("token");
                    SharedPreferencesUtils.setToken(activity, token);
                    SharedPreferencesUtils.setLogin(activity, true);
                    SharedPreferencesUtils.setName(activity, name);
                    SharedPreferencesUtils.setPass(activity, pass);
                    // Clearing the guest flag makes a later attemptRegister take the register path
                    // instead of the bind path.
                    SharedPreferencesUtils.setYouke(activity, false);
                    UrlAuthConfig.saveExpireTime(activity, jsonObject);

                } else {
                    // The login was refused, so the switch-user flag is cleared and the form is
                    // made usable again.
                    SharedPreferencesUtils.setNorSwitchUser(activity, false);
                    UIHelper.dismissDialog(loadingDialog);
                    registerButton.setEnabled(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A malformed response or a missing key is treated like a failed login: the dialog
                // closes and the button is re-enabled.
                UIHelper.dismissDialog(loadingDialog);
                registerButton.setEnabled(true);
            }
        } else {
            UIHelper.dismissDialog(loadingDialog);
            registerButton.setEnabled(true);
        }
    }


    /**
     * 登录成功
     */
    private void onLoginSuccess() {
        registerButton.setEnabled(true);
        UIHelper.dismissDialog(loadingDialog);
        // Static flag read by EBookActivity so it refreshes its content when shown again.
        EBookActivity.needRefresh = true;

        // The switch-user broadcast goes out only when the stored flag is set, while the
        // bookcase-update broadcast below is always sent.
        if (SharedPreferencesUtils.getNorSwitchUser(activity)) {
            Intent i = new Intent("com.ebookcase.action").putExtra("isSwitchUser", true);
            activity.sendBroadcast(i);
        }
        Intent i = new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true);
        activity.sendBroadcast(i);

        // The result is delivered and the activity closed 200 ms later through a Handler bound to
        // the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 200);
    }

}
