/*
 * Supplies the fixed content URI of the preferred APN in the telephony carriers provider.
 */
package com.android.utils.adapter;

class Common_ApnManager implements IApnManager {
	private final static String APN = "content://telephony/carriers/preferapn";

	@Override
	public String getApnURI() {
		return APN;
	}
}
