package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Shows one message from data.aMessages by index. Viewing marks an N or U message as "r", and
 * delete marks it "x". Both set bMessageStatusChanged.
 */
public class MessageDetailUI extends FormState
{
	private Command cmdBack   = new Command("Back",   Command.BACK, 1);
	private Command cmdReply  = new Command("Reply",  Command.SCREEN, 1);
	private Command cmdDelete = new Command("Delete", Command.SCREEN, 1);

	private int messageIndex;

	// ********************************************************************************
	// * FUNCTION:       enterState(Object stateInput)
	// * DESCRIPTION:    enter the state passing in the selected message index.
	// ********************************************************************************
	public void enterState(Object stateInput)	// throws IllegalArgumentException
	{
		// The index is reset first, so rejected input leaves -1, which showUI reports as invalid,
		// not the previous message.
		messageIndex = -1;
		if (stateInput == null) throw new IllegalArgumentException("stateInput is null");
		if (!(stateInput instanceof Integer)) throw new IllegalArgumentException("stateInput is not a Integer");
		messageIndex = ((Integer) stateInput).intValue();
		super.enterState(stateInput);
	}

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createUI()
	{
		this.addCommand(this.cmdBack);
		this.addCommand(this.cmdReply);
		this.addCommand(this.cmdDelete);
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
			ApplicationData data = this.app.getData();
			if (data.aMessages == null)
			{
				this.append("ERROR: Message array is null");
			}
			else if (this.messageIndex < 0 || this.messageIndex >= data.aMessages.length)
			{
				this.append("ERROR: Invalid Message Index");
			}
			else
			{
				// get the message fields
				String[] fields = EcUtil.sSplit(data.aMessages[this.messageIndex], "|");
				// A record needs at least four "|" fields; shorter records show nothing.
				if (fields.length > 3)
				{
					// Only status N or U becomes "r"; every other status is left as is.
					if (fields[1].equals("N") || fields[1].equals("U"))
					{
						// change the message status to "Read", keeping the fields after it
						String rest = data.aMessages[this.messageIndex].substring(fields[0].length() + fields[1].length() + 1);
						fields[1] = "r";
						data.aMessages[this.messageIndex] = fields[0] +"|"+ fields[1] + rest;

						// set the flag to update the repository
						data.messagedata.bMessageStatusChanged = true;
					}
					// The status is uppercased for display, so a message just marked read shows
					// "R".
					this.append(fields[1].toUpperCase() +"\n");
					this.append(fields[2] +"\n");
					this.append(fields[3] +"\n");
				}
			}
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
			this.app.transitionState(StateMachine.LIST_MESSAGES_STATE);
		}
		else if (c == cmdReply)
		{
			this.stateOutput = new Integer(this.messageIndex);
			this.app.transitionState(StateMachine.MESSAGE_SEND_STATE);
		}
		else if (c == cmdDelete)
		{
			ApplicationData data = this.app.getData();
			// With a null array or an out-of-range index, nothing is marked, but the list is still
			// shown.
			if (data.aMessages != null && this.messageIndex >= 0 && this.messageIndex < data.aMessages.length)
			{
				// mark the message to be deleted, keeping the fields after its status
				String[] fields = EcUtil.sSplit(data.aMessages[this.messageIndex], "|");
				// Only fields 0 and 1 are needed. A two-field record such as "7|N" gives an empty
				// rest and becomes "7|x".
				if (fields.length > 1)
				{
					String rest = data.aMessages[this.messageIndex].substring(fields[0].length() + fields[1].length() + 1);
					fields[1] = "x";
					data.aMessages[this.messageIndex] = fields[0] +"|"+ fields[1] + rest;

					// set the flag to update the repository
					data.messagedata.bMessageStatusChanged = true;
				}
			}

			this.app.transitionState(StateMachine.LIST_MESSAGES_STATE);
		}
	}
}
