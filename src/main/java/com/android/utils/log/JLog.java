package com.android.utils.log;

import android.util.Log;

/**
 * Tagged log that writes through android.util.Log at its own level, and stays silent while
 * isPrint is false.
 */
public class JLog {
	private String iTag;
	private boolean isPrint;
	private int iLevel;

	/**
	 * @param aTag
	 *            日志标签
	 * @param aIsPrint
	 *            是否输出
	 * @param aLevel
	 *            默认输出级别，如Log.DEBUG(3)
	 */
	public JLog(String aTag, boolean aIsPrint, int aLevel) {
		iTag = aTag;
		isPrint = aIsPrint;
		iLevel = aLevel;
	}

	public void setPrint(boolean aIsPrint) {
		isPrint = aIsPrint;
	}

	public void setTag(String aTag) {
		iTag = aTag;
	}

	public void print(String str) {
		print(str, iLevel);
	}

	/**
	 * @param aPriority
	 *            输出级别，如Log.WARN
	 */
	public void print(String str, int aPriority) {
		if (isPrint) {
			Log.println(aPriority, iTag, String.valueOf(str));
		}
	}

	public void print(int value) {
		print(String.valueOf(value));
	}

	public void print(long value) {
		print(String.valueOf(value));
	}

	public void print(boolean value) {
		print(String.valueOf(value));
	}

	public void print(Object o) {
		print(String.valueOf(o));
	}

	/**
	 * 输出空行
	 */
	public void print() {
		print("");
	}
}
