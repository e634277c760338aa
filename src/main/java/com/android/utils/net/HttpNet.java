/*
 * Runs one HTTP GET or POST with retries and streams the reply into an output buffer, reporting to
 * listeners inherited from INet. onStart calls runTask, which for each attempt calls
 * createConnection (through a carrier proxy in CMWAP mode), initHead for headers and range,
 * initMethod for the POST body, responseProcess for the status code, validate for the keyword
 * header, and then download. iRangeStart is shared by these steps: initHead turns it into the
 * Range header and download advances it by each byte read, so it is also the position passed to
 * ConnectFaild. Success ends in ConnectFinish and close(), failure in ConnectFaild with an error
 * code.
 */
package com.android.utils.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.utils.log.BaseLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpNet extends INet {
	/**
	 * When true, the POST body is also copied to the private file post_test, which is replaced on
	 * each attempt.
	 */
	public static boolean DEBUG = false;
	public static boolean FIXLENGTHMODEL = true;
	private HttpURLConnection iConnect;
	private String method = "get";
	private InputStream dis = null;
	/**
	 * Total size given to downloading(); taken from a 206 Content-Range total, or else from the
	 * content length when download starts.
	 */
	long iDownloadSize;
	private boolean isError;
	private String iHost;
	/**
	 * Attempts so far, checked against retryTime; validate takes one back when the keyword header
	 * is missing.
	 */
	private int iStartTimes;
	private boolean isRunning = false;
	/**
	 * Set by timeOut so that runTask does not report a second failure after the timeout report.
	 */
	private boolean isTimeout = false;
	private Map<String, String> iHeader;

	public HttpNet(Context context) {
		super(context);
		iHeader = new HashMap<String, String>();
	}

	protected void onClose() {
		closeNet();
		iConnect = null;
		dis = null;
		method = null;
		iHost = null;
		if (iHeader != null)
			iHeader.clear();
		iHeader = null;
		try {
			this.interrupt();
		} catch (Exception e) {
			BaseLog.print("Thread interrupt error="
					+ e.toString());
		}
	}

	protected void onStart() {
		runTask();
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Reports RESULT_ERR_CONNECT_TIMEOUT at the current iRangeStart, closes the connection so the
	 * transfer fails, and clears isRunning so runTask starts no further attempt.
	 */
	protected void timeOut() {
		for (int j = 0; j < this.iListener.size(); j++) {
			iListener.elementAt(j).ConnectFaild(iRangeStart, RESULT_ERR_CONNECT_TIMEOUT);
		}
		BaseLog.print("connection time out=========================");
		isTimeout = true;

		closeNet();
		isRunning = false;
	}

	private void closeNet() {
		try {
			if (iConnect != null)
				iConnect.disconnect();
			if (dis != null)
				dis.close();
		} catch (Exception e) {
			BaseLog.print(e.toString(), Log.WARN);
			e.printStackTrace();
		}
	}

	/**
	 * 校验返回参数
	 * 
	 * @return 是否正确
	 */
	private boolean validate() {
		// Checked only when iKeyWord is set. A reply without that header does not count as an
		// attempt, but runTask counts it in reconnectTime, so three such replies in a row end the
		// loop.
		if (iKeyWord != null) {
			if (iConnect == null)
				return false;
			String serverField = iConnect.getHeaderField(iKeyWord);
			BaseLog.print(iKeyWord + "=" + serverField);
			if (serverField == null) {// 不是需要的数据，重新连接
				BaseLog.print("not my wish connect,will re-connecting........");
				iStartTimes--;// 本次不记录连接次数
				closeNet();
				return false;
			}
		}
		return true;
	}

	private void download(final int aLength) throws Exception {
		dis = iConnect.getInputStream();
		// A negative length, meaning unknown, makes the first read ask for one buffer of
		// iWriteBuffSize bytes.
		int toRead = aLength < 0 ? iWriteBuffSize : aLength;
		int r = 0;
		int len = iWriteBuffSize;
		byte ret[] = new byte[len];
		int i = 0;
		if (iDownloadSize == 0) {
			iDownloadSize = aLength;
		}
		BaseLog.print("start downloading ,length = " + aLength);
		int errtime = 0;
		BaseLog.print(iConnect.getHeaderFields());
		do {
			try {
				if (state == STATE_FREE) {
					throw new IllegalStateException(
							"========connection cancel=======");
				}
				time = System.currentTimeMillis();
				// Requests never exceed the buffer or any earlier read's count: with a 4096
				// buffer, reads of 4096 then 1500 keep later requests at 1500. The loop ends
				// normally only when read returns 0 or -1.
				len = toRead > len ? len : toRead;
				if (dis == null)
					throw new IllegalStateException(
							"========connection cancel=======");
				r = dis.read(ret, 0, len);
				if (r <= 0) {
					break;
				}
				// iRangeStart counts bytes received, so a retry's Range header and any failure
				// report start after them.
				iRangeStart += r;
				toRead = r;
				if (iOutBuffer != null) {
					iOutBuffer.write(ret, 0, r);
					iOutBuffer.flush();
				}
				if (iListener != null) {
					int size = iListener.size();
					for (i = 0; i < size; i++) {
						iListener.elementAt(i).downloading(iRangeStart,
								iDownloadSize, ret, r);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BaseLog.print("errtime=" + errtime);
				// Errors are counted over the whole download, not in a row: 31 are tolerated and
				// the 32nd throws, while a cancel (STATE_FREE) throws at once.
				if (errtime++ > 30) {
					// 超过30次错误,则超时
					throw new IllegalStateException(
							"========retry time max=======");
				} else if (state == STATE_FREE) {
					throw new IllegalStateException(
							"========connection cancel=======");
				}
			}
		} while (toRead > 0);
	}

	/**
	 * True for 200 and 206. For 206, a Content-Range of bytes 0-1023/5000 sets iDownloadSize to
	 * 5000 from the text after the last slash; a total of * fails to parse and leaves it
	 * unchanged. Any other code returns false, and runTask closes and tries again.
	 */
	private boolean responseProcess(final int code) throws IOException {
		boolean result = false;
		BaseLog.print("response code = " + code);
		switch (code) {
		case HttpURLConnection.HTTP_OK:
			result = true;
			break;
		case HttpURLConnection.HTTP_PARTIAL:
			String content = iConnect.getHeaderField("Content-Range");
			BaseLog.print("content=" + content);
			if (content != null) {
				try {
					content = content.substring(content.lastIndexOf('/') + 1);
					BaseLog.print("content=============" + content);
					iDownloadSize = Integer.parseInt(content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			result = true;
			break;
		case HttpURLConnection.HTTP_MOVED_TEMP:
			// Returns false, so runTask retries with the new Location. This still counts as an
			// attempt, and it fails the request when it was the last one.
			isError = true;
			iURL = iConnect.getHeaderField("Location");
			BaseLog.print("reconnect url=" + iURL);
			break;
		default:
			isError = true;
			break;
		}
		return result;
	}

	/**
	 * A non-empty value from setHeader for aKey is sent; otherwise aValue is.
	 */
	private void setRequestProperty(final String aKey, final String aValue) {
		if (iHeader.get(aKey) == null || iHeader.get(aKey).equals("")) {
			iConnect.setRequestProperty(aKey, aValue);
		} else {
			iConnect.setRequestProperty(aKey, iHeader.get(aKey));
		}
	}

	private void initHead() {
		// Every pair given through setHeader is sent; the defaults below still take a pair of
		// their own name over their fixed value.
		for (Map.Entry<String, String> header : iHeader.entrySet()) {
			iConnect.setRequestProperty(header.getKey(), header.getValue());
		}
		setRequestProperty("User-Agent",
				"Nokia7610;openwave;opera mini;MAUI WAP Browser");
		setRequestProperty("Host", iHost);
		setRequestProperty("Accept", "*/*");
		setRequestProperty("Accept-Language", "zh-CN,en");
		setRequestProperty("Accept-Charset", "iso-8859-1, utf-8, utf-16");
		// These carrier headers are added in every mode except WIFI.
		if (NetConfig.getNetMode(iContext) != NetConfig.WIFI) {
			setRequestProperty("x-up-bear-type", "GPRS");
			setRequestProperty("via", "ZXWAP GateWay,ZTE Technologies");
		}
		setRequestProperty("Connection", "close");
		// Start 1000 with end -1 sends bytes=1000-, and end 2000 sends bytes=1000-2000
		// (inclusive). A start of -1 sends no Range and resets it to 0 so that it counts bytes
		// from the beginning.
		if (iRangeStart > -1) {
			setRequestProperty("RANGE", "bytes=" + iRangeStart + "-"
					+ (iRangeEnd == -1 ? "" : iRangeEnd));
			BaseLog.print("need range=" + iRangeStart + ",end=" + iRangeEnd);
		} else {
			iRangeStart = 0;
		}
		BaseLog.print(iConnect.getRequestProperties());
	}

	@SuppressWarnings("deprecation")
	private void initMethod() throws Exception {
		if (method.toUpperCase().equals("POST")) {
			iConnect.setDoOutput(true);
			int block = 1024;
			int j = 0;
			if (iData != null) {
				// Rewound before and after the write, so each retry sends the whole body from the
				// start.
				iData.reset();
				OutputStream temp = null;
				if (DEBUG) {
					if (iContext.getFileStreamPath("post_test").exists()) {
						iContext.deleteFile("post_test");
					}
					temp = iContext.openFileOutput("post_test", Context.MODE_PRIVATE);
				}
				// available() is taken as the body length and, from API level 8, declared as the
				// fixed streaming length.
				int len = iData.available();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					iConnect.setFixedLengthStreamingMode(len);
				}
				OutputStream os = iConnect.getOutputStream();
				BaseLog.print("POST length = " + len);
				int c;
				for (j = 0; j < len; j++) {
					c = iData.read();
					if (DEBUG) {
						temp.write(c);
					}
					os.write(c);
					// Every 1024 bytes it flushes and reports the zero-based index, as in
					// uploading(1023, len) and then uploading(2047, len); the call after the loop
					// reports len.
					if ((j + 1) % block == 0) {
						os.flush();
						if (HttpNet.DEBUG) {
							temp.flush();
						}
						time = System.currentTimeMillis();
						for (int i = 0; i < iListener.size(); i++) {
							iListener.elementAt(i).uploading(j, len);
						}
						BaseLog.print("POST flushing time = " + ((j + 1) / block));
					}
				}
				os.flush();
				if (HttpNet.DEBUG) {
					temp.flush();
					temp.close();
				}
				for (int i = 0; i < iListener.size(); i++) {
					iListener.elementAt(i).uploading(j, len);
				}
				iData.reset();
				BaseLog.print("POST success");
				os.close();
			}
		} else {
			iConnect.setDoOutput(false);
		}
	}

	private boolean createConnection() throws IOException {
		int pos1 = 0, pos2 = 0, begin = -1;
		pos1 = iURL.indexOf("//");
		if (pos1 > 0) {
			begin = pos1 + 2;
			if (pos1 + 2 <= iURL.length()) {
				pos2 = iURL.indexOf("/", pos1 + 2);
				if (pos2 > 0) {
					iHost = iURL.substring(begin, pos2);
					BaseLog.print("host=" + iHost);
					String tmpUrl = iURL.substring(pos2 + 1);
					String CMCC_PROXY = null;
					String mode = NetConfig.getNetMode(iContext);
					BaseLog.print("net mode=" + mode);
					if (mode.equals(NetConfig.CMWAP)) {
						String[] proxy = NetConfig.getProxyAndPort(iContext);
						if (proxy[0] == null || proxy[1] == null) {
							CMCC_PROXY = "http://10.0.0.172:80/";
						} else {
							CMCC_PROXY = "http://" + proxy[0] + ":" + proxy[1]
									+ "/";
						}
						URL url = new URL(CMCC_PROXY + tmpUrl);
						BaseLog.print("url=" + url);
						iConnect = (HttpURLConnection) url.openConnection();
						iConnect.setRequestProperty("X-Online-Host", iHost);
						iConnect.setRequestProperty("http.route.default-proxy",
								iHost);
					} else if (mode.equals(NetConfig.NONETWORK)) {
						return false;
					} else {
						URL url = new URL(iURL);
						BaseLog.print("url = " + url);
						iConnect = (HttpURLConnection) url.openConnection();
					}
					iConnect.setDefaultUseCaches(true);
					iConnect.setUseCaches(true);
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * The labeled block lets the no-network case skip the attempt loop and the final failure
	 * report.
	 */
	private void runTask() {
		int j;
		iStartTimes = 0;
		OUTLOOP: {
			isError = true;
			iDownloadSize = 0;
			isRunning = true;
			isTimeout = false;
			int reconnectTime = 0;
			int maxReconnectTime = 3;
			time = System.currentTimeMillis();
			if (NetConfig.getNetMode(iContext).equals(NetConfig.NONETWORK)) {
				state = STATE_FREE;
				closeTimeout();
				closeNet();
				if (iListener != null) {
					BaseLog.print("NONETWORK,listener size = "
							+ iListener.size());
					for (j = 0; j < iListener.size(); j++) {
						iListener.elementAt(j).ConnectFaild(iRangeStart, RESULT_ERR_NO_NETWORK);
					}
				}
				break OUTLOOP;
			}
			// Attempts stop after retryTime counted tries (retryTime 3 allows three), when timeOut
			// clears isRunning, or after three keyword failures in a row.
			while (iStartTimes++ < retryTime && isRunning
					&& reconnectTime < maxReconnectTime) {
				try {
					time = System.currentTimeMillis();
					isError = false;
					isTimeout = false;
					if (!createConnection()) {
						isError = true;
						continue;
					}
					initHead();
					initMethod();
					if (!responseProcess(iConnect.getResponseCode())) {
						BaseLog.print("reconnect......");
						closeNet();
						continue;
					}
					if (!validate()) {
						reconnectTime++;// 如果链接返回出错，则记录第几次链接错误
						isError = true;
						continue;
					}
					reconnectTime = 0;// 程序走到这一步，说明没有发生连接错误，重置错误次数
					int length = iConnect.getContentLength();
					BaseLog.print("content-length=" + length);
					if (iListener != null) {
						for (j = 0; j < iListener.size(); j++) {
							iListener.elementAt(j).ConnectStart(length);
						}
					}
					download(length);
					if (iTimeout != null)
						iTimeout.setActive(false);
					if (iListener != null) {
						for (j = 0; j < iListener.size(); j++) {
							iListener.elementAt(j).ConnectFinish(this);
						}
					}
					BaseLog.print("ConnectFinish=======");
					break;
				} catch (Exception e) {
					// Any exception in the steps above costs one attempt and leaves isError set.
					e.printStackTrace();
					isError = true;
					BaseLog.print("net error============="
							+ e.toString());
					// STATE_FREE means the connection was cancelled, so no further attempts are
					// made.
					if (state == STATE_FREE)
						break;
					continue;
				}

			}
			// Failure is reported with 501 only while state is still STATE_CONNECTING, and not after a
			// timeout that already reported 500.
			if (isError) {
				if (this.state == STATE_CONNECTING) {
					state = STATE_FREE;
					closeTimeout();
					closeNet();
					if (iListener != null && !isTimeout) {
						try {
							for (j = 0; j < iListener.size(); j++) {
								BaseLog.print("=====connect fail=iListener========");
								iListener.elementAt(j).ConnectFaild(
										iRangeStart, RESULT_ERR_CONNECT_FIALD);
							}
						} catch (Exception e) {
							BaseLog.print(e.fillInStackTrace());
						}
					}
					BaseLog.print("=====connect fail=========");
				}
			} else {
				close();
				BaseLog.print("====connect finish======isError=" + isError);
			}
			isRunning = false;
		}
	}

	@Override
	public void setHeader(String aKey, String aValue) {
		if (iHeader != null)
			iHeader.put(aKey, aValue);
	}
	/**
	 * Reads a response header from the latest connection; null before the first one.
	 */
	@Override
	public String getHeader(String aKey) {
		if (iConnect != null) {
			return iConnect.getHeaderField(aKey);
		}
		return null;
	}

}
