package com.android.utils.utils;

/**
 * ReflectUtil.main's target: printlnA is private, so invoke must make it accessible.
 */
class B {
	private void printlnA(String str) {
		System.out.println("printlnA:" + str);
	}

	public void printlnB() {
		System.out.println("printlnB");
	}
}
