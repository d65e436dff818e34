/*
 * Returns a cached identifier: ANDROID_ID when it is available, otherwise a random UUID saved in
 * the default shared preferences under "deviceId". Because the method is synchronized, concurrent
 * first calls compute the value only once.
 */
package com.beldarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.beldarix.application.EbookApplication;

import java.util.UUID;

/**
 * 设备标识：优先 ANDROID_ID；取不到时生成一个 UUID 并保存，之后一直用它。
 */
public class DeviceId {

	private static String deviceId;

	public static synchronized String getDeviceId() {
		if (deviceId != null) {
			return deviceId;
		}
		Context context = EbookApplication.getInstance();
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtil.isEmpty(id)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			id = preferences.getString("deviceId", "");
			if (StringUtil.isEmpty(id)) {
				// Removing the dashes leaves 32 hex characters. commit writes synchronously, so
				// the id is saved before this method returns.
				id = UUID.randomUUID().toString().replace("-", "");
				preferences.edit().putString("deviceId", id).commit();
			}
		}
		deviceId = id;
		return deviceId;
	}
}
