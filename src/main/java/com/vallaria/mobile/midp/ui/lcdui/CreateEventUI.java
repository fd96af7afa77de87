/*
 * Builds a form for recording events, with location and event-type pickers, a note, optional piece
 * and job pickers, a reference field and a list of events created so far, all filled through a
 * CreateEventHandler. The base state calls createDataHandler before createUI, so the handler
 * exists when createUI loads the pickers. Pressing Enter and scanning a barcode both go through
 * enterButtonPressed. It hands the entries to addEvent and then clears the note and reference for
 * the next event, while Done moves to the send-data check state.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.CreateEventHandler;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CreateEventUI extends FormStateBarcode {
	private CreateEventHandler dataHandler;

	private EcChoiceGroup cbLocation;
	private EcChoiceGroup cbEventType;
	private EcTextField tfNote;
	private EcTextField tfReference;
	private EcChoiceGroup cbPiece;
	private EcChoiceGroup cbOrderNumber;
	private EcChoiceGroup cbCreatedEvents;

	private Command cmdBACK = new Command("Done", Command.BACK, 1);
	private Command cmdOK = new Command("Enter", Command.OK, 1);

	protected void createDataHandler() {
		if (dataHandler == null) {
			dataHandler = new CreateEventHandler(app);
		}
	}

	protected void createUI() {
		setTitle("Create Event");

		// Whether a stop is selected decides if the piece and job pickers appear, and whether the
		// reference field is labelled as a new piece.
		boolean orderNumberAllowed =
			app.getData().isStopSelected();

		// Setup controls
		cbLocation = new EcChoiceGroup("Location: ",
			Choice.POPUP);
		dataHandler.loadLocations(cbLocation);
		append(cbLocation);
		cbEventType = new EcChoiceGroup("Event: ",
			Choice.POPUP);
		dataHandler.loadEventTypes(cbEventType, false);
		append(cbEventType);

		tfNote = new EcTextField("Note: ", "", 50,
			javax.microedition.lcdui.TextField.NON_PREDICTIVE);
		append(tfNote);

		cbPiece = new EcChoiceGroup("Piece: ", Choice.POPUP);
		// Both pickers are created even when they are not appended, because enterButtonPressed
		// passes them to addEvent and reads cbPiece.size() in either branch.
		cbOrderNumber = new EcChoiceGroup("Job: ", Choice.POPUP);

		tfReference = new EcTextField(orderNumberAllowed ?
			"New Piece:" : "Reference:", "", 50,
			javax.microedition.lcdui.TextField.NON_PREDICTIVE);
		cbCreatedEvents = new EcChoiceGroup("Created Events: ",
			Choice.POPUP);
		dataHandler.loadCreatedEvents(cbCreatedEvents);

		if (orderNumberAllowed) {
			dataHandler.loadPiecesAndOrders(cbPiece, cbOrderNumber);
			append(cbPiece);
			append(cbOrderNumber);
		}

		append(tfReference);
		appendScanField();	// PTT on it scans into the reference
		append(cbCreatedEvents);

		addCommand(cmdBACK);
		addCommand(cmdOK);
		setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmdBACK) {
			app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
		}
		else if (cmd == cmdOK) {
			// process the refernce data
			enterButtonPressed();
		}
	}

	/**
	 * Called when a barcode is scanned
	 * @param barcode contents of the barcode
	 */
	public void onReadBarcode(String barcode) {
		// A scan replaces whatever was typed and is submitted at once, just as if Enter had been
		// pressed.
		tfReference.setText(barcode);

		// process the refernce data
		enterButtonPressed();
	}

	private void enterButtonPressed() {
		if (app.getData().isStopSelected()) {

			// With a stop selected, the event must name a piece or a job; when both pickers show
			// "--None--", nothing is added and focus moves to the job picker.
			if (cbPiece.getSelectedString().equals("--None--") &&
				cbOrderNumber.getSelectedString().equals("--None--")) {
				app.showOkDialog(ApplicationData.DIALOG_SELECT_JOB, null,
					"Please select the job that this event applies to");

				Display.getDisplay((MIDlet) app).setCurrentItem(cbOrderNumber);
				return;	// nothing added: keep what was entered
			}
			else {
				// With a stop, the reference text goes in the second argument and the first is
				// empty; the branch below swaps these positions.
				dataHandler.addEvent("", tfReference.getText(),
					cbEventType, cbLocation.getSelectedString(),
					tfNote.getText(), cbPiece, cbOrderNumber,
					cbCreatedEvents);
			}
		}
		else {
			dataHandler.addEvent(tfReference.getText(), "",
				cbEventType, cbLocation.getSelectedString(),
				tfNote.getText(), cbPiece, cbOrderNumber,
				cbCreatedEvents);
		}

		// After each add, the piece picker goes back to its first entry; the size check keeps an
		// empty picker from being indexed.
		if (cbPiece.size() > 0){
			cbPiece.setSelectedIndex(0);
		}
		tfNote.setText("");
		tfReference.setText("");
		// Focus returns to the reference field so the next entry can be typed or scanned.
		tfReference.requestFocus(app);
	}
}
