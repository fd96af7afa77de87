package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;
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
	private ScanBarcodeField scanField;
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
		scanField = new ScanBarcodeField(null, app);
		lstScanned = new EcChoiceGroup("Added:", Choice.POPUP);
		dataHandler.init(lstScanned);

		append(tfShipToCode);

		boolean scanField_visible = false;
		IDevice device = app.getDevice();
		if (device.hasBarcodeReader()) {
			IBarcodeReader barcodeReader = device.getBarcodeReader();
			if (barcodeReader.isEnabled()) {
				scanField_visible = true;
				append(scanField);
			}
		}
		append(lstScanned);

		addCommand(cmdBack);
		addCommand(cmdSelect);
		addCommand(cmdDone);
		setCommandListener(this);

		// Set the current display item
		Display.getDisplay((MIDlet) app).setCurrentItem(
			scanField_visible ? (Item) scanField : (Item) tfShipToCode);
	}

	public void onReadBarcode(String barcode) {
		dataHandler.addStop(lstScanned, barcode);
		tfShipToCode.setText("");
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmdBack) {
			app.transitionState(5);
		}
		else if (cmd == cmdSelect) {
			dataHandler.addStop(lstScanned, tfShipToCode.getText());
			tfShipToCode.setText("");
		}
		else if (cmd == cmdDone) {
			dataHandler.processAddStops();
		}
	}
}
