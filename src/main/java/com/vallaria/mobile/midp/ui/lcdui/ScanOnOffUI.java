/*
 * Shows a form where the user types or scans a piece reference and passes it to a
 * ScanOnOffHandler. createDataHandler must run before createUI, because createUI takes its title
 * from the handler. A scanned barcode is put into the text field and submitted at once with the
 * flag true. Enter submits the typed text with false. Back asks the handler to check that all
 * pieces were scanned.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.data.ScanOnOffHandler;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ScanOnOffUI extends FormStateBarcode {

	private Command cmdBACK = new Command("Back", Command.BACK, 1);
	private Command cmdOK = new Command("Enter", Command.OK, 1);
	
	private ScanOnOffHandler dataHandler;
	private ScanBarcodeField scanField;
	private EcTextField tfPieceReference;
	private int scanMode;
	private int promptMode;

	protected void createDataHandler() {
		// stateConfig must be an int[] of at least two entries, read as scanMode then promptMode;
		// later entries are ignored.
		if (stateConfig == null) throw new IllegalArgumentException("stateConfig is null");
		if (!(stateConfig instanceof int[])) throw new IllegalArgumentException("stateConfig is not an int[]");
		int[] configItems = (int[]) stateConfig;
		if (configItems.length < 2) throw new IllegalArgumentException("stateConfig is not an int[2]");
		scanMode = configItems[0];
		promptMode = configItems[1];

		// An existing handler is reused, and only its ui reference is reset to this form.
		if (dataHandler == null)
			dataHandler = new ScanOnOffHandler(app, this, scanMode, promptMode);
		dataHandler.ui = this;
	}

	protected void createUI() {
		setTitle(dataHandler.getTitle());
		tfPieceReference = new EcTextField("Piece:", "", 50, TextField.ANY | TextField.NON_PREDICTIVE);
		append(tfPieceReference);
		
		IDevice device = app.getDevice();
		// The scan field is added only if a reader exists and is enabled.
		boolean hasScanner = device.hasBarcodeReader() && device.getBarcodeReader().isEnabled();
		if (hasScanner) {
			scanField = new ScanBarcodeField(null, app);
			append(scanField);
		}

		addCommand(cmdBACK);
		addCommand(cmdOK);
		setCommandListener(this);
		// Focus goes to the scan field when it exists, otherwise to the text field.
		Display.getDisplay((MIDlet) app).setCurrentItem(hasScanner ? (Item) scanField : (Item) tfPieceReference);
	}

	/**
	 * Called with the results of a barcode capture.
	 */
	public void onReadBarcode(String barcodeData) {
		// The barcode replaces any text already typed.
		tfPieceReference.setText(barcodeData);
		dataHandler.processScanOnOff(tfPieceReference, null, true, null);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdBACK) {
			// Check whether all pieces were scanned
			dataHandler.checkAllPiecesScanned();
		} else if (command == cmdOK) {
			dataHandler.processScanOnOff(tfPieceReference, null, false, null);
		}
	}

}
