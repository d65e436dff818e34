/*
 * Offers simpler callbacks over four of the http request classes. Each load method creates its
 * worker on first use and reuses it afterwards, then adapts the worker's listener to a narrower
 * one. Login errors lose their VolleyError and the top-menu flag is dropped. Top-menu and
 * recommend errors are swallowed, so their callers hear nothing on failure.
 */
package com.beldarix.http;

import android.content.Context;

import com.android.volley.VolleyError;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;

import java.util.ArrayList;

public class HttpManager {

    private Context context;
    private HttpTouristLogin touristLogin;
    private HttpLogin login;
    private HttpTopMenu topMenu;
    private HttpRecommend recommend;

    /**
     * The context must be an Activity, since the HttpLogin and HttpRecommend constructors cast it
     * to one.
     */
    public HttpManager(Context context) {
        this.context = context;
    }

    public void loadTouristLogin(final HttpListener.getTouristLoginMsgListener listener, String udid, String pushId) {
        if (touristLogin == null) {
            touristLogin = new HttpTouristLogin(context);
        }
        touristLogin.login(new HttpListener.touristLogin() {
            @Override
            public void onSuccess(String response) {
                listener.onResult(response);
            }

            @Override
            public void onError(VolleyError error) {
                listener.onError();
            }
        }, udid, pushId);
    }

    public void loadLogin(final HttpListener.getLoginMsgListener listener, String username, String password, String pushId) {
        if (login == null) {
            login = new HttpLogin(context);
        }
        login.login(new HttpListener.loginListener() {
            @Override
            public void onSuccess(String response) {
                listener.onResult(response);
            }

            @Override
            public void onError(VolleyError error) {
                listener.onError();
            }
        }, username, password, pushId);
    }

    /**
     * flag is forwarded to HttpTopMenu; the flag returned with the result is not passed on.
     */
    public void loadTopMenu(final HttpListener.getBookCityTopMenuListener listener, String flag) {
        if (topMenu == null) {
            topMenu = new HttpTopMenu(context);
        }
        topMenu.loadTopMenu(new HttpListener.topMenuListener() {
            @Override
            public void onResult(ArrayList<TopMenu> topMenuArrayList, String flag) {
                listener.onResult(topMenuArrayList);
            }

            @Override
            public void onError(String msg) {

            }
        }, flag);
    }

    /**
     * Because onError is empty, a failed request leaves listener uncalled, while a parse problem
     * still delivers a list, possibly empty.
     */
    public void loadRecommend(final HttpListener.getRecommendListener listener) {
        if (recommend == null) {
            recommend = new HttpRecommend(context);
        }
        recommend.loadRecommend(new HttpListener.recommendListener() {
            @Override
            public void onResult(ArrayList<BookDesc> recommendArrayList) {
                listener.onResult(recommendArrayList);
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

}
