/*
 * Provides UI helpers: a loading dialog, screen and status bar sizes in pixels, dp conversion, the
 * system brightness mode, and tiled bitmap backgrounds. The loading dialog is created once and
 * then reused: callers keep the returned dialog and pass it back to both show and dismiss.
 */
package com.beldarix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.beldarix.application.EbookApplication;

/**
 * 界面工具：加载框、屏幕尺寸、亮度模式、平铺背景。
 */
public final class UIHelper {

	private UIHelper() {
	}

	/** 显示加载框（默认文字）；传入的框为空时新建，返回要保存的框 */
	public static Dialog showLoadingDialog(Dialog dialog, Context context) {
		return showLoadingDialog(dialog, context, null);
	}

	/** 显示带文字的加载框；返回要保存的框 */
	public static Dialog showLoadingDialog(Dialog dialog, Context context, String message) {
		// The dialog is built only when none is passed in; later calls reuse the caller's dialog
		// and only change its text. Back cancels it, but outside touches do not.
		if (dialog == null) {
			dialog = new Dialog(context, ResourceUtil.getStyleId(context, "CoreLoadingDialog"));
			dialog.setContentView(ResourceUtil.getLayoutId(context, "core_loading_dialog"));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
		}
		TextView messageView = (TextView) dialog.findViewById(ResourceUtil.getIdResId(context, "core_loading_message"));
		// The view is null when the layout has no view with that id, and the text step is then
		// skipped.
		if (messageView != null) {
			if (message == null) {
				messageView.setText(ResourceUtil.getStringId(context, "core_loading"));
			} else {
				messageView.setText(message);
			}
		}
		// Does not show the dialog when it is already visible or when the context is a finishing
		// activity, but the dialog is returned either way.
		if (!dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isFinishing())) {
			dialog.show();
		}
		return dialog;
	}

	/** 关闭加载框，可传 null */
	public static void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			// dismiss can throw once the owning window is gone, so the error is only logged.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				LogUtil.logInfo("dismissDialog: " + e);
			}
		}
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	/** 状态栏高度（像素），取系统 dimen status_bar_height */
	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		// Looks up the platform's dimen by name; an id of 0 means it was not found, and then 0 is
		// returned.
		int resId = res.getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? res.getDimensionPixelSize(resId) : 0;
	}

	public static int dpToPx(int dp) {
		// Uses the system density and rounds half up: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** 系统亮度是否为自动调节 */
	public static boolean isAutoBrightness(Context context) {
		try {
			// A missing setting counts as manual brightness.
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}

	/** 用图片资源做平铺背景 */
	public static Drawable getBackgroundDrawable(int resId) {
		// Decodes the bitmap again on every call, using the application's resources, and repeats
		// it on both axes so it fills any view size.
		Resources res = EbookApplication.getInstance().getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}
}
