/*
 * Builds dialogs in the CustomDialog style, centered in the window: create uses the "dialogs"
 * layout, and createWithMessage uses the "dialog" layout with the message put into its tv_loading
 * view. dismiss drops any Throwable from the base class, so it never throws.
 */
package com.beldarix.read;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

public class ProgressDialog extends Dialog {

	/**
	 * Never set: create and createWithMessage keep their dialog in a local, so no finished activity
	 * stays held by a static field.
	 */
	private static ProgressDialog progressDialog = null;

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static ProgressDialog create(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context, ResourceUtil
				.getStyleId(context, "CustomDialog"));

		progressDialog.setContentView(ResourceUtil.getLayoutId(context, "dialogs"));
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return progressDialog;
	}
	
	public static ProgressDialog createWithMessage(Context context,
			String message) {
		ProgressDialog progressDialog = new ProgressDialog(context, ResourceUtil
				.getStyleId(context, "CustomDialog"));
		progressDialog.setContentView(ResourceUtil.getLayoutId(context,
				"dialog"));
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// The "dialog" layout must contain tv_loading, or setText below fails on a null view.
		TextView loadingText = (TextView) progressDialog.findViewById(ResourceUtil.getIdResId(context,
				"tv_loading"));
		loadingText.setText(message);
		// The size is in sp, the unit setTextSize(float) uses.
		loadingText.setTextSize(16f);
		return progressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (progressDialog == null) {
			return;
		}
	}

	/**
	 * 关闭dialog
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Throwable e) {

		}
	}
}
