/*
 * Stand-in for Umeng's analytics and update service (com.mobclick.android); the service can't be
 * had here. Analytics calls do nothing. The update check reports to the listener on the main
 * thread: 3 with no network, 2 when only wifi is allowed and wifi is off, else 1, as no newer
 * release exists here.
 */
package com.mobclick.android;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class MobclickAgent {

	/**
	 * Never read in this stub, so no dialog pops up by itself; in Umeng's SDK, true shows the
	 * update dialog when an update is found.
	 */
	public static boolean updateAutoPopup = true;

	private static boolean updateOnlyWifi = true;

	private static UmengUpdateListener updateListener = null;

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final int status;
		if (cm.getActiveNetworkInfo() == null) {
			status = 3;
		} else if (updateOnlyWifi && (wifi == null || !wifi.isConnected())) {
			status = 2;
		} else {
			status = 1;
		}
		// posted, so the caller can set its listener after calling update
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(status);
				}
			}
		});
	}

	public static void showUpdateDialog(Context context) {
		new AlertDialog.Builder(context).setMessage("当前已是最新版本").setPositiveButton("确定", null).show();
	}
}
