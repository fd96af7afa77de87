/*
 * Shows the stops that have new jobs as a list, and lets the driver accept or reject all of them
 * at once. The handler is created before the screen is built, and it supplies the rows each time
 * the screen is shown. Accept acknowledges the jobs through the handler and goes to the send-data
 * check. Reject keeps the handler's result as stateOutput and opens the HTTP state in reject-job
 * mode.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.AcceptRejectJobsHandler;
import com.vallaria.mobile.data.HttpHandler;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists the stops with new jobs, to accept or reject them all.
 */
public class AcceptRejectJobsUI extends ListState implements CommandListener
{
	// data handler
	private AcceptRejectJobsHandler dataHandler;

	// commands
	private Command cmdAccept;
	private Command cmdReject;

	protected void createDataHandler()
	{
		// Created only once, so each re-entry of this state reuses the same handler.
		if (dataHandler == null)
			dataHandler = new AcceptRejectJobsHandler(app);
	}

	protected void createUI()
	{
		setTitle("New Jobs");

		// commands
		cmdAccept = new Command("Accept", Command.OK, 1);
		cmdReject = new Command("Reject", Command.SCREEN, 1);

		addCommand(cmdAccept);
		addCommand(cmdReject);

		setCommandListener(this);
	}

	protected void showUI(boolean show)
	{
		// clear UI
		this.deleteAll();

		// The list is emptied in both cases, so showing it again never appends a second copy of
		// the rows.
		if (show)
		{
			Vector stops = dataHandler.getStopList(true);
			for (int i = 0; i < stops.size(); i++)
				append(stops.elementAt(i));
		}

		super.showUI(show);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == cmdAccept)
		{
			// acknowledge the new jobs and send them, as after Ack Stop
			dataHandler.acceptRejectAllJobs(this, true);
			app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
		}
		else if (c == cmdReject)
		{
			// Unlike Accept, the handler's result is kept. ChooseRejectJobsUI fills this same
			// stateOutput slot before making the same transition.
			stateOutput = dataHandler.acceptRejectAllJobs(this, false);
			app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_REJECT_JOB));
		}
	}
}
