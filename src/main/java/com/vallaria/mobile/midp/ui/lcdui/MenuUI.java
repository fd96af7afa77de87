package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.MenuHandler;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MenuUI extends ListState implements CommandListener
{
	private MenuHandler dataHandler;

	private Command cmdBack;
	private Command cmdSelect;

	// ********************************************************************************
	// * FUNCTION:       enterState(Object stateInput)
	// * DESCRIPTION:    start the background services and enter the state.
	// * ARGUMENTS:      stateInput - user-defined input for this state
	// * RETURN:         none
	// ********************************************************************************

	public void enterState(Object stateInput)
	{
		ApplicationData data = this.app.getData();
		data.checkStartGps();
		data.checkStartMessages();
		data.checkCreateBarcode();
		super.enterState(stateInput);
	}

	protected void createDataHandler()
	{
		if (dataHandler == null)
			// create the default data handler
			dataHandler = new MenuHandler(this.app, this);
	}

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements and data.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createUI()
	{
		this.cmdBack = new Command("Back", Command.BACK, 1);
		this.cmdSelect = new Command("Select", Command.ITEM, 1);

		// define the UI
		this.addCommand(this.cmdBack);
		this.setCommandListener(this);
	}

	// ********************************************************************************
	// * FUNCTION:       showUI(boolean bShow)
	// * DESCRIPTION:    show or hide the UI.
	// * ARGUMENTS:      bShow - true = show; false = hide
	// * RETURN:         none
	// ********************************************************************************
	protected void showUI(boolean bShow)
	{
		this.deleteAll();
		if (bShow)
		{
			this.setTitle(dataHandler.getTitle());
			Vector items = dataHandler.getMenuItems();
			for (int i=0; i < items.size(); i++) this.append(items.elementAt(i));
			if (this.size() > 0) this.setSelectCommand(this.cmdSelect);
		}
		super.showUI(bShow);
	}

	// ********************************************************************************
	// * FUNCTION:       commandAction(Command c, Displayable d)
	// * DESCRIPTION:    respond to events.
	// * ARGUMENTS:      c - the command received
	// *                 d - source of the event
	// * RETURN:         none
	// ********************************************************************************
	public void commandAction(Command c, Displayable d)
	{
		if (c == cmdBack)
		{
			dataHandler.onBackPressed(false);
		}
		else if (c == cmdSelect)
		{
			dataHandler.selectMenuItem(this, this.getSelectedObject());
		}
	}
}
