/*
 * Tests the reflection helper. It calls a private method declared in a superclass through a
 * subclass instance, fails with a RuntimeException for a method that does not exist, and prints
 * from its main method. It also looks up framework resource ids by name.
 */
package com.android.utils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class ReflectUtilTest {
	static class Base {
		private String secret(String s) {
			return "base " + s;
		}
	}

	static class Child extends Base {
	}

	@Test
	public void invokesPrivateMethodOfSuperclass() {
		// "secret" is private to Base but is still found and called on a Child.
		assertEquals("base x", ReflectUtil.invoke(new Child(), "secret", new Class[] { String.class }, new Object[] { "x" }));
		try {
			ReflectUtil.invoke(new Child(), "missing");
			fail();
		} catch (RuntimeException expected) {
		}
		// System.out is captured so the test can read main's output, and it is restored in finally
		// even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ReflectUtil.main(null);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("printlnA:test"));
	}

	@Test
	public void readsInternalResourceIds() {
		assertEquals(android.R.layout.simple_list_item_1,
				ReflectUtil.getInternalResource(ReflectUtil.ResourceType.TYPE_LAYOUT, "simple_list_item_1"));
		// An unknown name gives -1.
		assertEquals(-1, ReflectUtil.getInternalResource(ReflectUtil.ResourceType.TYPE_LAYOUT, "no_such_layout"));
		// "state_pressed" is looked up as an attr and gives -1.
		assertEquals(-1, ReflectUtil.getInternalResource(ReflectUtil.ResourceType.TYPE_ATTR, "state_pressed"));
	}
}
