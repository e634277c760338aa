/*
 * Checks a Subject subclass. An observer added twice is called once per notify, an action alone
 * delivers 0, other data keeps its type, and nothing arrives after removal.
 */
package com.android.utils.observer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SubjectTest {

	@Test
	public void notifiesEachObserverOnceWithItsData() {
		final List<String> seen = new ArrayList<String>();
		Subject subject = new Subject() {
		};
		Observer observer = new Observer() {
			@Override
			public void updata(Object s, int action, Object data) {
				seen.add(action + ":" + data + ":" + data.getClass().getSimpleName());
			}
		};
		subject.addObserver(observer);
		subject.addObserver(observer);
		subject.notifyObserver(1);
		subject.notifyObserver(2, 5);
		subject.notifyObserver(3, "url");
		// Passed as an Object, 2.5 arrives boxed as a Double.
		subject.notifyObserver(4, (Object) 2.5);
		subject.removeObserver(observer);
		subject.notifyObserver(5);
		assertEquals("[1:0:Integer, 2:5:Integer, 3:url:String, 4:2.5:Double]", seen.toString());
	}
}
