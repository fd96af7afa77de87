package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.SelfAssignHandler;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Self-assign form: choose location and event type, add a note and reference, and see the events
 * created so far.
 */
public class SelfAssignUI extends FormStateBarcode {

	/**
	 * Labelled "Done" but typed BACK, so it leaves the form.
	 */
	private Command cmdBACK = new Command("Done", Command.BACK, 1);
	private Command cmdOK = new Command("Enter", Command.OK, 1);
	
	private SelfAssignHandler dataHandler;

	// Self Assign UI
	private EcChoiceGroup cbLocation;
	private EcChoiceGroup cbEventType;
	private EcTextField tfNote;
	private EcTextField tfReference;
	private EcChoiceGroup cbCreatedEvents;
	
	protected void createDataHandler() {
		if (dataHandler == null)
			dataHandler = new SelfAssignHandler(app);
	}

	protected void createUI() {
		setTitle("Self Assign");

		// Add choice of locations
		cbLocation = new EcChoiceGroup("Location: ", Choice.POPUP);
		dataHandler.loadLocations(cbLocation);
		append(cbLocation);

		// Add choice of event types
		cbEventType = new EcChoiceGroup("Event: ", Choice.POPUP);
		dataHandler.loadEventTypes(cbEventType, false);
		// The default can only be chosen after the event types are loaded.
		dataHandler.setDefaultEvent(cbEventType);
		append(cbEventType);

		// Add text entry field for note
		tfNote = new EcTextField("Note: ", "", 50, TextField.ANY | TextField.NON_PREDICTIVE);
		append(tfNote);

		// Add text entry field for reference
		tfReference = new EcTextField("Reference:", "", 50, TextField.ANY | TextField.NON_PREDICTIVE);
		append(tfReference);
		// The scan field sits right after the reference field, which receives the scanned value.
		appendScanField();	// PTT on it scans into the reference

		// Add choice for all created events
		cbCreatedEvents = new EcChoiceGroup("Created Events: ", Choice.POPUP);
		dataHandler.loadCreatedEvents(cbCreatedEvents);
		append(cbCreatedEvents);

		addCommand(cmdBACK);
		addCommand(cmdOK);
		setCommandListener(this);
	}

	/**
	 * A scan submits immediately, exactly as if Enter were pressed.
	 */
	public void onReadBarcode(String barcodeData) {
		tfReference.setText(barcodeData);
		enterButtonPressed();
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdBACK) {
			app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
		} else if (command == cmdOK) {
			enterButtonPressed();
		}
	}
	
	/**
	 * Event type and created events are passed as the choice groups themselves, and location as
	 * its selected text.
	 */
	private void enterButtonPressed() {
		dataHandler.addEvent(tfReference.getText(), cbEventType, cbLocation.getSelectedString(), 
				tfNote.getText(), cbCreatedEvents);
		// Clear reference entry field and default focus again when enter button pressed and no job stop selected
		if (!app.getData().isStopSelected()) {
			tfReference.setText("");
			Display.getDisplay((MIDlet) app).setCurrentItem(tfReference);
		}
	}

}
