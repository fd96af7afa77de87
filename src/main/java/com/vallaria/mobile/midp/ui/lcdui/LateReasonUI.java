package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.data.LateReasonHandler;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Form for picking a late reason and adding a short note; saving is left to LateReasonHandler.
 */
public class LateReasonUI extends FormState
{
	private LateReasonHandler dataHandler;

	private EcChoiceGroup cbLateReason;
	private EcTextField tfNote;

	private Command cmdOK = new Command("Enter", Command.OK, 1);

	// ********************************************************************************
	// * FUNCTION:       createDataHandler()
	// * DESCRIPTION:    create the data handler.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createDataHandler()
	{
		if (dataHandler == null)
			// create the default data handler
			dataHandler = new LateReasonHandler(this.app);
	}

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements and data.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createUI()
	{
		this.setTitle("Stop is Late");

		// define the UI
		this.cbLateReason = new EcChoiceGroup("Late Reason:", Choice.EXCLUSIVE);
		// The note is capped at 50 characters.
		this.tfNote = new EcTextField("Note:", "", 50, TextField.NON_PREDICTIVE);

		// load the late reason event type names and codes
		dataHandler.loadLateReasonEventTypes(this.cbLateReason);

		// The choice group is filled through dataHandler, so createDataHandler must have run
		// before createUI, or this throws NullPointerException.
		this.append(this.cbLateReason);
		this.append(this.tfNote);
		this.addCommand(this.cmdOK);
		this.setCommandListener(this);
	}

	// ********************************************************************************
	// * FUNCTION:       commandAction(Command c, Displayable d)
	// * DESCRIPTION:    respond to LCDUI events.
	// * ARGUMENTS:      c - the command received
	// *                 d - source of the event
	// * RETURN:         none
	// ********************************************************************************
	public void commandAction(Command c, Displayable d)
	{
		if (c == cmdOK)
		{
			// The choice group itself is passed, so the handler reads the selection. No state
			// change happens here; any navigation after saving is up to the handler.
			dataHandler.setLateJobStops(this.cbLateReason, this.tfNote.getText());
		}
	}
}
