/*
 * Delivers named events to listeners stored per event name and callback name, on two threads in
 * turn. fireEvent queues a BusEvent when the name has a listener map, and otherwise keeps it as
 * the one waiting event for that name until registListener queues it. The worker started by
 * initBus takes each queued event, calls doInBackgroundThread on the listeners, then posts the
 * event to mHandler, which calls doInUiThread. Nothing is delivered before initBus, and release
 * ends the worker and clears the singleton.
 */
package com.android.utils.eventbus;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.utils.log.JLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventBus {
	private static final JLog LOG = new JLog("EventBus", true, Log.DEBUG);
	private static EventBus instance = null;
	/**
	 * Event name to a map of callback name to listener; registering an existing callback name for
	 * the same event replaces its listener.
	 */
	private Map<String, Map<String, IEventListener>> mRegistEventList;
	/**
	 * At most one event per name: a second fireEvent before any listener registers replaces the
	 * first, so only the latest parameters survive.
	 */
	private Map<String, BusEvent> mWaittingFireEventList;
	private volatile boolean isRunningFlag = false;
	private Thread mWorkThread;
	private static final int MSG_NOTIFY_EVENT = 0;

	private BlockingQueue<BusEvent> mRunningEventList;

	private EventBus() {
		// Synchronized maps, as the worker reads them while other threads register listeners.
		this.mRegistEventList = Collections.synchronizedMap(new HashMap<String, Map<String, IEventListener>>());
		this.mWaittingFireEventList = Collections.synchronizedMap(new HashMap<String, BusEvent>());
		// Holds up to ten events; once ten are waiting, put in addEventToBus blocks the firing
		// thread, which still holds the bus monitor, until the worker takes one.
		this.mRunningEventList = new LinkedBlockingQueue<BusEvent>(10);
	}

	/**
	 * 实例化后EventBus对象后需要释放
	 */
	public void release() {
		isRunningFlag = false;
		// Wakes the worker waiting on an empty queue, so that it ends.
		if (mWorkThread != null) {
			mWorkThread.interrupt();
		}
		if (this.mRegistEventList != null) {
			mRegistEventList.clear();
			mRegistEventList = null;
		}
		// A later getInstance builds a fresh bus, which has no worker until initBus is called
		// again.
		instance = null;
	}

	/**
	 * 获取单例
	 */
	public final static EventBus getInstance() {
		// Whichever thread first calls this constructs the bus and with it mHandler, whose looper
		// then runs every doInUiThread call.
		if (instance == null)
			instance = new EventBus();
		return instance;
	}

	/**
	 * 初始化线程以开始消息处理
	 */
	public void initBus() {
		if (!isRunningFlag) {
			isRunningFlag = true;
			mWorkThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (isRunningFlag) {
						try {
							BusEvent event = mRunningEventList.take();
							// The event is posted only after its background callbacks return, so
							// doInUiThread for an event runs after doInBackgroundThread.
							notifyFireEvent(event, false);
							mHandler.obtainMessage(MSG_NOTIFY_EVENT, event)
									.sendToTarget();
						} catch (InterruptedException e) {
							// release() woke it to end
						} catch (Exception e) {
							// An exception from a background callback skips the remaining
							// listeners and the UI post for that event, but the loop goes on to
							// the next event.
							e.printStackTrace();
						}
					}
				}
			});
			mWorkThread.start();

			LOG.print("bus init success");
		}
	}

	/**
	 * 把一个侦听器添加到eventbus中，当事件到来时最早执行该侦听器中的方法
	 * 
	 * @param eventName
	 *            需要执行的事件名
	 * @param callbackName
	 *            回调名
	 * @param listener
	 *            回调类
	 */
	public synchronized void registListener(String eventName,
			String callbackName, IEventListener listener) {
		LOG.print("regist listener for " + eventName);
		// Nothing is registered on a released bus.
		if (mRegistEventList == null)
			return;
		Map<String, IEventListener> listenerMap = null;
		if (mRegistEventList.containsKey(eventName)) {
			listenerMap = mRegistEventList.get(eventName);
			listenerMap.put(callbackName, listener);
		} else {
			listenerMap = Collections.synchronizedMap(new HashMap<String, IEventListener>());
			listenerMap.put(callbackName, listener);
			mRegistEventList.put(eventName, listenerMap);
		}

		// 如果之前有激发过事件，需要执行之前积压没有运行的事件
		if (mWaittingFireEventList.containsKey(eventName)) {
			// The waiting event is queued once and then removed: fireEvent("a") with no listener,
			// then registListener("a", ...), delivers it, and a second registration for "a" does
			// not.
			BusEvent event = mWaittingFireEventList.get(eventName);
			addEventToBus(event);
			clearEvent(eventName);
		}
	}

	/**
	 * 从eventbus中卸载一个侦听器，当事件结束后卸载该侦听器中的方法，那么有事件激发时将不再执行该方法
	 * 
	 * @param eventName
	 *            事件名称
	 * @param callbackName
	 *            回调名
	 */
	public void unRegistListener(String eventName, String callbackName) {
		LOG.print("unregist listener for " + eventName);
		if (mRegistEventList == null)
			return;
		// The name's map stays even when emptied, so later events for it are queued and reach no
		// one instead of waiting.
		Map<String, IEventListener> listenerMap = mRegistEventList
				.get(eventName);
		if (listenerMap != null)
			listenerMap.remove(callbackName);
	}

	/**
	 * 激发事件
	 * 
	 * @param eventName
	 *            事件名称
	 * @param param
	 *            传递的参数
	 */
	public synchronized void fireEvent(String eventName, Object... param) {
		// Synchronized with registListener, so an event is either queued or found waiting. A
		// released bus drops it.
		if (mRegistEventList == null)
			return;
		BusEvent event = new BusEvent(eventName, param);
		if (mRegistEventList.containsKey(eventName)) {
			addEventToBus(event);
		} else {// 等待回调注册
			mWaittingFireEventList.put(eventName, event);
			LOG.print("add " + event + " to waitting list");
		}
	}

	/**
	 * 停止一个积压的事件，该事件不能执行
	 * 
	 * @param EventName
	 *            事件名称
	 */
	public void clearEvent(String EventName) {
		LOG.print("clear event for " + EventName);
		this.mWaittingFireEventList.remove(EventName);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFY_EVENT:
				BusEvent event = (BusEvent) msg.obj;
				notifyFireEvent(event, true);
				break;
			}
		};
	};

	private void notifyFireEvent(BusEvent event, boolean isRunInUiThread) {
		String eventName = event.getEventName();
		// null once release() has run
		Map<String, Map<String, IEventListener>> registEventList = mRegistEventList;
		Map<String, IEventListener> listenerMap = registEventList == null ? null : registEventList
				.get(eventName);
		if (listenerMap != null) {
			Collection<IEventListener> listenerList;
			// A copy, so listeners may be registered or unregistered while it is walked.
			synchronized (listenerMap) {
				listenerList = new ArrayList<IEventListener>(listenerMap.values());
			}
			for (IEventListener listener : listenerList) {
				if (listener != null) {
					if (isRunInUiThread) {
						listener.doInUiThread(event);
					} else {
						listener.doInBackgroundThread(event);
					}

				}
			}
		}
	}

	/**
	 * An interrupted put is printed and the event is lost.
	 */
	private void addEventToBus(BusEvent event) {
		try {
			LOG.print("add " + event + " to bus");
			mRunningEventList.put(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
