package com.vallaria.mobile.ui;

/**
 * Common denominator for the TextBox. Represents a single line of
 * text to be viewed and manipulated.
 * 
 */
public interface ITextField extends IFocusable {
	
	/**
	 * Get the text string of the text box.
	 * 
	 * @return 	the text string from inside the text ui element.
	 */
	public String getText();
	
	/**
	 * Sets the text of the text box with the specified text.
	 * 
	 * @param 	text	the text string to set for the text box.
	 */
	public void setText(String text);
	
}
