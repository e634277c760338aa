package com.android.utils;

/**
 * Counts the live threads that run the code of a class or of its inner classes.
 */
public class RunningThreads {
	public static int count(Class<?> owner) {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getClassName().equals(owner.getName())
						|| element.getClassName().startsWith(owner.getName() + "$")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/** Waits up to 2 s for the count to fall to expected, and returns the last count. */
	public static int await(Class<?> owner, int expected) throws InterruptedException {
		for (int i = 0; i < 100 && count(owner) > expected; i++) {
			Thread.sleep(20);
		}
		return count(owner);
	}
}
