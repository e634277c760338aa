/*
 * Activity with two test buttons: btn_test runs a fixed sequence of event bus register, fire and
 * unregister checks through the inner TestEventBus, and btn_test2 opens a UART worker on first use
 * and writes an AT command on every click. uartWorker is null until the first btn_test2 click and
 * is set back to null by testUartClose when the activity is destroyed. The listener callbacks
 * write their results to mTestTextView, which onCreate looks up, and print them through LOG.
 */
package com.android.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.utils.eventbus.BusEvent;
import com.android.utils.eventbus.EventBus;
import com.android.utils.eventbus.OnEventListener;
import com.android.utils.log.JLog;
import com.android.utils.uart.IUartProtocal;
import com.android.utils.uart.UartWorker;

/**
 * Exercises the event bus from btn_test and the UART worker from btn_test2; the worker is closed
 * when the activity is destroyed.
 */
public class TestActivity extends Activity implements View.OnClickListener {
	/**
	 * Shared by every listener callback in TestEventBus.
	 */
	private static final JLog LOG = new JLog("TestActivity", true, Log.DEBUG);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		findViewById(R.id.btn_test).setOnClickListener(this);
		findViewById(R.id.btn_test2).setOnClickListener(this);
		mTestTextView = (TextView) findViewById(R.id.tv_test);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_test, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_test:
			// Each click runs all three tests again, so the same event and caller names are
			// registered again on every click.
			bus.registTest();
			break;
		case R.id.btn_test2:
			testUart();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// testUartClose dereferences uartWorker without a check, so it is only called once a
		// worker exists.
		if (uartWorker != null) {
			testUartClose();
		}
	}

	/**
	 * Null until the first btn_test2 click and again after testUartClose.
	 */
	UartWorker uartWorker;
	private TextView mTestTextView;

	private void testUart() {
		// Any exception from opening or writing is caught and dropped, so a failed click shows
		// nothing.
		try {
			// The worker is created and started once and then reused, so later clicks only write
			// again.
			if (uartWorker == null) {
				uartWorker = new UartWorker("dev/goc_serial", 57600, 0, new IUartProtocal() {
					@Override
					public int checkCompleteProtocal(byte[] data, int offset, int len) {
						// Reports CHECK_COMPLETE for every received chunk, whatever its content.
						return CHECK_COMPLETE;
					}
				});
				uartWorker.startCommunicate();
			}
			// The command ends in CR LF, and getBytes encodes it with the platform default
			// charset.
			uartWorker.getWriter().writeData("AT#MN\r\n".getBytes());
		} catch (Exception e) {
		}
	}

	private void testUartClose() {
		uartWorker.release();
		// Clearing the field lets a later testUart build and start a fresh worker.
		uartWorker = null;
	}

	/**
	 * Built together with the activity, so initBus runs in its constructor before any button is
	 * clicked.
	 */
	TestEventBus bus = new TestEventBus();

	class TestEventBus {
		EventBus mEventBus = EventBus.getInstance();

		private final static String EVENT_TEST_REGIST = "test_regist";
		private final static String EVENT_TEST_REGIST_2 = "test_regist_2";

		private final static String CALLER_1 = "caller1";
		private final static String CALLER_2 = "caller2";
		private final static String CALLER_3 = "caller3";

		public TestEventBus() {
			// 首先初始化自己的Bus
			// 这一步是必须的
			mEventBus.initBus();
		}

		/**
		 * The order matters: CALLER_1, registered by testFireRegist, is still listening when
		 * test3RegistFire fires its event the last time.
		 */
		public void registTest() {
			testFireRegist();
			testRegistFire();
			test3RegistFire();
		}

		/**
		 * The first fire comes before any listener of this test exists, so on the first click
		 * nothing here receives it.
		 */
		private void testFireRegist() {
			// 测试最简单的情况
			// 只发事件，不接收事件
			mEventBus.fireEvent(EVENT_TEST_REGIST);

			// CALLER_1 is never unregistered and stays on EVENT_TEST_REGIST for later fires.
			mEventBus.registListener(EVENT_TEST_REGIST, CALLER_1, new OnEventListener() {

				@Override
				public void doInBackgroundThread(BusEvent event) {
					LOG.print(new StringBuilder(CALLER_1).append(" doInBackgroundThread,event = ").append(event).toString());

				}

				@Override
				public void doInUiThread(BusEvent event) {
					LOG.print(new StringBuilder(CALLER_1).append(" doInUiThread,event = ").append(event).toString());
					mTestTextView.setText(new StringBuilder(CALLER_1).append(" doInUiThread,event = ").append(event).toString());
				}
			});
		}

		private void testRegistFire() {
			// 现在注册一个事件
			// 测试先注册后发事件的情况
			mEventBus.registListener(EVENT_TEST_REGIST_2, CALLER_2, new OnEventListener() {

				@Override
				public void doInBackgroundThread(BusEvent event) {
					LOG.print(new StringBuilder(CALLER_2).append(" doInBackgroundThread,event = ").append(event).toString());

					// With the fire below passing "test" and 234, param 0 is "test" and param 1 is
					// 234.
					LOG.print(new StringBuilder("param 0 = ").append(event.getParam(0)).toString());
					LOG.print(new StringBuilder("param 1 = ").append(event.getParam(1)).toString());

				}

				@Override
				public void doInUiThread(BusEvent event) {
					LOG.print(new StringBuilder(CALLER_2).append(" doInUiThread = ").append(event).toString());

					LOG.print(new StringBuilder("param 0 = ").append(event.getParam(0)).toString());
					LOG.print(new StringBuilder("param 1 = ").append(event.getParam(1)).toString());

					mTestTextView.setText(new StringBuilder(CALLER_2).append(" doInUiThread = ").append(event).toString());
				}
			});

			// 接着发送事件
			// 这个时候，上面注册的事件应该会被调用到
			mEventBus.fireEvent(EVENT_TEST_REGIST_2, "test", 234);
		}

		/**
		 * CALLER_3 joins CALLER_1 on the same event, receives one fire, is unregistered, and then
		 * a second fire reaches only CALLER_1.
		 */
		private void test3RegistFire() {
			// 现在注册一个事件
			// 测试先注册后发事件的情况
			mEventBus.registListener(EVENT_TEST_REGIST, CALLER_3, new OnEventListener() {

				@Override
				public void doInBackgroundThread(BusEvent event) {
					LOG.print(new StringBuilder(CALLER_3).append(" doInBackgroundThread,event = ").append(event).toString());
				}

				@Override
				public void doInUiThread(BusEvent event) {
					LOG.print(new StringBuilder(CALLER_3).append(" doInUiThread,event = ").append(event).toString());

					mTestTextView.setText(new StringBuilder(CALLER_3).append(" doInUiThread,event = ").append(event).toString());
				}
			});

			// 接着发送事件
			// 这个时候，上面注册的事件应该会被调用到
			mEventBus.fireEvent(EVENT_TEST_REGIST);

			// 现在解注册CALLER_3的消息
			// 测试一下解注册是否有效
			mEventBus.unRegistListener(EVENT_TEST_REGIST, CALLER_3);

			// 再次发送消息，这个时候应该只有CALLER_1会收到消息了
			mEventBus.fireEvent(EVENT_TEST_REGIST);
		}
	}
}
