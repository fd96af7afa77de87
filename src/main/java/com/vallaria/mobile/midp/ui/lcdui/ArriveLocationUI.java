/*
 * Arrives at a stop by its location code, either typed and entered or scanned. Both routes go
 * through arrive, which passes the code, the current time and the scanned flag to the handler. It
 * then reads the stop index that the handler leaves in the application data. A non-negative index
 * selects that stop; a negative one clears the field and shows a not-found dialog. Back returns to
 * the menu.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ArriveLocationHandler;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ArriveLocationUI extends FormStateBarcode {

	private ArriveLocationHandler dataHandler;
	private TextField tfLocationCode;

	private Command cmdBack = new Command("Back", Command.SCREEN, 1);
	private Command cmdSelect = new Command("Enter", Command.OK, 1);

	protected void createDataHandler() {
		if (dataHandler == null) {
			dataHandler = new ArriveLocationHandler(app);
		}
	}

	protected void createUI() {
		setTitle("Arrive Location");

		tfLocationCode = new TextField("Location:", "",
			50, TextField.NON_PREDICTIVE);

		append(tfLocationCode);

		ScanBarcodeField scanField = appendScanField();

		addCommand(cmdBack);
		addCommand(cmdSelect);
		setCommandListener(this);

		// Set the current display item
		Display.getDisplay((MIDlet) app).setCurrentItem(
			scanField != null ? (Item) scanField : (Item) tfLocationCode);
	}

	/**
	 * Arrive at the stop matching the code: go on as after a stop is
	 * selected, else report the code as not found.
	 */
	private void arrive(String code, boolean scanned) {
		ApplicationData data = app.getData();
		dataHandler.processArriveLocation(code, new Date(), scanned);
		// iStopIndex is read only after the handler call; index 0 is a valid first stop, and any
		// negative value means not found.
		if (data.iStopIndex >= 0) {
			data.selectStop(data.iStopIndex);
		}
		else {
			tfLocationCode.setString("");
			// trim affects only the message; the handler was already given the untrimmed code.
			app.showOkDialog(ApplicationData.DIALOG_LOCATION_NOT_FOUND, null,
				"Location Code '" + code.trim() + "' not found");
		}
	}

	public void onReadBarcode(String barcode) {
		// The scanned code is shown in the field first, so a not-found result clears it again.
		tfLocationCode.setString(barcode);
		arrive(barcode, true);
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmdBack) {
			app.transitionState(StateMachine.MENU_STATE);
		}
		else if (cmd == cmdSelect) {
			arrive(tfLocationCode.getString(), false);
		}
	}
}
