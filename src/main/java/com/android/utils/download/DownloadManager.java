package com.android.utils.download;

import android.content.Context;

import com.android.utils.log.BaseLog;
import com.android.utils.net.HttpNet;
import com.android.utils.net.INet;
import com.android.utils.net.NetListenerAdapter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every added task is in iTaskList; a task that has been submitted and not yet finished, failed or
 * stopped is also in iRunningTask with its INet, which changes only under the manager's lock.
 */
public class DownloadManager {

	private Map<DownloadTask, INet> iRunningTask;
	private List<DownloadTask> iTaskList;

	private ExecutorService iExecutor;

	private Context iContext;

	/**
	 * 创建一个DownloadManager
	 * 
	 * @param aContext
	 * 上下文
	 * @param aMaxDownloadTask
	 * 最多同时下载多少任务
	 */
	public DownloadManager(Context aContext, int aMaxDownloadTask) {
		this.iContext = aContext;
		// aMaxDownloadTask must be greater than 0, or newFixedThreadPool throws
		// IllegalArgumentException. Tasks beyond this count queue while in STATE_WAITTING.
		iExecutor = Executors.newFixedThreadPool(aMaxDownloadTask);
		iTaskList = new ArrayList<DownloadTask>();
		iRunningTask = new HashMap<DownloadTask, INet>();
	}

	/**
	 * 同时下载2个任务
	 * 
	 * @param aContext
	 */
	public DownloadManager(Context aContext) {
		this(aContext, 2);
	}

	/**
	 * 向DownloadMananger中添加一个新的下载任务，此任务在添加后并不会立即能自动开始下载，需要调用DownloadManager.startTask才能实际开始下载
	 * 
	 * @param aTask
	 * 下载任务
	 */
	public void addTask(DownloadTask aTask) {
		// DownloadTask does not override equals, so only the same instance counts as a duplicate,
		// not another task with the same URL.
		if (!isTaskExist(aTask)) {
			iTaskList.add(aTask);
		} else {
			BaseLog.print("DownloadManager#addTask : task is exist");
		}
	}

	/**
	 * 从DownloadManger中删除一个下载任务,需要注意的是此任务并不会删除已下载到本地的文件
	 * 
	 * @param aTask
	 * 要删除的任务
	 */
	public void removeTask(DownloadTask aTask) {
		// stopTask returns false for a task that is not running; removal still goes ahead.
		stopTask(aTask);
		iTaskList.remove(aTask);
	}

	/**
	 * 判断此任务是否存在
	 * 
	 * @param aTask
	 * @return true -- 存在
	 * false -- 不存在
	 */
	private boolean isTaskExist(DownloadTask aTask) {
		return iTaskList.contains(aTask);
	}

	/**
	 * 返回所欲待下载的任务 包括：正在下载、停止下载、准备下载、错误状态的
	 * 
	 * @return
	 */
	public List<DownloadTask> getAllTask() {
		// Returns the live list, not a copy; it is null after recycle.
		return iTaskList;
	}

	/**
	 * 开始下载某个任务，在开始下载任务时，请先调用addTask
	 * 
	 * @param aTask
	 * 任务
	 * @return
	 * true -- 开始下载成功 false -- 开始下载失败
	 */
	public synchronized boolean startTask(DownloadTask aTask) {
		// 此任务的状态必须为Stop or Error才能启动
		if (!isTaskRunning(aTask) && (aTask.getState() == DownloadTask.STATE_ERROR || aTask.getState() == DownloadTask.STATE_STOP)) {
			INet net = createRunningTask(aTask);
			// The task is put in the map and set to WAITTING before submit, so a fast finish or
			// failure callback finds the entry it removes and its state is not overwritten.
			iRunningTask.put(aTask, net);
			aTask.stateChange(DownloadTask.STATE_WAITTING);

			iExecutor.submit(net);
			return true;
		}
		BaseLog.print("DownloadManager#startTask : Task state is not Stop or Error,can't start , task state = " + aTask.getState());
		return false;
	}

	/**
	 * 根据Task创建运行中的Task
	 * 
	 * @param aTask
	 * @return
	 */
	private INet createRunningTask(DownloadTask aTask) {
		INet net = new HttpNet(iContext);
		net.setURL(aTask.getDownloadUrl());
		// 10 * 4096 = 40960-byte write buffer.
		net.setWriteBuffSize(10 * 4096);
		net.setKeyWord(null);
		try {
			// Append mode, so resumed bytes follow the part already on disk. A failure to open is
			// only printed, and the net is still returned.
			net.setOutputBuffer(new FileOutputStream(aTask.getSaveFilePath(), true));
		} catch (Exception e) {
			e.printStackTrace();
		}
		net.addListenser(new DownloadListener(aTask));
		// 初始化时，判断之前是否已下载过部分，则从部分开始下载
		net.setRange(aTask.getHaveDownloadLength());
		return net;
	}

	/**
	 * 停止下载某个任务
	 * 
	 * @param aTask
	 * 要停止下载的任务
	 * @return
	 * true -- 停止成功
	 * false -- 停止失败，失败原因请查看logcat日志
	 */
	public synchronized boolean stopTask(DownloadTask aTask) {
		if (isTaskRunning(aTask)) {
			INet net = iRunningTask.get(aTask);
			if (net != null) {
				// Closing the net is what stops the worker; the state becomes STOP immediately,
				// without waiting for it.
				net.close();
			}
			iRunningTask.remove(aTask);
			aTask.stateChange(DownloadTask.STATE_STOP);
		} else {
			BaseLog.print("DownloadManager#stopTask : the task did't start");
			return false;
		}
		return true;
	}

	/**
	 * 向DownloadManager中添加一个任务，并且自动开始下载
	 * 
	 * @param aTask
	 */
	public void addTaskAndStart(DownloadTask aTask) {
		addTask(aTask);
		startTask(aTask);
	}

	/**
	 * 回收任务资源，取消任务
	 */
	public synchronized void recycle() {
		// 删除执行中的任务
		removeAllTask();
		iTaskList = null;
		iRunningTask = null;

		if (iExecutor != null) {
			// shutdown does not interrupt anything; the downloads were already closed by
			// removeAllTask above.
			iExecutor.shutdown();
		}
		iExecutor = null;

		iContext = null;

	}

	/**
	 * 删除所有的任务
	 */
	public void removeAllTask() {
		if (iTaskList != null) {
			// 遍历副本，removeTask会修改iTaskList
			for (DownloadTask task : new ArrayList<DownloadTask>(iTaskList)) {
				removeTask(task);
			}
		}
	}

	/**
	 * 返回任务总数
	 * 
	 * @return 任务总数
	 */
	public int getTaskCount() {
		if (iTaskList != null) {
			return iTaskList.size();
		}
		return 0;
	}

	/**
	 * 判断某个任务是否正在执行
	 * 
	 * @param aTask
	 * 任务
	 * @return
	 * true -- 正在执行
	 * false -- 没在执行
	 */
	private boolean isTaskRunning(DownloadTask aTask) {
		if (iRunningTask != null) {
			return iRunningTask.containsKey(aTask);
		}
		return false;
	}

	private class DownloadListener extends NetListenerAdapter {

		private DownloadTask iTask;

		public DownloadListener(DownloadTask aTask) {
			iTask = aTask;
		}

		/**
		 * Takes the task out of iRunningTask under the manager's lock, as startTask and stopTask
		 * do (after recycle it is null), then sets its final state.
		 */
		private void finish(int aState) {
			synchronized (DownloadManager.this) {
				if (iRunningTask != null)
					iRunningTask.remove(iTask);
			}
			iTask.stateChange(aState);
		}

		@Override
		public void ConnectFinish(INet aNet) {
			finish(DownloadTask.STATE_COMPLETE);
		}

		@Override
		public void ConnectFaild(long aRange, int aErrCode) {
			finish(DownloadTask.STATE_ERROR);
		}

		@Override
		public void ConnectStart(long aContentLength) {
			// Only the first reported length is persisted; later resumes keep the total from the
			// .len file.
			iTask.setNeedDownloadLength(aContentLength);
			iTask.stateChange(DownloadTask.STATE_START);
		}

		@Override
		public void downloading(long haveDown, long needDown, byte[] data, int dataSize) {
			// Listeners read progress from the task getters; the counts passed in here are not
			// forwarded.
			iTask.nofityDownloading();
		}
	}

}
