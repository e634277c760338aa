package com.android.utils.scanner;

public interface IFileScanListener<T> {

	/**
	 * Result codes for onScanFinish. A cancel is reported over an unmount when both happen.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERR_UNMOUNT = 1;
	public static final int RESULT_ERR_CANCEL = 2;
	/** The walk stopped on an error. */
	public static final int RESULT_ERR_SCAN = 3;
	/**
	 * 扫瞄器运行结束时调用的方法
	 * 
	 * @param resultCode
	 *            结果状态（见本接口中 RESULT_ 开头的定义）
	 */
	public void onScanFinish(int resultCode);

	/**
	 * 扫描到文件时调用的方法
	 */
	public void onFileFount(T object);

}
