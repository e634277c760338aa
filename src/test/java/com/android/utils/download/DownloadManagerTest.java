/*
 * Runs one download against a local HTTP server, stops it on its first progress report, then
 * resumes it. It checks the state sequence, the Range header of the resumed request and the saved
 * bytes. A second task on an error path must end in error, and removing and recycling must empty
 * the manager.
 */
package com.android.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.utils.net.HttpNetTest;
import com.android.utils.net.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final List<Integer> mStates = new CopyOnWriteArrayList<Integer>();
	/**
	 * Makes the listener stop the task only on the first progress call.
	 */
	private volatile boolean isStopOnProgress = true;
	private volatile int mProgress;
	/**
	 * Set before any task starts, so the listener can reach the manager.
	 */
	private DownloadManager mManager;
	private final IDownloadStateListener mListener = new IDownloadStateListener() {
		@Override
		public void onStateChange(int state, DownloadTask task) {
			mStates.add(state);
		}

		@Override
		public void onDownloading(DownloadTask task) {
			mProgress++;
			if (isStopOnProgress) {
				isStopOnProgress = false;
				mManager.stopTask(task);
			}
		}
	};

	/**
	 * Polls up to 1000 times, 20 ms apart, until the last reported state equals state.
	 */
	private void await(int state) throws InterruptedException {
		for (int i = 0; i < 1000 && (mStates.isEmpty() || mStates.get(mStates.size() - 1) != state); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void downloadsStopsResumesFailsAndRemoves() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Sets up connectivity with TYPE_WIFI before the manager is built.
		HttpNetTest.network(context, ConnectivityManager.TYPE_WIFI, null);
		LocalServer server = new LocalServer(200000);
		DownloadManager manager = mManager = new DownloadManager(context);
		try {
			DownloadTask task = new DownloadTask(server.url("/file"), mFolder.getRoot() + "/dl/file.bin");
			task.addDownloadStateListener(mListener);
			manager.addTaskAndStart(task);
			await(DownloadTask.STATE_STOP);
			long partial = task.getHaveDownloadLength();
			// Stopping during the first progress report leaves only part of the 200000 bytes on
			// disk.
			assertTrue(partial > 0 && partial < 200000);
			assertEquals(200000, task.getNeedDownloadLength());

			assertTrue(manager.startTask(task));
			await(DownloadTask.STATE_COMPLETE);
			assertEquals("[3, 1, 2, 3, 1, 4]", mStates.toString());
			assertTrue(mProgress > 1);
			// The resumed request must ask for the rest of the file, starting at the byte count
			// saved before the stop.
			assertEquals("bytes=" + partial + "-", server.requests.get(server.requests.size() - 1).getFirst("Range"));
			assertArrayEquals(server.data, Files.readAllBytes(new File(task.getSaveFilePath()).toPath()));
			// The side file next to the download is gone once the download is complete.
			assertFalse(new File(task.getSaveFilePath() + ".len").exists());

			// Cleared so that the failing task's states are checked on their own.
			mStates.clear();
			DownloadTask failing = new DownloadTask(server.url("/error"), mFolder.getRoot() + "/dl/error.bin");
			failing.addDownloadStateListener(mListener);
			manager.addTaskAndStart(failing);
			await(DownloadTask.STATE_ERROR);
			assertEquals("[3, 5]", mStates.toString());

			manager.removeTask(task);
			// Only the failing task remains after the first one is removed.
			assertEquals(1, manager.getTaskCount());
			manager.recycle();
			assertEquals(0, manager.getTaskCount());
			assertNull(manager.getAllTask());
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}
}
