/*
 * A form for entering a piece reference, by typing or by a barcode scan, together with choice
 * groups that AddPieceHandler fills. createDataHandler reads scanMode and promptMode from
 * stateConfig and makes the handler, and createUI then reads that handler, so the two must run in
 * that order. A choice group is put on the form only when it has entries or when the handler
 * allows it. Enter, a scan and Back all hand control over to the handler, which gets the text
 * field and every group on each call.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.data.AddPieceHandler;
import com.vallaria.mobile.ui.IFocusable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Adds pieces to the selected stop.
 * stateConfig: int[]{scanMode, promptMode}; stateInput from the
 * "add piece?" prompt: String[]{reference, fromScanner}.
 */
public class AddPieceUI extends FormStateBarcode implements ItemStateListener {

	private Command cmdBACK = new Command("Back", Command.BACK, 1);
	private Command cmdOK = new Command("Enter", Command.OK, 1);

	private AddPieceHandler dataHandler;
	private EcTextField tfPieceReference;
	private EcChoiceGroup cbPieceType;
	private EcChoiceGroup cbPackageType;
	private EcChoiceGroup cbContainer;
	private EcChoiceGroup cbJobStopPU;
	private EcChoiceGroup cbJobStopDL;
	private EcChoiceGroup cbScanned;
	private EcChoiceGroup cbEventType;
	private IFocusable focusItem;
	private boolean bFromScanner = false;
	private int scanMode;
	private int promptMode;

	protected void createDataHandler() {
		// A stateConfig that is null, is not an int[] or has fewer than two entries throws
		// IllegalArgumentException, and any entries after the first two are ignored.
		if (stateConfig == null) throw new IllegalArgumentException("stateConfig is null");
		if (!(stateConfig instanceof int[])) throw new IllegalArgumentException("stateConfig is not an int[]");
		int[] configItems = (int[]) stateConfig;
		if (configItems.length < 2) throw new IllegalArgumentException("stateConfig is not an int[2]");
		scanMode = configItems[0];
		promptMode = configItems[1];

		// A handler is made only once and then reused, but its ui field is pointed at this form
		// again on every call.
		if (dataHandler == null)
			dataHandler = new AddPieceHandler(app, this, scanMode, promptMode);
		dataHandler.ui = this;
	}

	protected void createUI() {
		setTitle(dataHandler.getTitle());
		tfPieceReference = new EcTextField("Piece:", "", 50, TextField.ANY | TextField.NON_PREDICTIVE);
		append(tfPieceReference);
		focusItem = tfPieceReference;

		ScanBarcodeField scanField = appendScanField();
		// The focus goes to the scan field when appendScanField returns one, and to the text field
		// otherwise.
		if (scanField != null)
			focusItem = scanField;

		// Load the choice boxes; show those the mode uses
		cbPieceType = new EcChoiceGroup("Piece Type:", Choice.POPUP);
		dataHandler.loadPieceType(cbPieceType);
		if (cbPieceType.size() > 0) append(cbPieceType);

		cbPackageType = new EcChoiceGroup("Package Type:", Choice.POPUP);
		dataHandler.loadPackageType(cbPackageType);
		if (cbPackageType.size() > 0) append(cbPackageType);

		cbContainer = new EcChoiceGroup("Container:", Choice.POPUP);
		dataHandler.loadContainer(cbContainer);
		// The container group is always loaded and its selected string is always passed on, but it
		// appears on the form only when showContainer is true.
		if (dataHandler.showContainer()) append(cbContainer);

		cbJobStopPU = new EcChoiceGroup("Pickup:", Choice.POPUP);
		cbJobStopDL = new EcChoiceGroup("Delivery:", Choice.POPUP);
		dataHandler.loadJobStopPUAndDL(cbJobStopPU, cbJobStopDL);
		if (cbJobStopPU.size() > 0) append(cbJobStopPU);
		if (cbJobStopDL.size() > 0) append(cbJobStopDL);

		cbScanned = new EcChoiceGroup("Scanned:", Choice.POPUP);
		dataHandler.loadScanned(cbScanned);
		append(cbScanned);

		// The event group is created even when events are not allowed, so enterButtonPressed can
		// pass it in every case.
		cbEventType = new EcChoiceGroup("Event:", Choice.POPUP);
		if (dataHandler.allowCreateEvent()) {
			dataHandler.getCreateEventHandler().loadEventTypes(cbEventType, false);
			append(cbEventType);
		}

		addCommand(cmdBACK);
		addCommand(cmdOK);
		setCommandListener(this);
		setItemStateListener(this);
		Display.getDisplay((MIDlet) app).setCurrentItem((Item) focusItem);
	}

	/**
	 * Takes the reference handed on by the "add piece?" prompt.
	 */
	public void enterState(Object stateInput) {
		if (stateInput instanceof String[]) {
			String[] input = (String[]) stateInput;
			if (input.length > 0 && input[0] != null)
				tfPieceReference.setText(input[0]);
			// The flag is true only when the second entry is exactly "true", so {"ABC"} gives
			// false; input that is not a String[] keeps the earlier value.
			bFromScanner = input.length > 1 && "true".equals(input[1]);
		}
		super.enterState(stateInput);
	}

	/**
	 * Called with the results of a barcode capture.
	 */
	public void onReadBarcode(String barcodeData) {
		tfPieceReference.setText(barcodeData);
		// A scan submits at once and is always marked as coming from the scanner, whatever
		// bFromScanner holds.
		enterButtonPressed(true);
	}

	private void enterButtonPressed(boolean bFromBarcodeScanner) {
		dataHandler.enterButtonPressed(bFromBarcodeScanner, tfPieceReference, cbContainer.getSelectedString(),
			cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType, focusItem);
	}

	public void itemStateChanged(Item item) {
		// The choice box only reports changes made by the user
		if (item == cbJobStopDL)
			dataHandler.setSelectedPU(cbJobStopPU, cbJobStopDL);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdBACK) {
			// Check whether all pieces were scanned
			dataHandler.checkAllPiecesScanned();
		} else if (command == cmdOK) {
			// Enter reuses the flag set by the prompt, so a reference that the prompt got from a
			// scan is still submitted as scanned.
			enterButtonPressed(bFromScanner);
		}
	}

}
