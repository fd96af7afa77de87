package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ManifestListHandler;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * List of manifests supplied by ManifestListHandler; the handler acts on a selection.
 */
public class ManifestListUI extends ListState implements CommandListener
{
	private ManifestListHandler dataHandler;

	private Command cmdBack;
	private Command cmdSelect;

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
			dataHandler = new ManifestListHandler(this.app);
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
		// The select command is not added here. It is attached only when the list has entries, so
		// an empty list offers no selection.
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
		// Clearing before the bShow check means hiding empties the list and each show reloads it
		// from the handler.
		this.deleteAll();
		if (bShow)
		{
			this.setTitle(dataHandler.getTitle());
			Vector items = dataHandler.getManifestList();
			// Every entry must be a String, or the cast throws ClassCastException.
			for (int i=0; i < items.size(); i++) this.append((String)items.elementAt(i), null);
			if (this.size() > 0) this.setSelectCommand(this.cmdSelect);
		}
		super.showUI(bShow);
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
		if (c == cmdBack)
		{
			this.app.transitionState(StateMachine.MENU_STATE);
		}
		else if (c == cmdSelect)
		{
			// The index is passed through unchanged. The select command exists only when entries
			// are present.
			dataHandler.selectManifest(this, this.getSelectedIndex());
		}
	}
}
