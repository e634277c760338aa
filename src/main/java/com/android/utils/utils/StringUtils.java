/*
 * Small text helpers: one formats a second count as a clock-style duration, and one takes the
 * first ASCII letter of a string.
 */
package com.android.utils.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * One builder, formatter and argument array are shared by every call, so makeTimeString clears
     * the builder each time. The formatter's locale is fixed when the class loads.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    public static final String makeTimeString(Context context, long secs) {
        // Under an hour, arg 2 (total minutes) and arg 5 (seconds) give 75 → "1:15"; otherwise,
        // hours, minutes and seconds give 3725 → "1:02:05".
        String durationformat = secs < 3600 ? "%2$d:%5$02d" : "%1$d:%3$02d:%5$02d";
        sFormatBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;
        
        return sFormatter.format(durationformat, timeArgs).toString();
    }
    
    /**
     * get the first char of the letter,if it isn't english letter ,
     * return "*";
     */
    public static final String getFirstChar(String str){
    	// "Apple" gives "A", while null, "" and any string starting with a non-ASCII letter or a
    	// digit give "*". Only the first UTF-16 unit is examined.
    	String result = "*";
    	if(!TextUtils.isEmpty(str)){
    		str = str.substring(0, 1);
    		if(Pattern.matches("^[A-Za-z]", str)) {
    			result = str;
    		}
    	}
    	return result;
    }
}
