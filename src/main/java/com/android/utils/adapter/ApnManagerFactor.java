/*
 * Singleton factory for IApnManager; each getInstance call replaces the stored context, and create
 * returns a new Common_ApnManager whatever SIM id is passed.
 */
package com.android.utils.adapter;

import android.content.Context;

public class ApnManagerFactor {

	private static ApnManagerFactor iApnManagerFactor = null;

	private static Context iContext;

	private ApnManagerFactor() {
	}

	public final static synchronized ApnManagerFactor getInstance(Context aContext) {
		iContext = aContext;
		if (iApnManagerFactor == null) {
			iApnManagerFactor = new ApnManagerFactor();
		}
		return iApnManagerFactor;
	}

	public final IApnManager create() {
		return create(-1);
	}

	static IApnManager iApnManager;

	public final IApnManager create(int aSimID) {
		iApnManager = new Common_ApnManager();
		if (iApnManager != null) {
			return iApnManager;
		} else {
			return null;
		}
	}

}
