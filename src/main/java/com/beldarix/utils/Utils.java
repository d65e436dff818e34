/*
 * Static Android helpers for network state, safe list and null handling, screen-scaled sizes,
 * package version and label lookup, size text and soft-keyboard control. A static context set by
 * the constructor is shared with errorHandler, which shows a download-failure dialog only while
 * that context is the reading activity, so whichever instance was constructed last decides where
 * the dialog can appear.
 */
package com.beldarix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldarix.activity.ReadActivity;
import com.beldarix.view.DownloadFailDialog;

import java.util.List;

public class Utils {
	/**
	 * Static and overwritten by each construction; errorHandler reads it only when a message is
	 * handled.
	 */
	public static Context appContext;

	public Utils(Context mContext) {
		appContext = mContext;
	}

	/**
	 * 拆分rgb颜色值
	 * 
	 * @param rgb
	 */
	public static void splitRgb(int rgb) {
		int r = (0xff0000 & rgb) >> 16;
		int g = (0xff00 & rgb) >> 8;
		int b = (0xff & rgb);
	}

	/**
	 * 网络状态判断
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean isConnect = false;
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE); // 获取系统的连接服务
		if (conn != null) {
			NetworkInfo networkInfo = conn.getActiveNetworkInfo();
			// True only when an active network exists, reports isConnected(), and its state is
			// CONNECTED; no active network gives false.
			isConnect = networkInfo == null ? false : (networkInfo
					.isConnected() ? (networkInfo.getState() == NetworkInfo.State.CONNECTED)
					: false);
		}
		return isConnect;
	}

	/**
	 * 在阅读界面弹出下载失败对话框
	 */
	public static Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message content is ignored; with any other context the message is dropped
			// silently.
			if (appContext instanceof ReadActivity) {
				// The string resource is looked up by its name "download_error" through
				// ResourceUtil.
				String errorStr = appContext.getString(ResourceUtil.getStringId(appContext, "download_error"));
				DownloadFailDialog mDialog = new DownloadFailDialog(appContext,
						errorStr);
				mDialog.show();
			}
		}
	};

	/**
	 * 获取当前表中的元素，若list为空，或下标大于list的size，则返回null
	 * 
	 * @param list
	 *            当前集合
	 * @param position
	 *            当前索引
	 * @return 如果为null或下标大于list的size，则返回null；否则返回对应索引位置的对象
	 */
	public static <T> T getListItem(List<T> list, int position) {

		// For an empty list size()-1 is -1, so any non-negative position returns null; a negative
		// position reaches list.get and throws IndexOutOfBoundsException.
		return (list == null || position > list.size() - 1) ? null : list
				.get(position);
	}

	/**
	 * 当值为null或者"null",返回空字符串
	 * 
	 * @param value
	 *            需要处理的对象值
	 * @return 处理结果
	 */
	public static Object nullToEmpty(Object value) {
		// Matches only the String "null"; other objects, including other strings, are returned
		// unchanged.
		if (value == null || "null".equals(value)) {
			value = "";
		}
		return value;
	}

	/**
	 * 根据屏幕分辨率等比例缩放
	 * 
	 * @param context
	 *            上下文
	 * @param res
	 *            源值
	 * @return 计算后值
	 */
	public static int getScaledDimen(Context context, int res) {
		// 获取屏幕属性
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int mWidth = dm.widthPixels;
		int mHeight = dm.heightPixels;
		// 取宽高中较大者
		mWidth = mWidth > mHeight ? mWidth : mHeight;
		int scaled = (int) (mWidth * 5.0f / 320f);
		/*
		 * displayWidth/320 = scaled/5;
		 */
		int val = context.getResources().getDimensionPixelSize(res);
		return scaled >= val ? scaled : val;
	}

	/**
	 * 获得应用版本号
	 * 
	 * @param context
	 *            上下文
	 * @return 版本号
	 */
	public static String getVersionName(Context context) {
		String ver = ""; // default value
		try {
			String pkName = context.getPackageName();
			ver = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
			// A null or empty versionName returns ""; an exception keeps the "" default too.
			if (ver == null || ver.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return ver;
	}

	/**
	 * 将byte转为M显示
	 * 
	 * @param size
	 *            单位为B
	 * @return
	 */
	public static String formatSize(long size) {
		String formatSize;
		// Strictly above 1 MiB shows whole megabytes, e.g. 1,572,864 B → 1.5 → "2M"; exactly
		// 1,048,576 B shows "1024KB".
		if (size > 1048576) {
			formatSize = String.valueOf(Math.round(size / 1024.00 / 1024.00))
					+ "M";
		} else {
			formatSize = String.valueOf(Math.round(size / 1024.00)) + "KB";
		}
		return formatSize;
	}

	/**
	 * 弹出软件盘
	 * 
	 * @param mEditText
	 */
	public static void showKeyboard(EditText mEditText) {
		mEditText.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) mEditText
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first so the forced toggle opens the keyboard for this field.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * 隐藏软件盘
	 * 
	 * @param mEditText
	 * @param mContext
	 */
	public static void hideKeyboard(EditText mEditText, Context mContext) {
		InputMethodManager inputManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard tied to the EditText's window token, whether or not the field has
		// focus.
		inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	/**
	 * 获取软件名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppName(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getApplicationContext()
					.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}
}
