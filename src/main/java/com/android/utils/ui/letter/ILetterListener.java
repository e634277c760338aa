/*
 * Callback that receives a selected letter, its array position, and the array length.
 */
package com.android.utils.ui.letter;

public interface ILetterListener {
	
	void onLetterSelect(String letter,int lettersArrPosition,int arrLength);

}
