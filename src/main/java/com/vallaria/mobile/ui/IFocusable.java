package com.vallaria.mobile.ui;

import com.vallaria.mobile.IApplication;

/**
 * Interface implemented by UI elements that may have focus set upon them.
 * Declares the single method required for such UI elements, requestFocus.
 * 
 */
public interface IFocusable {
	
	public void requestFocus(IApplication app);

}
