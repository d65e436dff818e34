/*
 * Groups the callback interfaces through which the http classes hand results back to their
 * callers. Interfaces with onError split success from failure, and the login one passes the raw
 * VolleyError. Result-only interfaces signal failure through a null argument instead, as
 * HttpChapter, HttpOtherSource and HttpSettingFont do.
 */
package com.beldarix.http;

import com.android.volley.VolleyError;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;
import com.beldarix.bean.UpdateApkInfo;

import java.util.ArrayList;

public class HttpListener {

    public interface loginListener {
        void onSuccess(String response);
        void onError(VolleyError error);
    }

    public interface touristLogin {
        void onSuccess(String response);
        void onError(VolleyError error);
    }

    /**
     * HttpRegister passes the server's errmsg to onSuccess for every answered request, including a
     * successful one, and passes null when the body cannot be parsed.
     */
    public interface registerListener {
        void onSuccess(String response);
        void onError(String msg);
    }

    public interface bindListener {
        void onSuccess(String response);
        void onError(String msg);
    }
    public interface bookErrorListener {
        void onSuccess(String response);
        void onError(String msg);
    }
    /**
     * onSuccess receives the msg field parsed by HttpFeedBack, which is null when the body is not
     * the expected JSON.
     */
    public interface feedBackListener {
        void onSuccess(String response);
        void onError(String msg);
    }

    public interface bookInfoListener {
        void onResult(BookDesc book);
    }

    public interface bookcatalogListener {
        void onResult(ArrayList<BookCatalog> bookCatalogArrayList);
    }

    public interface topMenuListener {
        void onResult(ArrayList<TopMenu> topMenuArrayList, String flag);
        void onError(String msg);
    }

    /**
     * HttpRecommend gives onResult an empty list when the server's err is not 0, and a possibly
     * partial list when parsing stops part way.
     */
    public interface recommendListener {
        void onResult(ArrayList<BookDesc> recommendArrayList);
        void onError(String msg);
    }

    public interface bookCaseListener {
        void onResult(String flag, ArrayList<BookDesc> bookCaseArrayList);
    }

    public interface delBookListener {
        void onResult(boolean isDel);
        void onError(String msg);
    }

    public interface getTouristLoginMsgListener {
        void onResult(String result);
        void onError();
    }

    /**
     * onError takes no argument because HttpManager drops the VolleyError before calling it.
     */
    public interface getLoginMsgListener {
        void onResult(String result);
        void onError();
    }

    public interface getBookCityTopMenuListener {
        void onResult(ArrayList<TopMenu> topMenuArrayList);
    }

    public interface getRecommendListener {
        void onResult(ArrayList<BookDesc> recommendArrayList);
    }

    public interface addBookcaseListener {
        void onResult(boolean addSuccess);
    }

    public interface chapterListener {
        void onResult(BookChapter bookChapter);
    }

    public interface bookChapterListener {
        void onResult(ArrayList<BookCatalog> bookCatalogs);
    }

    public interface getOtherSourceListener {
        void onResult(String response);
    }
    public interface getUpdateApkListener {
        void onResult(UpdateApkInfo updateApk);
    }
    public interface getSettingFontListener {
        void onResult(String response);
    }
}
