package com.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.utils.uart.SerialDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts TestActivity, presses btn_test then btn_test2, and prints what tv_test shows and what
 * reached the serial device's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	@Rule
	public UncaughtExceptions mUncaught = new UncaughtExceptions();

	@Test
	public void buttonsRunTheEventBusAndTheUart() throws Exception {
		SerialDevice device = new SerialDevice("dev/goc_serial");
		try {
			ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
			TestActivity activity = controller.get();
			TextView tv = activity.findViewById(R.id.tv_test);

			activity.findViewById(R.id.btn_test).performClick();
			// the bus delivers four events; the last one reaches caller1 alone
			for (int i = 0; i < 250 && (i < 50 || tv.getText().length() == 0); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			activity.findViewById(R.id.btn_test2).performClick();
			String received = device.read(7, 5000);

			System.out.println("tv_test shows: " + tv.getText());
			System.out.println("serial device received: " + received.replace("\r", "\\r").replace("\n", "\\n"));
			assertEquals("caller1 doInUiThread,event = BusEvent:test_regist,param count = 0", tv.getText().toString());
			assertEquals("AT#MN\r\n", received);

			controller.destroy();
			assertNull(activity.uartWorker);
			// no thread of the released worker dies
			mUncaught.assertNone();
		} finally {
			device.close();
		}
	}
}
