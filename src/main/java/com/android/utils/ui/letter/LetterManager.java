package com.android.utils.ui.letter;

import android.util.Log;

import com.android.utils.log.JLog;
import com.android.utils.string.Hanzi2Pinyin;
import com.android.utils.utils.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each uppercase first letter to the index of its first item in a sorted list.
 */
public class LetterManager {
	
	private final static JLog LOG = new JLog("LetterManager", true, Log.DEBUG);
	private Map< String,  Integer> mChar2IndexCollection ;

	public LetterManager()
	{
		mChar2IndexCollection = new HashMap<String, Integer>();
	}
	
	/**
	 * After release the map is null, so no other method may be called.
	 */
	public void release()
	{
		if(mChar2IndexCollection != null)
		{
			mChar2IndexCollection.clear();
			mChar2IndexCollection = null;
		}
	}
	
	/**
	 * Returns the index of the first item whose key starts with the given letter, or 0 if none.
	 * @param letter
	 * @return
	 */
	public int getPositionByLetter(String letter)
	{
		 // Keys are stored uppercase, so "a" and "A" both find the same entry.
		 Integer  position = mChar2IndexCollection.get(letter.toUpperCase());
		 if(position != null)
		 {
			 return position.intValue();
		 }
		 
		// 0 also means the letter's first item is at index 0.
		return 0;
	}
	/**
	 * Sorts the list by first letter and records the first index of each letter.
	 * @param arr list of {@link ILetterKeyValue}
	 */
	public void  setAndSortValue( List arr)
	{
		mChar2IndexCollection.clear();
		try
		{
			// The sort is stable and compares only first letters. For example, "apple", "Bob",
			// "banana" stays in that order and yields A→0, B→1.
			Collections.sort(arr, mKeyValueComparetor);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		String currentStr ;
		String previousStr ;
		int arrLength = arr.size();
		for (int i = 0; i < arrLength; i++) {
			String sourceStr = ((ILetterKeyValue)arr.get(i)).getLetterKeyValue();
			currentStr = getFirstChar(sourceStr);
			if(i > 0)
			{
				previousStr =  getFirstChar(((ILetterKeyValue)arr.get(i - 1)).getLetterKeyValue());
			}
			else
			{
				previousStr = "";
			}
			// A letter's index is recorded only where its run starts. If sorting failed and the
			// list is unsorted, a later run overwrites it.
			if (!previousStr.equals(currentStr)) {
				mChar2IndexCollection.put(currentStr, i);
			}
		}
	}
	private String getFirstChar(String letterKeyValue)
	{
	    // An empty key counts as "unKnown" wherever its first letter is taken.
	    if(letterKeyValue == null || "".equals(letterKeyValue))
	    {
	        letterKeyValue = "unKnown";
	    }
	    String firstChar = StringUtils.getFirstChar(letterKeyValue);
	    // "*" means no letter was found; fall back to the pinyin of a leading Chinese character
	    if("*".equals(firstChar))
	    {
	        // The key is non-empty here, so substring can't throw.
	        String temp = letterKeyValue.substring(0, 1);
	        if(temp.matches("[\\u4E00-\\u9FA5]"))
	        {
	            char ch = temp.charAt(0);
	            firstChar = Hanzi2Pinyin.getInstance().getHanzi(ch).substring(0, 1);
	        }
	    }
	    return firstChar.toUpperCase();
	}
	private Comparator<ILetterKeyValue> mKeyValueComparetor = new Comparator<ILetterKeyValue>() {
		
		@Override
		public int compare(ILetterKeyValue lhs, ILetterKeyValue rhs) {
			String left = getFirstChar(lhs.getLetterKeyValue());
			String right = getFirstChar(rhs.getLetterKeyValue());
			return left.compareTo(right);
		}
	};
	
	public static interface ILetterKeyValue
	{
		String getLetterKeyValue();
	}
}
