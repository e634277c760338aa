package com.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.rules.ExternalResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects what any thread leaves uncaught during a test, where a device would stop the app.
 */
public class UncaughtExceptions extends ExternalResource implements Thread.UncaughtExceptionHandler {
	private final List<Throwable> mCaught = new CopyOnWriteArrayList<Throwable>();
	private Thread.UncaughtExceptionHandler mPrevious;

	@Override
	protected void before() {
		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	protected void after() {
		Thread.setDefaultUncaughtExceptionHandler(mPrevious);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		mCaught.add(e);
	}

	/** Waits a moment for threads still ending, then expects none to have died. */
	public void assertNone() throws InterruptedException {
		Thread.sleep(300);
		assertEquals("[]", mCaught.toString());
	}
}
