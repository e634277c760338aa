package com.android.utils.observer;

/**
 * Callback from Subject. The int overloads deliver _data as an Integer.
 */
public interface Observer {
	/**
	 * 更新对象
	 * 
	 * @param subject
	 *            要更新的对象
	 * @param action
	 *            更新标志，以确定更新项
	 * @param _data
	 *            更新所需的其他数据
	 */
	public void updata(Object subject, int action, Object _data);
}
