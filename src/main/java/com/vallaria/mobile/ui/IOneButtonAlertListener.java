package com.vallaria.mobile.ui;

/**
 * Interface to be implemented by classes who want to receive input events from 
 * an alert implementation.
 * 
 */
public interface IOneButtonAlertListener {
	
	/**
	 * Method to signal that the default button is pressed.
	 * 
	 * @param 	data	any data may be submitted by client to this method.
	 */
	public void buttonOnePressed(Object data);
	
}
