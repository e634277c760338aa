/*
 * Base for observable objects. Observers are kept in a Vector with no duplicates. Each
 * notifyObserver overload sets the change flag and then calls the matching private notify, which
 * clears the flag and calls updata on each observer in list order, passing this subject, the
 * action and the data.
 */
package com.android.utils.observer;

import java.util.Vector;

public abstract class Subject {

	/**
	 * 监听队列
	 */
	private Vector<Observer> iObserver = new Vector<Observer>(1, 1);

	/**
	 * 改变标志
	 */
	private boolean iChange;

	/**
	 * 添加更新监听器
	 * 
	 * @param aObserver
	 */
	public final void addObserver(final Observer aObserver) {
		if (!this.iObserver.contains(aObserver)) {
			this.iObserver.addElement(aObserver);
		}
	}

	/**
	 * 删除更新监听器
	 * 
	 * @param aObserver
	 */
	public final void removeObserver(final Observer aObserver) {
		this.iObserver.removeElement(aObserver);
	}

	/**
	 * 删除所有更新监听器
	 */
	public final void removeAllObserver() {
		this.iObserver.removeAllElements();
	}

	/**
	 * 回调更新函数
	 * 
	 * @param action
	 * @param _data
	 */
	private final void notify(final int action, final int _data) {
		// The flag is cleared before the loop, and every public notifyObserver sets it first, so
		// each call notifies once; an int is sent boxed as an Integer.
		if (this.iChange) {
			this.iChange = false;
			for (int i = 0; i < iObserver.size(); i++) {
				iObserver.elementAt(i).updata(this, action, new Integer(_data));
			}
		}
	}

	private final void notify(final int action, final String url) {
		if (this.iChange) {
			this.iChange = false;
			for (int i = 0; i < iObserver.size(); i++) {
				iObserver.elementAt(i).updata(this, action, url);
			}
		}
	}

	private final void notify(final int action, final Object _object) {
		if (this.iChange) {
			this.iChange = false;
			for (int i = 0; i < iObserver.size(); i++) {
				iObserver.elementAt(i).updata(this, action, _object);
			}
		}
	}

	/**
	 * 设置改变标志
	 * 
	 * @param aChange
	 */
	public final void setChange(final boolean aChange) {
		this.iChange = aChange;
	}

	/**
	 * 通知监听者发生了改变
	 * 
	 * @param action
	 */
	public final void notifyObserver(final int action) {
		// Observers receive Integer 0 as the data.
		setChange(true);
		notify(action, 0);
	}

	/**
	 * 通知观察者对象发生了改变
	 * 
	 * @param action
	 */
	public final void notifyObserver(final int action, final int _data) {
		setChange(true);
		notify(action, _data);
	}

	/**
	 * 通知监听者发生了改变
	 * 
	 * @param action
	 */
	public final void notifyObserver(final int action, final String url) {
		setChange(true);
		notify(action, url);
	}

	/**
	 * 通知监听者发生了改变，并附带任意数据
	 * 
	 * @param action
	 */
	public final void notifyObserver(final int action, final Object _object) {
		setChange(true);
		notify(action, _object);
	}

	/**
	 * 对象在不用后，需要该方法手动清除对象，以便于该对象可以顺利回收
	 */
	public void release() {
		// Empties the observer list and drops it, so this subject no longer holds references to
		// its observers.
		if (iObserver != null) {
			iObserver.removeAllElements();
		}
		iObserver = null;
	}
}
