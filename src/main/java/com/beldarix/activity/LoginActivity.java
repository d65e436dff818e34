/*
 * Signs a user in from a name and password form and, on success, resets local reading data and
 * reports back to the caller. onCreate prefills the name and title from intent extras, and the
 * login button runs login(), which validates the input. requestLogin then disables the button,
 * shows a loading dialog and calls HttpManager.loadLogin. handleLoginResult parses the JSON reply:
 * on err "0" it calls onLoginSuccess and stores the token and account details in
 * SharedPreferences, otherwise it re-enables the form. Every failure path dismisses loadingDialog
 * and re-enables loginButton so the user can retry.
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
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpLogin;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.FileUtils;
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
 * 登录页面
 */
public class LoginActivity extends BaseOtherActivity {

    /**
     * Static, and set from the "type" extra in onCreate. onLoginSuccess calls equals on it, so the
     * caller must supply that extra.
     */
    public static String loginType;
    //用户输入的账号
    private String userName;
    private String pageTitle; // 界面的标题(登录、会员登录)
    /**
     * Starts false, matching the masked password field; the show/hide handler flips it on each
     * tap.
     */
    private boolean passwordVisible; // 是否显示密码
    //用户登录
    private HttpLogin httpLogin;
    private HttpManager httpManager;
    private EBookHelper dbHelper;
    //对话框
    public Dialog loadingDialog;

    private LoginActivity activity;
    //UI
    private ImageView backView;
    private TextView titleView;
    private TextView showHideView;
    private Button loginButton, registerButton;
    private EditText nameEdit, passEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // titleView, nameEdit and the other views are not assigned in onCreate, so initViews must
        // have run before the lines below use them; otherwise they throw NullPointerException.
        super.onCreate(savedInstanceState);
        activity = this;
        EbookApplication.getInstance();
        EbookApplication.onAppStart(activity);
        httpManager = new HttpManager(activity);
        userName = getIntent().getStringExtra("name");
        loginType = getIntent().getStringExtra("type");
        pageTitle = getIntent().getStringExtra("atyTitle");
        titleView.setText(pageTitle); // 登录 或 会员登录
        nameEdit.setText(userName);
        // Places the cursor after the prefilled name. With no "name" extra, the field is empty and
        // the selection is 0.
        nameEdit.setSelection(nameEdit.getText().length());
        setListeners();
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(this, "ebook_login");
    }

    @Override
    public void initViews() {
        backView = (ImageView) findViewById(ResourceUtil.getIdResId(LoginActivity.this, "back"));
        loginButton = (Button) findViewById(ResourceUtil.getIdResId(LoginActivity.this, "login"));
        registerButton = (Button) findViewById(ResourceUtil.getIdResId(LoginActivity.this, "register"));
        nameEdit = (EditText) findViewById(ResourceUtil.getIdResId(LoginActivity.this, "edit_name"));
        passEdit = (EditText) findViewById(ResourceUtil.getIdResId(LoginActivity.this, "edit_pass"));
        showHideView = (TextView) findViewById(ResourceUtil.getIdResId(this, "show_hide")); // 显示或隐藏密码
        titleView = (TextView) findViewById(ResourceUtil.getIdResId(LoginActivity.this, "topName"));
    }


    @Override
    public void initData() {
        httpLogin = new HttpLogin(this);
        dbHelper = new EBookHelper(LoginActivity.this);
    }

    private void setListeners() {
        // 点击"隐藏 ||显示"
        showHideView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Swaps the transformation method to mask or reveal the password. The label then
                // shows the opposite action: "显示" while hidden, "隐藏" while shown.
                if (passwordVisible) {
                    passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance()); // 设置密码不可见
                    passwordVisible = false;
                    showHideView.setText("显示");
                } else {
                    passEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); // 设置密码可见
                    passwordVisible = true;
                    showHideView.setText("隐藏");
                }

                // Keeps the cursor at the end of the password after the mask changes.
                passEdit.setSelection(passEdit.getText().length());

            }
        });

        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(nameEdit, context); // 隐藏键盘
                activity.finish();
            }

        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!DoubleClick.isFastDoubleClick()) {
                    login();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                // The login screen finishes once the register screen starts, so going back from
                // registration does not return here.
                LoginActivity.this.finish();
            }
        });
        // 弹出键盘
        Utils.showKeyboard(nameEdit);
    }

    /**
     * 登录验证
     */
    private void login() {
        final String name = nameEdit.getText().toString();
        final String password = passEdit.getText().toString();
        // The name and password must both be non-empty, and the password may contain only ASCII
        // letters and digits: "abc123" passes, while "abc_123" shows an error.
        if (name.length() == 0) {
            MyToast.show(this, "请输入用户名", 200);
        } else if (password.length() == 0) {
            MyToast.show(this, "请输入用户密码", 200);
        } else {
            Pattern pattern = Pattern.compile("^[0-9a-zA-Z]+$");
            Matcher matcher = pattern.matcher(password);
            if (matcher.matches()) {
                // The client id from SharedPreferences is sent as the imei argument of the login
                // request.
                String imei = SharedPreferencesUtils.getClientId(this);
                requestLogin(name, password, imei);
            } else {
                MyToast.show(this, "密码只能输入字母和数字", 200);
            }
        }
    }

    /**
     * 调用接口登录
     */
    private void requestLogin(final String name, final String password, String imei) {
        // The button stays disabled while the request is in flight, which blocks a second
        // submission; onError and every path of handleLoginResult turn it back on. The dialog
        // returned by showLoadingDialog is kept in loadingDialog so that each later path can
        // dismiss the same instance.
        loginButton.setEnabled(false);
        // 加载对话框
        loadingDialog = UIHelper.showLoadingDialog(loadingDialog, activity);
        HttpListener.getLoginMsgListener listener = new HttpListener.getLoginMsgListener() {

            @Override
            public void onResult(String result) {
                handleLoginResult(result, name, password);
            }

            @Override
            public void onError() {
                UIHelper.dismissDialog(loadingDialog); // 移除对话框
                loginButton.setEnabled(true);
            }

        };
        httpManager.loadLogin(listener, name, password, imei);
    }

    /**
     * 调用接口登录,解析
     */
    private void handleLoginResult(String result, String name, String password) {
        //服务器返回结果
        if (result != null) {
            // A null result skips parsing and only restores the form.
            JSONObject js;
            try {
                // Both "err" and "errmsg" must be present, because getString throws when a key is
                // missing. That sends the reply to the catch block, which re-enables the form.
                js = new JSONObject(result);
                String err = js.getString("err");
                js.getString("errmsg");
                //登录成功
                if ("0".equals(err)) {
                    //用户信息写入SharedPreferences
                    onLoginSuccess();
                    // By this point onLoginSuccess has already run. Its finish is posted with a
                    // delay, so these synchronous writes complete before the screen closes. If
                    // "token" is missing, the exception is caught after the data has already been
                    // cleared and the dialog dismissed.
                    String token = js.getString("token");
                    SharedPreferencesUtils.setToken(activity, token);
                    SharedPreferencesUtils.setLogin(activity, true);
                    SharedPreferencesUtils.setName(activity, name);
                    SharedPreferencesUtils.setPass(activity, password);
                    SharedPreferencesUtils.setYouke(activity, false);
                    UrlAuthConfig.saveExpireTime(activity, js);
                } else {
                    // A non-zero err shows the login_error string, turns off auto-login and
                    // restores the form.
                    MyToast.show(this, activity.getResources().getString(ResourceUtil.getStringId(this, "login_error")), 200);
                    SharedPreferencesUtils.setAutoLogin(activity, false);
                    UIHelper.dismissDialog(loadingDialog); // 移除对话框
                    loginButton.setEnabled(true);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                UIHelper.dismissDialog(loadingDialog); // 移除对话框
                loginButton.setEnabled(true);
            }
        } else {
            UIHelper.dismissDialog(loadingDialog); // 移除对话框
            loginButton.setEnabled(true);
        }
    }

    /**
     * 登录成功后:广播刷新用户信息
     */
    private void onLoginSuccess() {
        // Clears local files through FileUtils.clearAll, plus the bookcase and bookmarks through
        // dbHelper, before the new account's values are stored.
        FileUtils.clearAll(activity);
        dbHelper.clearBookcase();
        dbHelper.clearBookmarks();
        UIHelper.dismissDialog(loadingDialog); // 移除对话框
        loginButton.setEnabled(true);
        //是否需要刷新书城我的信息
        EBookActivity.needRefresh = true;
        // needRefresh is set just above so EBookActivity reloads its user info. Only "EBookUser"
        // and "EBookCity" are recorded as the login source; any other type leaves the stored
        // source unchanged.
        if (loginType.equals("EBookUser")) {
            SharedPreferencesUtils.setLoginSource(this, "EBookUser");
        } else if (loginType.equals("EBookCity")) {
            SharedPreferencesUtils.setLoginSource(this, "EBookCity");
        }
        // The isSwitchUser broadcast goes out only when getNorSwitchUser is true, while the
        // isUpdateBookcase broadcast on the same action is sent every time.
        if (SharedPreferencesUtils.getNorSwitchUser(activity)) {
            Intent intent = new Intent("com.ebookcase.action").putExtra("isSwitchUser", true);
            activity.sendBroadcast(intent);
        }
        Intent intent = new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true);
        activity.sendBroadcast(intent);
        // 延迟200毫秒后关闭页面
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                // Runs 200 ms after success and returns RESULT_OK with an empty Intent, which a
                // caller using startActivityForResult receives as the success signal.
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            }
        }, 200);
    }
}
