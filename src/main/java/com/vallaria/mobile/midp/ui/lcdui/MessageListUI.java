package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.MessageListHandler;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * List of messages in which each entry's intData is a message index; a negative value opens the
 * send screen instead of a message.
 */
public class MessageListUI extends ListState implements CommandListener
{
	private MessageListHandler dataHandler;
	private Command    cmdBACK   = new Command("Back", Command.BACK, 1);
	private Command    cmdSelect = new Command("Select", Command.OK, 1);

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
			dataHandler = new MessageListHandler(this.app);
	}

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements and data.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createUI()
	{
		// define the UI
		this.addCommand(this.cmdBACK);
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
			Vector items = dataHandler.getMessageList();
			// Entries must be EcListItem objects, since commandAction casts the selected object to
			// that type.
			for (int i=0; i < items.size(); i++) this.append(items.elementAt(i));

			// The count in the title is the number of entries after filling.
			this.setTitle(this.app.getData().DriverCode +" ("+ this.size() +")");
			if (this.size() > 0)
			{
				this.setSelectCommand(this.cmdSelect);
			}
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
		if (c == cmdBACK)
		{
			ApplicationData data = this.app.getData();
			// A pending read or delete status change routes Back through CHECK_SEND_DATA_STATE;
			// otherwise it goes straight to the menu.
			if (data.messagedata != null && data.messagedata.bMessageStatusChanged)
				this.app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
			else
				this.app.transitionState(StateMachine.MENU_STATE);
		}

		if (c == cmdSelect)
		{
			// go to a state to show the selected message
			EcListItem li = (EcListItem) this.getSelectedObject();
			// intData is the state output in both branches. MessageDetailUI needs a non-negative
			// index, so negative values go to the send state.
			this.stateOutput = new Integer(li.intData);
			if (li.intData < 0)
			{
				this.app.transitionState(StateMachine.MESSAGE_SEND_STATE);
			}
			else
			{
				this.app.transitionState(StateMachine.MESSAGE_DETAIL_STATE);
			}
		}
	}
}
