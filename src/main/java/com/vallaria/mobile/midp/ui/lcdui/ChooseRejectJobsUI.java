/*
 * Shows each job stop at the selected stop as a row with a checkbox. showUI walks all of vJobStops
 * and keeps only the entries whose stop index matches iStopIndex. Each row is built from the job
 * number, stop type and status, and carries its JobStopID. Reject joins the IDs of the ticked rows
 * and opens the HTTP state in reject-job mode.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.HttpHandler;
import com.vallaria.mobile.data.JobStopItem;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists the job stops at the selected stop, to choose which to reject.
 * stateOutput: the chosen JobStopIDs, '!'-delimited, for the reject job
 * http state.
 */
public class ChooseRejectJobsUI extends ListState implements CommandListener
{
	// commands
	private Command cmdBack;
	private Command cmdReject;

	public ChooseRejectJobsUI()
	{
		// Choice.MULTIPLE turns rows into checkboxes, so isSelected can be true for several rows.
		super(Choice.MULTIPLE);
	}

	protected void createUI()
	{
		setTitle("Jobs to Reject");

		// commands
		cmdBack = new Command("Back", Command.BACK, 1);
		cmdReject = new Command("Reject", Command.OK, 1);

		addCommand(cmdBack);
		addCommand(cmdReject);

		setCommandListener(this);
	}

	protected void showUI(boolean show)
	{
		// clear UI
		this.deleteAll();

		if (show)
		{
			// display job stops at this stop
			ApplicationData data = app.getData();
			for (int i = 0; i < data.vJobStops.size(); i++)
			{
				JobStopItem item = (JobStopItem)data.vJobStops.elementAt(i);
				// Only job stops at the selected stop are listed. For example, if the entries of
				// vJobStops sit at stops 0, 1 and 1 and iStopIndex is 1, the rows come from
				// positions 1 and 2. Each row is passed its position and its JobStopID.
				if (item.vStopIndex == data.iStopIndex)
				{
					String text = item.JobNumber + " : " + item.StopType + " : " + item.JobStopStatus;
					append(new EcListItem(text, i, item.JobStopID));
				}
			}
		}

		super.showUI(show);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == cmdBack)
		{
			app.transitionState(StateMachine.MENU_STATE);
		}
		else if (c == cmdReject)
		{
			// collect the chosen JobStopIDs
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < size(); i++)
			{
				if (isSelected(i))
				{
					// The separator goes only between IDs: ticking IDs A and B gives "A!B", and a
					// single tick gives no '!'.
					if (sb.length() > 0)
						sb.append("!");
					sb.append(((EcListItem)getObject(i)).objData);
				}
			}

			// With nothing ticked, Reject does nothing and the screen stays as it is.
			if (sb.length() > 0)
			{
				stateOutput = sb.toString();
				app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_REJECT_JOB));
			}
		}
	}
}
