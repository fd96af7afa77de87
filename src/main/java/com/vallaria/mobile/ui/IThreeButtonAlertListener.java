package com.vallaria.mobile.ui;

/**
 * Interface to be implemented by classes who want to receive input events from 
 * an alert implementation.
 * 
 */
public interface IThreeButtonAlertListener extends ITwoButtonAlertListener {
	
	/**
	 * Method to signal that the third button has been pressed.
	 * 
	 * @param 	data	any data may be submitted to this method by client
	 */
	public void buttonThreePressed(Object data);
	
}
