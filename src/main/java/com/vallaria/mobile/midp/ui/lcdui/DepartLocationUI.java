/*
 * Takes a location code, typed or scanned, and validates it through
 * DepartLocationHandler.checkLocation, clearing the field when the check returns false. Scanned
 * codes are checked with true as the second argument and typed codes with false. A scan field is
 * appended and focused only when the device has an enabled barcode reader; otherwise the text
 * field gets focus. Back returns to the menu.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.DepartLocationHandler;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class DepartLocationUI extends FormStateBarcode {

	private DepartLocationHandler dataHandler;
	private TextField tfLocationCode;
	private ScanBarcodeField scanField;

	private Command cmdBack = new Command("Back", Command.SCREEN, 1);
	private Command cmdSelect = new Command("Enter", Command.OK, 1);

	protected void createDataHandler() {
		if (dataHandler == null) {
			dataHandler = new DepartLocationHandler(app);
		}
	}

	protected void createUI() {
		setTitle("Depart Location");

		tfLocationCode = new TextField("Location:", "",
			50, TextField.NON_PREDICTIVE);
		// The scan field is always created but only appended when a reader is present and enabled.
		scanField = new ScanBarcodeField(null, app);

		append(tfLocationCode);

		boolean scanField_visible = false;
		IDevice device = app.getDevice();
		if (device.hasBarcodeReader()) {
			IBarcodeReader barcodeReader = device.getBarcodeReader();
			if (barcodeReader.isEnabled()) {
				scanField_visible = true;
				append(scanField);
			}
		}

		addCommand(cmdBack);
		addCommand(cmdSelect);
		setCommandListener(this);

		// Set the current display item
		Display.getDisplay((MIDlet) app).setCurrentItem(
			scanField_visible ? (Item) scanField : (Item) tfLocationCode);
	}

	public void onReadBarcode(String barcode) {
		// The scanned code is shown first, then cleared if the check rejects it.
		tfLocationCode.setString(barcode);
		if (!dataHandler.checkLocation(barcode, true)){
	        tfLocationCode.setString("");
	    }
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmdBack) {
	        app.transitionState(StateMachine.MENU_STATE);
	    }
	    // This is not else-if, but the two commands are distinct objects, so at most one branch
	    // runs.
	    if (cmd == cmdSelect) {
	        if (!dataHandler.checkLocation(tfLocationCode.getString(), false)){
	            tfLocationCode.setString("");
	        }
	    }
	}
}
