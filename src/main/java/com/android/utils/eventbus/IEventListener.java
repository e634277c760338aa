/*
 * Callbacks EventBus calls per event: first on its worker, then through its Handler.
 */
package com.android.utils.eventbus;

public interface IEventListener {
	/**
	 * 在子线程中进行事件处理任务
	 * 
	 */
	void doInBackgroundThread(final BusEvent param);

	/**
	 * 在UI线程中进行事件处理任务
	 * 
	 */
	void doInUiThread(final BusEvent param);
}
