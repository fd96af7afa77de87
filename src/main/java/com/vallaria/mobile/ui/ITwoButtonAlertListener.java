package com.vallaria.mobile.ui;

/**
 * Interface to be implemented by classes who want to receive input events from 
 * an alert implementation.
 * 
 */
public interface ITwoButtonAlertListener extends IOneButtonAlertListener {
	
	/**
	 * Method to signal that the second button is pressed.
	 */
	public void buttonTwoPressed(Object param);
	
}
