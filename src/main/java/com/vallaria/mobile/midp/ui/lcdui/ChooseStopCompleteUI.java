package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ChooseStopCompleteHandler;
import com.vallaria.mobile.data.EcListItem;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists the job stops at the selected stop, to choose which to complete.
 * stateConfig: null from the menu, else the POD reason Integer from PodUI,
 * whose entries (stateInput) are handed back to the POD state.
 */
public class ChooseStopCompleteUI extends ListState implements CommandListener
{
	// data handler
	private ChooseStopCompleteHandler dataHandler;

	// commands
	private Command cmdBack;
	private Command cmdOK;

	public ChooseStopCompleteUI()
	{
		super(Choice.MULTIPLE);
	}

	protected void createDataHandler()
	{
		if (dataHandler == null)
			dataHandler = new ChooseStopCompleteHandler(app);
	}

	protected void createUI()
	{
		setTitle("Jobs to Complete");

		// commands
		cmdBack = new Command("Back", Command.BACK, 1);
		cmdOK = new Command("Enter", Command.OK, 1);

		addCommand(cmdBack);
		addCommand(cmdOK);

		setCommandListener(this);
	}

	protected void showUI(boolean show)
	{
		// clear UI
		this.deleteAll();

		if (show)
		{
			// pass the POD entries back to the POD state
			if (stateConfig != null)
				stateOutput = stateInput;

			ApplicationData data = app.getData();
			if (data.vJobStopsToSetCompleted.size() == 0)
				data.vJobStopsToSetCompleted = dataHandler.getStopList(true);

			Vector jobStops = data.vJobStopsToSetCompleted;
			for (int i = 0; i < jobStops.size(); i++)
			{
				EcListItem item = (EcListItem)jobStops.elementAt(i);
				setSelectedIndex(append(item), item.bChecked);
			}
		}

		super.showUI(show);
	}

	// copy the checked items to bChecked of appData.vJobStopsToSetCompleted
	private void saveSelection()
	{
		for (int i = 0; i < size(); i++)
			((EcListItem)getObject(i)).bChecked = isSelected(i);
	}

	public void commandAction(Command c, Displayable d)
	{
		saveSelection();
		if (c == cmdBack)
			dataHandler.onBackPressed(stateConfig);
		else if (c == cmdOK)
			dataHandler.onEnterPressed(stateConfig);
	}
}
