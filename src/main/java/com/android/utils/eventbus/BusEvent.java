package com.android.utils.eventbus;

/**
 * Holds an event name and its arguments. The constructor is package-private, so only code in this
 * package creates events.
 */
public class BusEvent {
	private String mEventName;
	private Object[] mParam;

	BusEvent(String eventName, Object... param) {
		this.mEventName = eventName;
		this.mParam = param;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("BusEvent:");
		sb.append(mEventName).append(",param count = ").append(getParamCount());
		return sb.toString();
	}

	/**
	 * 获取事件名称
	 */
	public String getEventName() {
		return mEventName;
	}

	/**
	 * 获取指定参数
	 * 
	 * @param index
	 *            参数位置
	 * @return 参数
	 */
	public Object getParam(int index) {
		// An index outside the argument list, or no list at all, returns null instead of throwing.
		if (mParam != null && index >= 0 && index < mParam.length)
			return mParam[index];
		else {
			return null;
		}
	}

	/**
	 * 获取参数总数
	 */
	public int getParamCount() {
		if (mParam != null)
			return mParam.length;
		return 0;
	}
}
