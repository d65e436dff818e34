/*
 * Keeps one shared login session: init reads the stored name, password, login flag and client id
 * and starts either a guest login keyed on the device or an account login with the stored
 * credentials. Each path sends its request through HttpManager, and the callback hands the JSON
 * reply to a matching handler. On success the token, name and guest flag are saved to preferences
 * and the listener is told. On any failure the listener is told once. init must run first, since
 * it creates the HttpManager and stores the Context that both handlers use.
 */
package com.beldarix.manager;

import android.content.Context;

import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DeviceId;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.MD5;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.UrlAuthConfig;

import org.json.JSONObject;

public class login {
    private HttpManager httpManager;
    private static login instance;
    /**
     * Starts at 0. The first failure raises it to 1 and notifies the listener; later failures are
     * dropped until setFailCount resets it.
     */
    private int failCount = 0;// 登录失败只通知一次
    private ILoginListener listener;
    private String touristKey;
    private Context context;

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static login getInstance() {
        if (instance == null) {
            instance = new login();
        }
        return instance;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public void setListener(ILoginListener listener) {
        this.listener = listener;
    }

    private void onLoginSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
        LogUtil.logInfo("登录成功===");
    }

    /**
     * With no listener set, nothing is counted and the failure is only logged. When a repeat
     * failure is suppressed, the early return also skips the log line.
     */
    private void onLoginFailure() {
        if (listener != null) {
            if (failCount == 1) {
                return;
            }
            failCount++;
            listener.onFailure();
        }
        LogUtil.logInfo("登录失败===");
    }

    public void init(Context mContext) {
        this.context = mContext;
        httpManager = new HttpManager(mContext);
        String userName = SharedPreferencesUtils.getName(this.context);
        String userPwd = SharedPreferencesUtils.getPass(this.context);
        boolean isLogin = SharedPreferencesUtils.getLogin(this.context);
        String clientId = SharedPreferencesUtils.getClientId(this.context);
        // When the stored login flag is false, a guest login runs and the stored name and password
        // are ignored.
        if (!isLogin) {
            requestTouristLogin(clientId);
        } else {
            requestLogin(userName, userPwd, clientId);
        }

    }

    /**
     * The guest key is the MD5 of the device id cut to its first 20 characters; substring throws
     * if the hash is shorter than that.
     */
    private void requestTouristLogin(String clientId) {
        touristKey = DeviceId.getDeviceId();
        touristKey = MD5.getMD5(touristKey);
        touristKey = touristKey.substring(0, 20);
        httpManager.loadTouristLogin(new HttpListener.getTouristLoginMsgListener() {
            @Override
            public void onResult(String response) {
                handleTouristResponse(touristKey, response);
            }

            @Override
            public void onError() {
                onLoginFailure();
            }
        }, touristKey, clientId);
    }

    /**
     * A null response does nothing at all, so neither listener callback fires. A missing "err",
     * "errmsg" or "token" field makes getString throw, which ends in onLoginFailure.
     */
    private void handleTouristResponse(String touristKey, String response) {
        if (response != null) {
            try {
                JSONObject jobj = new JSONObject(response);
                String err = jobj.getString("err");
                String errmsg = jobj.getString("errmsg");
                // The err field is compared as a string, so only the text "0" counts as success.
                if ("0".equals(err)) {
                    String token = jobj.getString("token");

                    //游客登录统计
                    StatisticUtil.sendEvent(context, StatisticUtil.login, StatisticUtil.login);

                    SharedPreferencesUtils.setToken(context, token);
                    StringBuffer sb = new StringBuffer();
                    sb.append(context.getString(ResourceUtil.getStringId(context, "tourist")))
                            .append(touristKey);
                    // The display name is the localized "tourist" prefix followed by the key, cut
                    // to six characters; a two-character prefix keeps the first four key
                    // characters.
                    SharedPreferencesUtils.setName(context, sb.toString().substring(0, 6));
                    SharedPreferencesUtils.setYouke(context, true);
                    UrlAuthConfig.saveExpireTime(context, jobj);
                    onLoginSuccess();
                } else {
                    onLoginFailure();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onLoginFailure();
            }
        }
    }

    private void requestLogin(final String name, final String pass, String clientId) {
        httpManager.loadLogin(new HttpListener.getLoginMsgListener() {

            @Override
            public void onResult(String response) {
                handleLoginResponse(response, name, pass);
            }

            @Override
            public void onError() {
                onLoginFailure();
            }

        }, name, pass, clientId);
    }

    /**
     * Mirrors the guest handler but also stores the login flag, the name and the password, so the
     * next init takes the account path. A null response fires no callback.
     */
    private void handleLoginResponse(String response, String name, String pass) {
        if (response != null) {
            try {
                JSONObject jobj = new JSONObject(response);
                String err = jobj.getString("err");
                String errmsg = jobj.getString("errmsg");
                if ("0".equals(err)) {
                    //非游客登录统计
                    StatisticUtil.sendEvent(context, StatisticUtil.login, StatisticUtil.login);
                    String token = jobj.getString("token");
                    SharedPreferencesUtils.setToken(context, token);
                    SharedPreferencesUtils.setLogin(context, true);
                    SharedPreferencesUtils.setName(context, name);
                    SharedPreferencesUtils.setPass(context, pass);
                    // Clears the guest flag set by a previous guest login.
                    SharedPreferencesUtils.setYouke(context, false);
                    UrlAuthConfig.saveExpireTime(context, jobj);
                    onLoginSuccess();
                } else {
                    onLoginFailure();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onLoginFailure();
            }
        }
    }

    public interface ILoginListener {
        public void onSuccess();
        public void onFailure();
    }
}
