package com.android.utils.scanner;

import java.io.FileFilter;

/**
 * In FileScanner, callbacks arrive on the scan's worker thread, and scan() is ignored while one is
 * running.
 */
public interface IFileScanner<T> {
	
	/**
	 * 开始扫描
	 * @param path 扫描的文件夹路径
	 */
	public void scan(String path);
	
	/**
	 * 中断扫描，或不想扫瞄时调用
	 */
	public void cancelScan();
	
	/**
	 * 设置文件过滤器，满足过滤器的文件，扫瞄器会调用监听器的onFileFount方法将文件传回，否则该文件不会回调给监听器
	 * @param fileFilter 文件过滤器
	 */
	public void setFileFilter(FileFilter fileFilter);

	/**
	 * 设置扫描监听器
	 * @param listener 扫描监听器
	 */
	public void setFileScanListener(IFileScanListener<T> listener);
	
	/**
	 * 设置文件名称，当文件夹下存在一个该名称的文件则不扫描该文件夹内和子文件夹内的文件
	 * @param fileName 指定的文件名
	 */
	public void setNoScanFile(String fileName);
}
