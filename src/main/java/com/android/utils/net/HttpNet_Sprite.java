/*
 * Downloads one resource in pieces of about SPRITE_LEN bytes, each through a new HttpNet that
 * takes this object's URL, keyword, method, headers, buffers, retries and timeout. The inner
 * listener adds each piece's bytes to iHaveDown and forwards progress with counts for the whole
 * resource. When a piece finishes short of iNeedDown, this object is handed to a new Thread, and
 * onStart requests the next range from iHaveDown. Listeners get ConnectFinish only once that total
 * is reached.
 */
package com.android.utils.net;

import android.content.Context;

import com.android.utils.log.BaseLog;

import java.util.HashMap;
import java.util.Map;

public class HttpNet_Sprite extends INet {
	private HttpNet iNet;
	private String method = "get";
	private static final int SPRITE_LEN = 1024 * 900;
	private static final int MSG_DOWNLOAD = 1;
	/**
	 * Bytes received over all pieces; also the position the next piece starts from.
	 */
	private long iHaveDown;
	private long iNeedDown;
	/** The pairs given through setHeader, handed to each chunk's HttpNet. */
	private Map<String, String> iHeader = new HashMap<String, String>();

	public HttpNet_Sprite(Context aContext) {
		super(aContext);
	}

	public void stateChange(int aState) {
	};

	protected void onStart() {
		// Each run resumes after the bytes received by the earlier chunks.
		setRange(iHaveDown);
		startDownload();
		closeTimeout();
	}

	protected void onClose() {
		if (iNet != null)
			iNet.close();
		iNet = null;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	protected void timeOut() {
		BaseLog.print("timeOut");
	}

	public void setHeader(String aKey, String aValue) {
		iHeader.put(aKey, aValue);
	}

	public String getHeader(String aKey) {
		if (iNet != null) {
			return iNet.getHeader(aKey);
		}
		return null;
	}

	private void startDownload() {
		BaseLog.print("startDownload,range=" + iRangeStart);
		iNet = new HttpNet(iContext);
		iNet.setURL(iURL);
		iNet.setKeyWord(iKeyWord);
		iNet.setMethod(method);
		for (Map.Entry<String, String> header : iHeader.entrySet()) {
			iNet.setHeader(header.getKey(), header.getValue());
		}
		// The end is inclusive, so a piece asks for SPRITE_LEN + 1 bytes: starting from 0 it sends
		// bytes=0-921600, and a full reply makes the next piece start at 921601.
		iNet.setRange(iRangeStart, iRangeStart + SPRITE_LEN);
		iNet.setOutputBuffer(iOutBuffer);
		iNet.setPostData(iData);
		iNet.setRetryTime(retryTime);
		iNet.setTimeOut(time_timeout);
		iNet.setWriteBuffSize(iWriteBuffSize);
		iNet.addListenser(iNetListener);
		iNet.start();
	}

	private INetListenser iNetListener = new INetListenser() {

		@Override
		public void uploading(long haveUp, long needUp) {
			for (INetListenser listener : iListener) {
				listener.uploading(haveUp, needUp);
			}
		}

		@Override
		public void downloading(long haveDown, long needDown, byte[] data,
				int dataSize) {
			iHaveDown += dataSize;
			iRangeStart = iHaveDown;
			for (INetListenser listener : iListener) {
				listener.downloading(iHaveDown, iNeedDown, data, dataSize);
			}
		}

		@Override
		public void ConnectStart(long aContentLength) {
			// For a 206 reply this is the Content-Range total; for a 200 reply it is still 0 here,
			// because download sets it later, so the first finished piece counts as complete.
			iNeedDown = iNet.iDownloadSize;
			BaseLog.print("ConnectStart,len = " + aContentLength);
			for (INetListenser listener : iListener) {
				listener.ConnectStart(iNeedDown);
			}
		}

		@Override
		public void ConnectFinish(INet aNet) {
			if (iHaveDown >= iNeedDown) {
				for (INetListenser listener : iListener) {
					listener.ConnectFinish(aNet);
				}
			} else {
				new Thread(HttpNet_Sprite.this).start();
			}
		}

		@Override
		public void ConnectFaild(long aRange, int aErrCode) {
			BaseLog.print("ConnectFaild,code=" + aErrCode);
			for (INetListenser listener : iListener) {
				// Listeners receive the position to resume from.
				listener.ConnectFaild(iHaveDown, aErrCode);
			}
		}
	};
}
