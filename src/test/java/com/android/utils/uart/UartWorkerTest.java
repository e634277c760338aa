/*
 * Drives UartWorker against the socat pseudo-terminal pair from SerialDevice: a toy protocol
 * splits incoming bytes into packets that the listener queues, bytes the worker writes reach the
 * device end, and a released worker can open the same path again. A second test fills a four-byte
 * CircleBuff from another thread while the test thread drains it.
 */
package com.android.utils.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.utils.RunningThreads;
import com.android.utils.UncaughtExceptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UartWorkerTest {
	@Rule
	public UncaughtExceptions mUncaught = new UncaughtExceptions();
	/** Packets are "<...>"; a space is dropped, anything not starting with '<' is bad. */
	private final IUartProtocal mProtocal = new IUartProtocal() {
		@Override
		public int checkCompleteProtocal(byte[] buffer, int offset, int length) {
			// Only the first and last bytes of the window are checked, so length must be at least
			// 1; "<a" gives uncomplete, "<a " ignore and "<ab>" complete.
			if (buffer[offset] != '<') {
				return CHECK_BAD_PROTOCAL;
			} else if (buffer[offset + length - 1] == ' ') {
				return CHECK_INGORE;
			}
			return buffer[offset + length - 1] == '>' ? CHECK_COMPLETE : CHECK_UNCOMPLETE;
		}
	};
	private final BlockingQueue<String> mPackets = new LinkedBlockingQueue<String>();

	private UartWorker start(String path) {
		UartWorker worker = new UartWorker(path, 57600, 0, mProtocal);
		worker.setProtocalDistributeListener(new UartWorker.OnProtocalDistributeListener() {
			@Override
			public void onDistribution(byte[] distributionBytes) {
				mPackets.add(new String(distributionBytes));
			}
		});
		worker.startCommunicate();
		return worker;
	}

	@Test
	public void splitsPacketsWritesAndReopensAfterRelease() throws Exception {
		SerialDevice device = new SerialDevice("target/uart/serial");
		// Baseline thread count; the await below waits until the count falls back to it once both
		// workers have finished.
		int threads = RunningThreads.count(UartWorker.class);
		try {
			UartWorker worker = start("target/uart/serial");
			// 'x' and "zz" do not start with '<' and are rejected, and the space is dropped, so
			// only "<ab>" and "<cd>" should reach the queue, each within five seconds.
			device.write("x<a b>zz<cd>".getBytes());
			assertEquals("<ab>", mPackets.poll(5, TimeUnit.SECONDS));
			assertEquals("<cd>", mPackets.poll(5, TimeUnit.SECONDS));
			worker.getWriter().writeData("AT\r\n".getBytes());
			assertEquals("AT\r\n", device.read(4, 5000));

			// Releasing and starting a new worker on the same path shows the port can be opened
			// again while socat keeps running.
			worker.release();
			worker = start("target/uart/serial");
			device.write("<e>".getBytes());
			assertEquals("<e>", mPackets.poll(5, TimeUnit.SECONDS));
			// the threads of both workers end, released or stopped, with no more data coming
			worker.stopCommunicate();
			assertEquals(threads, RunningThreads.await(UartWorker.class, threads));
			worker.release();
			mUncaught.assertNone();
		} finally {
			device.close();
		}
	}

	@Test
	public void circleBuffWrapsAroundAndWaitsWhileFull() throws Exception {
		final CircleBuff buff = new CircleBuff(4);
		Thread writer = new Thread() {
			@Override
			public void run() {
				try {
					buff.writeDataWithBlock(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0, 10);
				} catch (InterruptedException e) {
				}
			}
		};
		writer.start();
		// Ten bytes into a four-byte buffer: after 300 ms the writer must still be blocked waiting
		// for room.
		writer.join(300);
		assertTrue(writer.isAlive());
		StringBuilder read = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			// Each blocking read frees a slot so the writer can go on, and the ten bytes come out
			// in order across the wrap-around.
			read.append(buff.readDataWithBlock());
		}
		writer.join(1000);
		assertEquals("0123456789", read.toString());
		buff.release();
		// After release, a read on the empty buffer returns 0 instead of blocking.
		assertEquals(0, buff.readDataWithBlock());
	}
}
