/*
 * A TextField that maps the ITextField text calls onto getString and setString and handles focus
 * requests through Display.setCurrentItem.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ITextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class EcTextField extends TextField implements ITextField, IFocusable {
    public EcTextField(String labelStr, String valueStr, int maxSize, int constraints) {
        super(labelStr, valueStr, maxSize, constraints);
	}

    public String getText(){
        return this.getString();
	}

    public void setText(String str) {
        this.setString(str == null ? "" : str); // MIDP empties the field on null; MicroEmulator throws
	}

	public void requestFocus(IApplication app) {
		// app must be a MIDlet instance, or the cast throws ClassCastException.
		Display.getDisplay((MIDlet)app).setCurrentItem(this);
	}
}
