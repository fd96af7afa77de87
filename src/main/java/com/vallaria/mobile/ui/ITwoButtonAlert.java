package com.vallaria.mobile.ui;

/**
 * Represents a device independent two button alert.
 */
public interface ITwoButtonAlert {
	
	/**
	 * Add a listener to receive feedback when one of the buttons is clicked
	 * 
	 * @param 	listener	the listener to add
	 */
	public void addListener(ITwoButtonAlertListener listener);
	
	/**
	 * Sets the message
	 * @param 	string	the message
	 */
	public void setMessage(String string);
	
	/**
	 * Sets the title
	 * @param 	string	the title
	 */
	public void setTitle(String string);
	
	/**
	 * Sets the text to display on button one.
	 * @param 	string	text
	 */
	public void setButtonOneText(String string);
	
	/**
	 * Sets the text to display on button two
	 * @param 	string	text
	 */
	public void setButtonTwoText(String string);
	
	/**
	 * Displays the alert message box.
	 */
	public void show();
	
}
