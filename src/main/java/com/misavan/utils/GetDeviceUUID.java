/*
 * Reads device identifiers, each lookup wrapped so that a thrown exception or a null value becomes
 * "", letting callers join the results without checks.
 */
package com.misavan.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 获取设备的各项标识，取不到的值返回""
 */
public class GetDeviceUUID {

	public static String getPhoneImei(TelephonyManager tm) {
		try {
			return valueOf(tm.getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceId() {
		// Never empty: the build's board, brand, device, hardware, maker, model and product
		// strings joined with no separator.
		return Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
	}

	public static String getAndroidId(ContentResolver contentResolver) {
		try {
			return valueOf(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getWlanMacAddress(WifiManager wm) {
		try {
			return valueOf(wm.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getBtMacAddress() {
		try {
			// getDefaultAdapter() gives null on a device without Bluetooth; the
			// NullPointerException that follows lands in the catch and yields "".
			return valueOf(BluetoothAdapter.getDefaultAdapter().getAddress());
		} catch (Exception e) {
			return "";
		}
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
