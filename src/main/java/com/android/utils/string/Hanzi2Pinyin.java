/*
 * Maps a single char to its first listed pronunciation string, using a properties table loaded
 * once from a classpath resource. The one shared instance loads the table in its constructor.
 * getHanzi looks up the char by its hex key, then keeps the text between the first "(" and the
 * last ")" up to the first comma.
 */
package com.android.utils.string;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Hanzi2Pinyin {
	private static Hanzi2Pinyin instance ;
	private Properties mProperties = new Properties() ;

	/**
	 * A load failure is only printed, which leaves the table empty, so every later lookup returns
	 * null.
	 */
	private Hanzi2Pinyin() {
		try {
			InputStream is = Hanzi2Pinyin.class.getResourceAsStream("/assets/unicode_to_hanyu_pinyin.txt");
			mProperties.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final Hanzi2Pinyin getInstance(){
		if(instance == null){
			instance = new Hanzi2Pinyin() ;
		}
		return instance ;
	}
	
	public String getHanzi(char c){
		String result = null ;
		result = getHanziFromProperties(c) ;
		if(result != null){
			int indexOfLeftBracket = result.indexOf(LEFT_BRACKET) ;
			int indexOfRightBracket = result.lastIndexOf(RIGHT_BRACKET) ;
			// For a stored value "(a1,b2)", the slice is "a1,b2" and the result is "a1".
			String stripedString = result.substring(indexOfLeftBracket + LEFT_BRACKET.length(), indexOfRightBracket) ;
			result = stripedString.split(COMMA)[0];
		}
		return result ;
	}
	
	private static final String LEFT_BRACKET = "(" ;
	private static final String RIGHT_BRACKET = ")" ;
	private static final String COMMA = "," ;

	private String getHanziFromProperties(char c) {
		// The key is the char code in uppercase hex with no padding, e.g. 0x4E2D gives "4E2D".
		String key = Integer.toHexString(c).toUpperCase();
		if (!mProperties.isEmpty()) {
			return mProperties.getProperty(key);
		}
		return null;
	}
}
