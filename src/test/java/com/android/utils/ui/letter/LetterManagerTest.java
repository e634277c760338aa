/*
 * Tests that LetterManager sorts a list of keyed items in place by first letter and maps a letter
 * to the first position of its group. Latin keys are grouped without regard to case. Chinese names
 * go by the initial of their reading, so 李四 falls under l and 张三 under z. Keys that start with
 * something other than a letter come first under "*".
 */
package com.android.utils.ui.letter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LetterManagerTest {

	private static List<LetterManager.ILetterKeyValue> names(String... keys) {
		List<LetterManager.ILetterKeyValue> names = new ArrayList<LetterManager.ILetterKeyValue>();
		for (final String name : keys) {
			// toString returns the key, so the list's toString shows the sorted order.
			names.add(new LetterManager.ILetterKeyValue() {
				@Override
				public String getLetterKeyValue() {
					return name;
				}

				@Override
				public String toString() {
					return name;
				}
			});
		}
		return names;
	}

	@Test
	public void sortsLatinAndChineseNamesByFirstLetter() {
		List<LetterManager.ILetterKeyValue> names = names("张三", "banana", "李四", "apple", "123", "Bob");
		LetterManager manager = new LetterManager();
		manager.setAndSortValue(names);

		assertEquals("[123, apple, banana, Bob, 李四, 张三]", names.toString());
		// "123" starts with no letter, so it sits under "*" at position 0.
		assertEquals(0, manager.getPositionByLetter("*"));
		assertEquals(1, manager.getPositionByLetter("a"));
		assertEquals(2, manager.getPositionByLetter("B"));
		assertEquals(4, manager.getPositionByLetter("l"));
		assertEquals(5, manager.getPositionByLetter("Z"));
		// A letter with no entries gives position 0.
		assertEquals(0, manager.getPositionByLetter("Q"));

		// an empty key sorts and indexes as "unKnown"
		names = names("zebra", "", "Adele");
		manager.setAndSortValue(names);
		assertEquals("[Adele, , zebra]", names.toString());
		assertEquals(0, manager.getPositionByLetter("a"));
		assertEquals(1, manager.getPositionByLetter("u"));
		assertEquals(2, manager.getPositionByLetter("z"));
	}
}
