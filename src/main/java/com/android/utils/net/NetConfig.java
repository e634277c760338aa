/*
 * Static helpers that read the Android connectivity state and the current APN row. getNetMode
 * sorts the active network into WIFI, WAP, NET or NONETWORK and stores the answer in the shared
 * static GATEWAY before returning it; isNetworkActive builds on it. getNetMode and getProxyAndPort
 * both read the APN table through getApnCursor, which queries the URI given by the APN manager.
 */
package com.android.utils.net;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.android.utils.adapter.ApnManagerFactor;
import com.android.utils.adapter.IApnManager;
import com.android.utils.log.BaseLog;

public class NetConfig {

	public static final String CMNET = "NET";
	public static final String CMWAP = "WAP";
	public static final String WIFI = "WIFI";
	public static final String NONETWORK = "NONETWORK";
	private static String GATEWAY = CMWAP;

	/**
	 * 打开无线和网络的设置界面
	 */
	public static final void showSetNetMode(Context aContext) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(intent);
	}

	/**
	 * @return 获得网络模式，NET、WAP、WIFI 或 NONETWORK;
	 */
	public static final String getNetMode(Context aContext) {
		// No active network gives NONETWORK. Otherwise a type name of WIFI wins; a mobile network
		// is WAP when its extra info contains "WAP" in any case, e.g. "cmwap" becomes "CMWAP" and
		// gives WAP, and anything else gives NET.
		ConnectivityManager connManager = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null) {
			if (info.getTypeName().toUpperCase().equals("WIFI")) {
				GATEWAY = NetConfig.WIFI;
			} else {
				BaseLog.print("extrainfo=" + info.getExtraInfo());
				if (info.getExtraInfo() != null) {
					if (info.getExtraInfo().toUpperCase().indexOf("WAP") != -1) {
						GATEWAY = NetConfig.CMWAP;
					} else {
						GATEWAY = NetConfig.CMNET;
					}
				} else {
					// Without extra info, the apn column of the first APN row decides in the same
					// way; no cursor or no row gives NONETWORK.
					String apninfo = null;
					Cursor cursor = getApnCursor(aContext);

					if (cursor != null) {
						if (cursor.moveToFirst()) {
							apninfo = cursor.getString(cursor
									.getColumnIndex("apn"));
						}
						cursor.close();
					}
					if (apninfo != null) {
						if (apninfo.toUpperCase().indexOf("WAP") != -1) {
							GATEWAY = NetConfig.CMWAP;
						} else {
							GATEWAY = NetConfig.CMNET;
						}
					} else {
						GATEWAY = NetConfig.NONETWORK;
					}
				}
			}
		} else {
			GATEWAY = NetConfig.NONETWORK;
		}

		BaseLog.print("Gateway=" + GATEWAY);
		return GATEWAY;
	}

	/**
	 * @return 返回网络是否激活
	 */
	public static final boolean isNetworkActive(Context aContext) {
		return !getNetMode(aContext).equals(NetConfig.NONETWORK);
	}

	public static final String[] getProxyAndPort(Context aContext) {
		// Both slots stay null when the APN table can't be read or is empty; otherwise slot 0
		// holds the proxy column and slot 1 the port column.
		String[] result = new String[2];
		Cursor mCursor = getApnCursor(aContext);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				result[0] = mCursor
						.getString(mCursor.getColumnIndex("proxy"));
				result[1] = mCursor.getString(mCursor
						.getColumnIndex("port"));
				BaseLog.print("proxyStr=" + result[0] + ",port="
						+ result[1] + ",name="
						+ mCursor.getString(mCursor.getColumnIndex("apn")));
			}
			mCursor.close();
			mCursor = null;
		}
		return result;
	}

	/**
	 * Returns null when the APN manager has no URI; the caller must close any cursor it gets back,
	 * as both callers here do.
	 */
	private static final Cursor getApnCursor(Context aContext) {
		Cursor mCursor = null;
		IApnManager apnManager = ApnManagerFactor.getInstance(aContext)
				.create();
		if (apnManager.getApnURI() != null) {
			Uri uri = Uri.parse(apnManager.getApnURI());
			mCursor = aContext.getContentResolver().query(uri, null, null,
					null, null);
		}
		apnManager = null;
		return mCursor;
	}
}
