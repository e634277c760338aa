/*
 * One download: a source URL, a target file, a state and listeners. The expected total length is
 * kept in a side file named after the target plus ".len", so it survives restarts. The bytes
 * already downloaded are simply the current size of the target file. stateChange records the new
 * state, deletes the side file on completion, and notifies every listener.
 */
package com.android.utils.download;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {

	private String iDownloadUrl;
	private String iDownloadPath;
	private long iNeedDownloadLength;
	private List<IDownloadStateListener> iListener;

	public static final int STATE_START = 1;
	public static final int STATE_STOP = 2;
	public static final int STATE_WAITTING = 3;
	public static final int STATE_COMPLETE = 4;
	public static final int STATE_ERROR = 5;
	/**
	 * Starts as STOP, which is one of the states DownloadManager.startTask accepts.
	 */
	private int iState = STATE_STOP;

	private static final String SUFFIX_LENGTH = ".len";

	public DownloadTask(String aFromUrl, String aToPath) {
		super();
		iDownloadUrl = aFromUrl;
		iDownloadPath = aToPath;
		createFilePath(iDownloadPath);
		iListener = new ArrayList<IDownloadStateListener>();
	}

	private void createFilePath(String aPath) {
		File file = new File(aPath);
		if (!file.exists()) {
			File path = new File(file.getParent());
			path.mkdirs();
		}
	}

	/**
	 * 清除下载路径
	 */
	public void clearDownloadPath() {
		File file = new File(iDownloadPath);
		file.delete();
	}

	/**
	 * 给此download task新增一个下载状态监听者，必须添加listener才能接收到下载状态变化信息
	 * 
	 * @param aListener
	 */
	public void addDownloadStateListener(IDownloadStateListener aListener) {
		// Duplicates, judged by equals, are ignored, so a listener is notified once per event.
		if (!iListener.contains(aListener)) {
			iListener.add(aListener);
		}
	}

	public void removeDownloadStateListener(IDownloadStateListener aListener) {
		iListener.remove(aListener);
	}

	public void removeAllListener() {
		iListener.clear();
	}

	/**
	 * 获取当前的下载状态
	 * 
	 * @return {@link #STATE_COMPLETE}
	 * {@link #STATE_ERROR}
	 * {@link #STATE_START} {@link #STATE_STOP}
	 * {@link #STATE_WAITTING}
	 */
	public int getState() {
		return iState;
	}

	protected void stateChange(int aState) {
		iState = aState;

		switch (iState) {
		case STATE_COMPLETE:
			// On completion the side file is no longer needed, and only the value already held in
			// iNeedDownloadLength remains.
			File file = new File(iDownloadPath + SUFFIX_LENGTH);
			file.delete();
			break;
		default:
			break;
		}
		notifyStateChange();
	}

	/**
	 * 需要下载总长度
	 * 
	 * @return
	 */
	public long getNeedDownloadLength() {
		// Zero means the length is not known yet; the 8-byte long is then read from the side file,
		// and if that file is missing the exception is printed and 0 is returned.
		if (iNeedDownloadLength == 0) {
			try {
				DataInputStream dis = new DataInputStream(new FileInputStream(iDownloadPath + SUFFIX_LENGTH));
				iNeedDownloadLength = dis.readLong();
				dis.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return iNeedDownloadLength;
	}

	public long getHaveDownloadLength() {
		long length = 0;
		File file = new File(iDownloadPath);
		if (file.exists()) {
			// This size is what DownloadManager passes as the resume range.
			length = file.length();
		}
		return length;
	}

	public String getSaveFilePath() {
		return iDownloadPath;
	}

	public String getDownloadUrl() {
		return iDownloadUrl;
	}

	protected void setNeedDownloadLength(long aLength) {
		try {
			File file = new File(iDownloadPath + SUFFIX_LENGTH);
			// Written only when the side file is absent, so the first reported length is kept
			// across restarts; later calls change neither the file nor the field.
			if (!file.exists()) {
				// 第一次开始下载
				iNeedDownloadLength = aLength;
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
				dos.writeLong(iNeedDownloadLength);
				dos.flush();
				dos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void nofityDownloading() {
		// Listeners run on whichever thread reports progress, such as a download worker thread.
		for (IDownloadStateListener lisenter : iListener) {
			lisenter.onDownloading(this);
		}
	}

	private void notifyStateChange() {

		for (IDownloadStateListener lisenter : iListener) {

			lisenter.onStateChange(iState, this);
		}
	}

}
