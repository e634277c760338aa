/*
 * Declares a reversible byte-array transform, encrypt and decrypt.
 */
package com.android.utils.security;

public interface IEncrypt {
	/**
	 * 对需要加密的数据进行加密
	 * */
	byte[] encrypt(byte input[]);

	/**
	 * 对已经加密的数据进行还原
	 * */
	byte[] decrypt(byte input[]);
}
