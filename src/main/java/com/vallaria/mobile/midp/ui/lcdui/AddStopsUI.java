/*
 * Collects ship-to codes for new stops, typed and entered or read by the scanner, and hands them
 * to the handler. The handler gets the Added popup in init and again with every addStop call, so
 * it decides what the popup lists. The Ship To field is cleared after each add. Done asks the
 * handler to process the collected codes; Back returns to the menu without processing them.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.AddStopsHandler;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class AddStopsUI extends FormStateBarcode {

	private AddStopsHandler dataHandler;
	private EcTextField tfShipToCode;
	private EcChoiceGroup lstScanned;

	private Command cmdBack = new Command("Back", Command.BACK, 1);
	private Command cmdSelect = new Command("Enter", Command.OK, 1);
	private Command cmdDone = new Command("Done", Command.SCREEN, 1);

	protected void createDataHandler() {
		if (dataHandler == null) {
			dataHandler = new AddStopsHandler(app);
		}
	}

	protected void createUI() {
		setTitle("Add Stops");

		tfShipToCode = new EcTextField("Ship To:", "",
			50, TextField.NON_PREDICTIVE);
		lstScanned = new EcChoiceGroup("Added:", Choice.POPUP);
		// The handler is set up with the same popup that every later addStop call receives.
		dataHandler.init(lstScanned);

		append(tfShipToCode);

		ScanBarcodeField scanField = appendScanField();
		append(lstScanned);

		addCommand(cmdBack);
		addCommand(cmdSelect);
		addCommand(cmdDone);
		setCommandListener(this);

		// Set the current display item
		Display.getDisplay((MIDlet) app).setCurrentItem(
			scanField != null ? (Item) scanField : (Item) tfShipToCode);
	}

	/**
	 * A scanned code skips the text field, but the field is still cleared, so a half-typed code
	 * does not stay behind.
	 */
	public void onReadBarcode(String barcode) {
		dataHandler.addStop(lstScanned, barcode);
		tfShipToCode.setText("");
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmdBack) {
			app.transitionState(StateMachine.MENU_STATE);
		}
		else if (cmd == cmdSelect) {
			dataHandler.addStop(lstScanned, tfShipToCode.getText());
			tfShipToCode.setText("");
		}
		else if (cmd == cmdDone) {
			// Only codes already entered are processed; text still sitting in Ship To is not read
			// here.
			dataHandler.processAddStops();
		}
	}
}
