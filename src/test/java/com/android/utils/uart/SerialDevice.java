package com.android.utils.uart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The serial device's stand-in: Debian's socat makes a pseudo-terminal pair, one end at the path
 * the program opens, the other at path + ".device", where this side reads what the program wrote
 * and writes what the device sends. It answers nothing by itself.
 */
public class SerialDevice {
	private final Process mSocat;
	private final RandomAccessFile mEnd;

	public SerialDevice(String path) throws Exception {
		File link = new File(path), device = new File(path + ".device");
		link.getAbsoluteFile().getParentFile().mkdirs();
		link.delete();
		device.delete();
		mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + device)
				.inheritIO().start();
		for (int i = 0; i < 250 && !(link.exists() && device.exists()); i++) {
			Thread.sleep(20);
		}
		mEnd = new RandomAccessFile(device, "rw");
	}

	public void write(byte[] data) throws Exception {
		new FileOutputStream(mEnd.getFD()).write(data);
	}

	/** Reads up to count bytes, waiting at most timeoutMs for them. */
	public String read(int count, long timeoutMs) throws Exception {
		FileInputStream in = new FileInputStream(mEnd.getFD());
		StringBuilder sb = new StringBuilder();
		long end = System.currentTimeMillis() + timeoutMs;
		while (sb.length() < count && System.currentTimeMillis() < end) {
			if (in.available() > 0) {
				sb.append((char) in.read());
			} else {
				Thread.sleep(10);
			}
		}
		return sb.toString();
	}

	public void close() throws Exception {
		mEnd.close();
		mSocat.destroy();
		mSocat.waitFor();
	}
}
