/*
 * Contract for a component that takes letter data, a selection listener and a LetterManager.
 */
package com.android.utils.ui.letter;

public interface ILetterSort {
	
	void setLetterListener(ILetterListener listener);
	
	void setLetterManager(LetterManager letterManager);
	
	LetterManager getLetterManager();
	
	void setData(String[] arr);

}
