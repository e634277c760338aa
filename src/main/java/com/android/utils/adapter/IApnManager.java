/*
 * A single lookup that returns the content URI string for APN data.
 */
package com.android.utils.adapter;

public interface IApnManager {
	public String getApnURI();
}
