package com.android.utils.uart;

/**
 * 环形缓存：the read thread writes into it and the analyse thread reads from it, each waiting
 * while the ring is full or empty. After release() neither waits any more.
 */
public class CircleBuff {
	private byte[] mBuffer;
	private int mReadIndex;
	private int mCount;
	private boolean isReleased;

	public CircleBuff(int size) {
		mBuffer = new byte[size];
	}

	/**
	 * 写入数据，缓存满时等待读取
	 */
	public synchronized void writeDataWithBlock(byte[] data, int offset, int length) throws InterruptedException {
		for (int i = 0; i < length; i++) {
			while (mCount == mBuffer.length && !isReleased) {
				wait();
			}
			if (isReleased) {
				return;
			}
			mBuffer[(mReadIndex + mCount) % mBuffer.length] = data[offset + i];
			mCount++;
			notifyAll();
		}
	}

	/**
	 * 读取一个字节，缓存空时等待写入；释放后返回0
	 */
	public synchronized byte readDataWithBlock() {
		while (mCount == 0 && !isReleased) {
			try {
				wait();
			} catch (InterruptedException e) {
				return 0;
			}
		}
		if (isReleased) {
			return 0;
		}
		byte b = mBuffer[mReadIndex];
		mReadIndex = (mReadIndex + 1) % mBuffer.length;
		mCount--;
		notifyAll();
		return b;
	}

	public synchronized void release() {
		isReleased = true;
		notifyAll();
	}
}
