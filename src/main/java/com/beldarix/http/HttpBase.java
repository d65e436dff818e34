/*
 * Builds the query suffix the request classes append to their URLs: getPackageVersionParams joins
 * the underscored package name with the app's version name and logs the result.
 */
package com.beldarix.http;

import android.content.Context;

import com.beldarix.utils.LogUtil;
import com.beldarix.utils.Utils;

public abstract class HttpBase {

    /**
     * 获取包名和版本号参数
     */
    public String getPackageVersionParams(Context context) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("&package=").append(getPackageNameParam(context)).append("&version=").append(Utils.getVersionName(context));
        LogUtil.logInfo("包名和版本号" + buffer.toString());
        return buffer.toString();
    }

    /**
     * 获取包名参数
     */
    private String getPackageNameParam(Context context) {
        StringBuffer buffer = new StringBuffer();
        // Dots become underscores, so a package "a.b.c" is sent as "a_b_c".
        buffer.append(context.getPackageName().replace(".", "_"));
        return buffer.toString();
    }

}
