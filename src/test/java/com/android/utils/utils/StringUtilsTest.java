/*
 * Checks that times in seconds format as m:ss or h:mm:ss and that the first letter keeps its case.
 * A first character that is not a letter, or an empty string, gives "*".
 */
package com.android.utils.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void formatsTimesAndFirstLetters() {
		// A null context works for these calls. 125 s is 2 minutes 5 seconds, and 3725 s is 1
		// hour, 2 minutes and 5 seconds.
		assertEquals("2:05", StringUtils.makeTimeString(null, 125));
		assertEquals("1:02:05", StringUtils.makeTimeString(null, 3725));
		assertEquals("a", StringUtils.getFirstChar("apple"));
		assertEquals("B", StringUtils.getFirstChar("Bob"));
		assertEquals("*", StringUtils.getFirstChar("1a"));
		assertEquals("*", StringUtils.getFirstChar(""));
	}
}
