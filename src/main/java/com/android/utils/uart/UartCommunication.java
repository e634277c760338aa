package com.android.utils.uart;

import android.util.Log;

import com.android.utils.log.JLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 串口的读写。The device node is opened for reading and writing as a file, as Android serial
 * ports are; one instance is kept for the device until release().
 */
public class UartCommunication {
	private static final JLog LOG = new JLog("UartCommunication", true, Log.DEBUG);
	private static UartCommunication instance;

	private RandomAccessFile mDevice;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;

	private UartCommunication(String devicePath) throws IOException {
		mDevice = new RandomAccessFile(devicePath, "rw");
		mInputStream = new FileInputStream(mDevice.getFD());
		mOutputStream = new FileOutputStream(mDevice.getFD());
	}

	/**
	 * baudRate and flags are the line settings of the port, which the device node already holds.
	 * 
	 * @throws IllegalStateException
	 *             when the device can't be opened
	 */
	public static synchronized UartCommunication getInstance(String devicePath, int baudRate, int flags) {
		if (instance == null) {
			try {
				instance = new UartCommunication(devicePath);
				LOG.print("open " + devicePath + ",baudRate = " + baudRate);
			} catch (IOException e) {
				throw new IllegalStateException("can't open " + devicePath, e);
			}
		}
		return instance;
	}

	/**
	 * @return 读到的字节数，没有数据时返回0而不阻塞
	 */
	public int readData(byte[] buffer, int offset, int length) throws IOException {
		int available = mInputStream.available();
		if (available <= 0) {
			return 0;
		}
		return mInputStream.read(buffer, offset, Math.min(available, length));
	}

	public void writeData(byte[] data) throws IOException {
		mOutputStream.write(data);
		mOutputStream.flush();
	}

	public void release() {
		synchronized (UartCommunication.class) {
			if (instance == this) {
				instance = null;
			}
		}
		try {
			mDevice.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
