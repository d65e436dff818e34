/*
 * Drives runtime permission requests for a permission list fixed at construction. applyPermissions
 * asks only for permissions not yet held. The owning activity must forward
 * onRequestPermissionsResult and onActivityResult here. A denial shows a modal dialog that asks
 * again, opens the app's settings page, or finishes the activity. Every path that finds all
 * permissions held ends in the listener's onAllPermissionsGranted.
 */
package com.beldarix.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 6.0运行时权限申请（开屏广告需要的权限）
 * 1.未授予的权限一次性申请；
 * 2.被拒绝时弹框说明：可再次申请，或（选了“不再询问”时）去应用设置页手动打开，或退出当前页面；
 * 3.全部授予后回调OnApplyPermissionListener.onAllPermissionsGranted()。
 * 调用方须把onRequestPermissionsResult和onActivityResult的结果交给本类处理。
 */
public class PermissionHelper {

	/**
	 * These request codes route system callbacks back to this class; results that carry any other
	 * code are ignored.
	 */
	private static final int REQUEST_PERMISSIONS = 1;
	private static final int REQUEST_OPEN_APPLICATION_SETTINGS = 12345;

	private Activity activity;
	private OnApplyPermissionListener onApplyPermissionListener;
	/**
	 * Set once in the constructor; every check and request walks this array.
	 */
	private String[] permissions;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
		List<String> list = new ArrayList<String>();
		list.add(Manifest.permission.READ_PHONE_STATE);
		// 10.0起外部存储按应用分区，不再需要该权限（也无法再授予）
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		permissions = list.toArray(new String[list.size()]);
	}

	public void setOnApplyPermissionListener(OnApplyPermissionListener onApplyPermissionListener) {
		this.onApplyPermissionListener = onApplyPermissionListener;
	}

	/**
	 * 所需权限是否都已授予
	 */
	public boolean isAllRequestedPermissionGranted() {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 申请尚未授予的权限，结果在onRequestPermissionsResult中处理
	 */
	public void applyPermissions() {
		// Collects only the missing permissions, so a granted one is never asked for again. With
		// none missing, the listener fires at once and no system prompt appears.
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		if (denied.isEmpty()) {
			notifyAllGranted();
		} else {
			ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), REQUEST_PERMISSIONS);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_PERMISSIONS) {
			return;
		}
		// Reads the permissions parameter, not the field. The first denied entry decides the
		// outcome. If the result array is shorter than the permission list, the extra entries
		// count as denied.
		for (int i = 0; i < permissions.length; i++) {
			if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				// 用户勾选了“不再询问”时只能去设置页打开
				boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
				// The argument is !canAskAgain: true sends the positive button to the settings
				// page, false makes it request the permissions again.
				showDeniedDialog(!canAskAgain);
				return;
			}
		}
		notifyAllGranted();
	}

	/**
	 * 从应用设置页返回后重新检查
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and the permissions are checked again directly; if any is
		// still missing, the settings version of the dialog comes back.
		if (requestCode != REQUEST_OPEN_APPLICATION_SETTINGS) {
			return;
		}
		if (isAllRequestedPermissionGranted()) {
			notifyAllGranted();
		} else {
			showDeniedDialog(true);
		}
	}

	private void notifyAllGranted() {
		// With no listener set, a full grant completes silently.
		if (onApplyPermissionListener != null) {
			onApplyPermissionListener.onAllPermissionsGranted();
		}
	}

	/**
	 * @param toSettings true：去设置页；false：再次申请
	 */
	private void showDeniedDialog(final boolean toSettings) {
		// A dialog needs a live activity window, so nothing is shown once the activity is
		// finishing.
		if (activity.isFinishing()) {
			return;
		}
		// Not cancelable, so Back and outside touches cannot close it and the user must pick a
		// button; every text is looked up by resource name.
		new AlertDialog.Builder(activity)
				.setTitle(ResourceUtil.getStringId(activity, "permission_title"))
				.setMessage(ResourceUtil.getStringId(activity, toSettings ? "permission_settings_message" : "permission_message"))
				.setCancelable(false)
				.setPositiveButton(ResourceUtil.getStringId(activity, toSettings ? "permission_open_settings" : "permission_apply_again"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (toSettings) {
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.parse("package:" + activity.getPackageName()));
									// The user comes back through onActivityResult with this code,
									// where the permissions are checked again.
									activity.startActivityForResult(intent, REQUEST_OPEN_APPLICATION_SETTINGS);
								} else {
									applyPermissions();
								}
							}
						})
				.setNegativeButton(ResourceUtil.getStringId(activity, "permission_exit"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						})
				.show();
	}

	/**
	 * 权限申请完成的回调
	 */
	public interface OnApplyPermissionListener {
		/**
		 * 所需权限全部授予
		 */
		void onAllPermissionsGranted();
	}
}
