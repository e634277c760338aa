package com.android.utils.download;

/**
 * Callbacks a DownloadTask invokes on each state change and on each progress report.
 */
public interface IDownloadStateListener {

	public void onStateChange(int aState, DownloadTask aTask);

	public void onDownloading(DownloadTask aTask);
}
