package com.android.utils.uart;

public interface IUartProtocal {
	
	/**
	 * UartWorker drops every buffered byte on CHECK_BAD_PROTOCAL but only the newest byte on
	 * CHECK_INGORE.
	 */
	public static final int CHECK_COMPLETE = 1;
	public static final int CHECK_UNCOMPLETE = -1;
	public static final int CHECK_BAD_PROTOCAL = -2;
	public static final int CHECK_INGORE = -3;
	
	/**
	 * 检查一段数据是不是满足协议的要求。分四种状态 <br>
	 * 1、缓存中有满足协议的数据。返回CHECK_COMPLETE <br>
	 * 2、缓存中没有满足协议的数据，并且有可能数据尚未准备好。返回CHECK_UNCOMPLETE，直到下一次数据到来再进行判断 。<br>
	 * 3、能够肯定这段数据不可能满足协议的规定。返回CHECK_BAD_PROTOCAL，调用者应该清空这一部分缓存 <br>
	 * 4、这段数据可以去掉一个byte来尝试判断协议了。返回CHECK_INGORE <br>
	 * 
	 * @return 参考返回值的定义
	 */
	public int checkCompleteProtocal(byte[] buffer, int offset, int length) ;
}
