/*
 * Runs a serial link on three threads. One thread reads raw bytes from the device into a ring
 * buffer. A second pulls bytes from the ring one at a time and asks the protocol checker whether
 * they form a whole packet. The third takes finished packets from a bounded queue of ten and hands
 * each one to the listener. Each thread exits once the shared run counter differs from the value
 * it captured at start; stopCommunicate bumps the counter and interrupts the blocking threads, and
 * release then drops every resource.
 */
package com.android.utils.uart;

import android.util.Log;

import com.android.utils.log.JLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 *  用于初始化串口、读取串口数据、包分发、发送数据<br>
 *  线程：<br>
 *   1、读取串口线程 <br>
 *   2、分析数据包完整性线程 <br>
 *   3、数据包分发线程 <br>
 * */
public class UartWorker {
	private static final JLog LOG = new JLog("UartWorker", true, Log.DEBUG);
	private BlockingQueue<byte[]> mBlockQueue = new ArrayBlockingQueue<byte[]>(10);
	/**
	 * 根据机型自行调整MCU管脚的缓存大小
	 */
	private static final int MCU_BUFFER_SIZE = 10240;
	private CircleBuff mReadingCache = new CircleBuff(MCU_BUFFER_SIZE);
	
	private UartCommunication mUartCommunication;

	public UartWorker(String devicePath, int baudRate, int flags, IUartProtocal uartProtocal) {
		mUartCommunication = UartCommunication.getInstance(devicePath, baudRate, flags);
		mUartProtocal = uartProtocal;
	}
	
	private IUartProtocal mUartProtocal;
	private OnProtocalDistributeListener mDistributeListener;
	
	public void setProtocalDistributeListener(OnProtocalDistributeListener listener){
		mDistributeListener = listener;
	}

	public UartCommunication getWriter() {
		return mUartCommunication;
	}

	/**
	 * Each thread takes a snapshot of this counter when it starts and runs while it is unchanged,
	 * so incrementing it stops that generation of threads.
	 */
	private volatile int isRunningFlag;
	private Thread mAnalyseThread;
	private Thread mDistributionThread;

	public void startCommunicate() {
		initWrokingThread();
	}

	public void stopCommunicate() {
		LOG.print("stop communicaate");
		isRunningFlag++;
		// Wakes the analyse and distribution threads waiting for data, so that they end.
		if (mAnalyseThread != null) {
			// Only the analyse thread is checked because initWrokingThread assigns both threads
			// together, so before startCommunicate both are null.
			mAnalyseThread.interrupt();
			mDistributionThread.interrupt();
		}
	}
	
	public void release(){
		LOG.print("=====.release()");
		stopCommunicate();
		// Cleared before the ring is released, so the woken analyse thread ends.
		mUartProtocal = null;
		if(mReadingCache != null){
			mReadingCache.release();
			mReadingCache = null;
		}
		mReadRunnable = null;
		mAnalyseRunnable = null;
		if(mBlockQueue != null){
			mBlockQueue.clear();
			mBlockQueue = null;
		}
		mDistributionRunnable = null;
		
		if(mUartCommunication != null){
			mUartCommunication.release();
			mUartCommunication = null;
		}
	}

	private void initWrokingThread() {
		new Thread(mReadRunnable).start();
		mAnalyseThread = new Thread(mAnalyseRunnable);
		mAnalyseThread.start();
		mDistributionThread = new Thread(mDistributionRunnable);
		mDistributionThread.start();
	}

	private Runnable mReadRunnable = new Runnable() {
		public void run() {
			byte[] buf = new byte[4096];
			final int runFlag = isRunningFlag;
			// The read thread is not interrupted; it leaves only after its current call returns
			// and the loop checks the counter again.
			while (isRunningFlag == runFlag) {
				if (mUartCommunication != null) {
					try {
						int bytes;
						if ((bytes = mUartCommunication.readData(buf, 0, buf.length)) > 0) {
							mReadingCache.writeDataWithBlock(buf, 0,bytes);
						} else {
							// A read of zero or fewer bytes means nothing arrived, and the short
							// sleep keeps the loop from spinning.
							Thread.sleep(50);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	private Runnable mAnalyseRunnable = new Runnable() {
		public  void run() {
			byte[] completeProtocalBuff = new byte[MCU_BUFFER_SIZE];
			int indexOfProtocal = 0 ;
			int result = IUartProtocal.CHECK_UNCOMPLETE;
			final int runFlag = isRunningFlag;
			
			while(isRunningFlag == runFlag){
				result = IUartProtocal.CHECK_UNCOMPLETE;
				indexOfProtocal = 0;
				
				while(result != IUartProtocal.CHECK_COMPLETE && isRunningFlag == runFlag){
					// If the buffer fills without a complete packet, the write index wraps to 0
					// and the older bytes are overwritten.
					if(indexOfProtocal >= completeProtocalBuff.length){
						indexOfProtocal = 0;
					}
					// This blocks until the ring yields one byte, and the checker then sees the
					// whole prefix from index 0 each time.
					completeProtocalBuff[indexOfProtocal++] = mReadingCache.readDataWithBlock() ;
					if(mUartProtocal != null)
					{
						if(indexOfProtocal > 874){
							LOG.print(new String(completeProtocalBuff,0,indexOfProtocal));
						}
						//检测包
						result = mUartProtocal.checkCompleteProtocal(completeProtocalBuff, 0, indexOfProtocal);
						if(result == IUartProtocal.CHECK_BAD_PROTOCAL){
							// BAD_PROTOCAL discards everything gathered so far.
							indexOfProtocal = 0; 
						} else if (result == IUartProtocal.CHECK_INGORE  ){
							// INGORE drops the newest byte: with 5 bytes held the index goes back
							// to 4, and the next byte overwrites index 4.
							indexOfProtocal--; 
						}						
					}
					else{
						// With no checker the bytes cannot be judged, so the thread returns.
						return;
					}
				}
				if(result == IUartProtocal.CHECK_COMPLETE){
					// The exact packet length is copied so the buffer can be reused while the
					// queue holds the copy.
					byte[] bytes = new byte[indexOfProtocal] ;
					System.arraycopy(completeProtocalBuff, 0, bytes, 0, bytes.length) ;
					try {
						// put blocks while ten packets are waiting, which stalls analysis until
						// distribution catches up.
						mBlockQueue.put(bytes) ;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	private Runnable mDistributionRunnable = new Runnable() {
		public void run() {
			final int runFlag = isRunningFlag;
			while (isRunningFlag == runFlag) {
				try {
					byte[] protocals = mBlockQueue.take();
					// Packets taken while no listener is set are dropped.
					if(mDistributeListener != null) {
						mDistributeListener.onDistribution(protocals) ;
					}
				} catch (InterruptedException e) {
					// stopCommunicate woke it to end
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	

	/**
	 * Called on the distribution thread once per complete packet, in the order the packets were
	 * queued.
	 */
	public interface OnProtocalDistributeListener {
		public void onDistribution(byte[] distributionBytes);
	}
}
