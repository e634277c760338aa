/*
 * Callbacks for a connection's start, its finish, a failure with an error code, and upload or
 * download progress.
 */
package com.android.utils.net;

/**
 * 联网消息监听器
 * 
 */
public interface INetListenser {

	void ConnectStart(long abyteNumber);

	void ConnectFinish(INet aNet);

	void ConnectFaild(long aRange, int aErrCode);

	void uploading(long lastHas, long all);

	void downloading(long lastHas, long all, byte[] data, int dataSize);

}
