/*
 * A do-nothing listener: its connection events only log their names and its progress callbacks are
 * empty, so a subclass overrides just the callbacks it needs.
 */
package com.android.utils.net;

import com.android.utils.log.BaseLog;

/**
 * 此类就一个目的，减少代码量
 * 
 */
public class NetListenerAdapter implements INetListenser {

	public void ConnectStart(long aTotal) {
		BaseLog.print("ConnectStart");
	}

	public void ConnectFinish(INet aNet) {
		BaseLog.print("ConnectFinish");
	}

	public void ConnectFaild(long aRange, int aErrCode) {
		BaseLog.print("ConnectFaild");
	}

	public void uploading(long lastHas, long all) {
	}

	public void downloading(long lastHas, long all, byte[] data, int dataSize) {
	}
}
