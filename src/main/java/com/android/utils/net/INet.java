/*
 * Base for a connection that runs on its own thread. A caller sets the URL, post data, range,
 * headers, output stream and listeners, then starts the thread; run() resets the state, starts a
 * TimeOut watcher and hands control to the subclass's onStart(). The watcher shares the field time
 * with the subclass and calls timeOut() once no data has arrived for too long. close() and
 * cancel_connect() tear down this shared state, and cancel_connect() first tells every listener
 * that the connection was cancelled.
 */
package com.android.utils.net;

import android.content.Context;

import com.android.utils.log.BaseLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class INet extends Thread {
	/** 用于管理当前TCP连接的状态 */
	protected int state = STATE_FREE;
	/** 连接对象 */
	protected String iURL;
	/** 请求数据流 */
	protected InputStream iData;
	/** TCP连接所使用的监听类 */
	protected Vector<INetListenser> iListener = new Vector<INetListenser>(1, 1);
	/** 接收数据超时时间 */
	protected int time_timeout = 60000;
	/** 超时时间管理类 */
	protected TimeOut iTimeout;
	/** 最近一次接收数据的时间 */
	protected long time;
	/** 重试次数 */
	protected int retryTime = 3;
	/** 续传的开始位置 */
	long iRangeStart = -1;
	/** 续传的结束位置 */
	protected long iRangeEnd = -1;
	/** 读取数据的缓存 */
	protected OutputStream iOutBuffer;
	/** 保存关键词 */
	protected String iKeyWord = null;
	protected int iWriteBuffSize = 1024;

	protected Context iContext;

	public INet(Context aContext) {
		this.iContext = aContext;
	}

	/**
	 * 等待接受数据
	 */
	public static final int STATE_FREE = 0;
	/**
	 * 正在连接
	 */
	public static final int STATE_CONNECTING = 1;
	/**
	 * 连接超时
	 */
	public static final int RESULT_ERR_CONNECT_TIMEOUT = 500;
	/**
	 * 连接失败
	 */
	public static final int RESULT_ERR_CONNECT_FIALD = 501;
	/**
	 * 连接成功
	 */
	public static final int RESULT_SUCCESS_CONNECT = 202;
	/**
	 * 没有网络连接
	 */
	public static final int RESULT_ERR_NO_NETWORK = 503;
	/**
	 * 用户取消链接
	 */
	public static final int RESULT_ERR_CONNECT_CANCEL = 504;

	public final void setOutputBuffer(OutputStream aOut) {
		this.iOutBuffer = aOut;
	}

	public final void setKeyWord(String aKeyword) {
		this.iKeyWord = aKeyword;
	}

	public final void setWriteBuffSize(int aSize) {
		this.iWriteBuffSize = aSize;
	}

	/**
	 * 设置连接重试次数
	 */
	public final void setRetryTime(int aRetry) {
		retryTime = aRetry;
	}

	public final int getNetState() {
		return state;
	}

	protected abstract void onStart();

	/**
	 * A previous watcher is switched off before it is replaced, so when it wakes from its sleep it
	 * leaves its loop instead of firing.
	 */
	public final void run() {
		this.state = STATE_CONNECTING;
		time = 0;
		if (iTimeout != null) {
			iTimeout.setActive(false);
		}
		iTimeout = null;
		// close() sets time_timeout to 0, so a later run starts no watcher unless setTimeOut is
		// called again.
		if (time_timeout > 0) {
			iTimeout = new TimeOut();
			iTimeout.setTimeout(time_timeout);
			iTimeout.start();
		}
		onStart();

	}

	protected abstract void onClose();

	/**
	 * 结束接收数据时调用，以实现从新设置超时时间
	 * */
	protected final void closeTimeout() {
		if (iTimeout != null) {
			iTimeout.setActive(false);

		}
		iTimeout = null;
	}

	/**
	 * 关闭连接.
	 */
	public final void close() {
		// The post stream and watcher are released and the timeout and retry count are zeroed
		// before the subclass's onClose() runs, and the listener list is dropped only after
		// onClose() returns.
		state = STATE_FREE;
		iURL = null;
		if (iData != null) {
			try {
				iData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		iData = null;
		closeTimeout();
		time_timeout = 0;
		retryTime = 0;
		onClose();
		iListener = null;
	}

	/**
	 * 超时时间管理类
	 * 
	 */
	public class TimeOut extends Thread {

		private boolean isActive = true;

		public void run() {
			try {
				// The watcher checks every 10 seconds, so a timeout can be seen up to 10 s late:
				// with a timeout of 60000 and the last data at T, timeOut() runs on the first
				// check after T + 60000.
				while (this.isActive) {
					BaseLog.print("nodatatime="
							+ (System.currentTimeMillis() - time));
					if (time > 0
							&& Math.abs(System.currentTimeMillis() - time) > timeout) {
						timeOut();
						break;
					} else {
						sleep(10000);
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void setActive(boolean aActive) {
			this.isActive = aActive;
		}

		public void setTimeout(int aTimeout) {
			this.timeout = aTimeout;
		}

		private int timeout = 60 * 1000;
	}

	/**
	 * 取消网络连接；通知该TcpConnection上的所有监听者此次连接被取消了
	 */
	public final void cancel_connect() {
		// Each listener gets ConnectFaild with range 0 and RESULT_ERR_CONNECT_CANCEL before the
		// list is emptied and close() runs.
		if (iListener != null) {
			for (INetListenser listener : this.iListener) {
				listener.ConnectFaild(0, RESULT_ERR_CONNECT_CANCEL);
			}
			iListener.removeAllElements();
		}
		close();
	}

	/**
	 * 设置连接地址
	 * 
	 * @param aUrl
	 *            连接地址
	 */
	public void setURL(String aUrl) {
		iURL = aUrl;
	}

	/**
	 * 设置发送的post数据，用于http协议
	 */
	public void setPostData(InputStream aData) {
		iData = aData;
	}

	/**
	 * 用于设定Tcp请求使用的通信协议的方法，可实现get、post、proppot方法
	 * 
	 * @param _method
	 *            Tcp通信协议的方法
	 */
	public abstract void setMethod(String _method);

	/**
	 * 初始化后发送给服务器之前，增加通信头信息
	 */
	public abstract void setHeader(String aName, String aValue);

	/**
	 * 获取服务器后，取的服务器返回的通信头信息
	 */
	public abstract String getHeader(String aName);

	/**
	 * 设置TCp连接的监听对象
	 */
	public void addListenser(INetListenser aListener) {
		if (!this.iListener.contains(aListener)) {
			this.iListener.addElement(aListener);
		}
	}

	public void removeListenser(INetListenser aListener) {
		this.iListener.removeElement(aListener);
	}

	public void setTimeOut(int aTime) {
		time_timeout = aTime;
	}

	/**
	 * 超时
	 */
	protected abstract void timeOut();

	/**
	 * 用于HTTP的续传设置，断点续传的开始位置
	 * 
	 * @param aStart
	 *            断点续传的开始位置
	 */
	public void setRange(long aStart) {
		// The end stays at -1, the same value it has when no range is set.
		setRange(aStart, -1);
	}

	/**
	 * 用于HTTP的续传设置，断点续传的开始与结束位置
	 * 
	 * @param aStart
	 *            断点续传的开始位置
	 * @param aEnd
	 *            断点续传的结束位置
	 */
	public void setRange(long aStart, long aEnd) {
		iRangeStart = aStart;
		iRangeEnd = aEnd;
	}
}
