/*
 * Declares random-access reading over a byte source: reads into arrays, a typed dump, seeking,
 * length, current position and close.
 */
package com.android.utils.scanner.util;

public interface IRandomAccess {
	public abstract int read() throws Exception;

	public abstract int read(byte[] b) throws Exception;

	public abstract int read(byte[] b, int off, int len) throws Exception;

	public abstract int dump(int typ, byte[] b, int off, int len) throws Exception;

	public abstract void seek(long pos) throws Exception;

	public abstract long length();

	public abstract long getFilePointer();

	public abstract void close();

}
