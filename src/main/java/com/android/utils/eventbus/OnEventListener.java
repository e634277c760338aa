/*
 * Empty IEventListener, so subclasses override only the callbacks they need.
 */
package com.android.utils.eventbus;

public class OnEventListener implements IEventListener {

	@Override
	public void doInBackgroundThread(BusEvent param) {
	}

	@Override
	public void doInUiThread(BusEvent param) {
	}

}
