/*
 * Drives the shared EventBus through events fired before anyone listens, normal delivery,
 * unregistering, registering during dispatch and release. Every callback is recorded as text in
 * calls, so a single string comparison checks order, parameters and thread together.
 */
package com.android.utils.eventbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.utils.RunningThreads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Polls every 20 ms for up to 5 s until count callbacks have arrived. Each round idles the
	 * main looper, so callbacks posted to the UI thread run under Robolectric.
	 */
	private void await(int count) throws InterruptedException {
		for (int i = 0; i < 250 && calls.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void deliversWaitingAndLaterEventsBackgroundBeforeUi() throws Exception {
		EventBus bus = EventBus.getInstance();
		bus.initBus();
		IEventListener listener = new IEventListener() {
			@Override
			public void doInBackgroundThread(BusEvent event) {
				calls.add("bg " + event.getEventName() + " " + event.getParam(0) + " " + event.getParam(1) + " "
						+ event.getParamCount() + " " + (Looper.myLooper() == Looper.getMainLooper()));
			}

			@Override
			public void doInUiThread(BusEvent event) {
				calls.add("ui " + event.getEventName() + " " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		};
		// fired before anyone listens: only the latest waits for the listener
		bus.fireEvent("bus_early", "one");
		bus.fireEvent("bus_early", "two");
		bus.registListener("bus_early", "a", listener);
		await(2);
		bus.registListener("bus_late", "a", listener);
		bus.fireEvent("bus_late", "x", 2);
		await(4);
		// The test expects getParam(1) on a one-parameter event to give null. It also expects the
		// background call to run off the main looper and come before the UI call, which runs on
		// it.
		assertEquals("[bg bus_early two null 1 false, ui bus_early true, bg bus_late x 2 2 false, ui bus_late true]",
				calls.toString());

		bus.unRegistListener("bus_late", "a");
		bus.fireEvent("bus_late");
		// The count stays at 4, so this wait runs its full 5 s before checking that an
		// unregistered key gets nothing.
		await(5);
		assertEquals(4, calls.size());

		// each listener registers another while the worker walks them
		IEventListener grower = new OnEventListener() {
			@Override
			public void doInBackgroundThread(BusEvent event) {
				EventBus.getInstance().registListener("bus_grow", "added" + calls.size(), this);
				calls.add("grow");
			}
		};
		bus.registListener("bus_grow", "a", grower);
		bus.registListener("bus_grow", "b", grower);
		bus.fireEvent("bus_grow");
		await(6);
		// Only the two listeners present when the event fired are called. The listeners they add
		// during the walk, under keys added4 and added5 (calls.size() is read before each add),
		// get nothing.
		assertEquals(6, calls.size());

		// the worker ends, and the released bus takes further calls without throwing
		int threads = RunningThreads.count(EventBus.class);
		bus.release();
		// RunningThreads.await gives the worker up to 2 s to leave, which should leave exactly one
		// fewer thread running EventBus code.
		assertEquals(threads - 1, RunningThreads.await(EventBus.class, threads - 1));
		bus.fireEvent("bus_late");
		bus.registListener("bus_late", "a", listener);
	}
}
