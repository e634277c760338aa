/*
 * Static facade that forwards every call to one shared JLog tagged "base", printing at debug
 * level; setPrint and setTag change it for all callers, and the private constructor prevents
 * instances.
 */
package com.android.utils.log;

import android.util.Log;

public class BaseLog {
   private  static JLog iLog=new JLog("base", true, Log.DEBUG);
	
	private BaseLog() {
		 
	}
	public static void setPrint(boolean isOn) {
			iLog.setPrint(isOn);
	}

	public static void setTag(String aTag) {
			iLog.setTag(aTag);
	}

	public static void print(String str) {
		iLog.print(str);
	}

	public static void print(String str, int aType) {
		iLog.print(str, aType);
	}

	public static void print(int value) {
		iLog.print(value);
	}

	public static void print(Object o) {
		iLog.print(o);
	}
	public static void print(boolean b) {
		iLog.print(b);
	}
	
	public static void print() {
		iLog.print();
	}
	public static void print(long l) {
		iLog.print(l);
	}
}
