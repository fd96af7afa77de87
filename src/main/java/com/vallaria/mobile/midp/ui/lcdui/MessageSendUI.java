/*
 * A form screen for writing a message, either a new one or a reply to a stored message chosen by
 * index. enterState accepts only an Integer index. The index it stores decides what showUI builds:
 * a negative index gives only the compose field, and a valid index splits the stored message on
 * "|" and shows its parts above the compose field. Send passes the text and the index to the
 * message data and returns to the message list. Back returns to the list without sending.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Displays message text received and a send message field.
 */
public class MessageSendUI extends FormState {

	private Command cmdBack = new Command("Back", Command.BACK, 1);
	private Command cmdSend = new Command("Send", Command.OK, 1);
	
	private int messageIndex;
	private TextField msgSend;
	private TextField msgReceived;
	
	public void enterState(Object stateInput) {
		// Reset first, so input that fails the checks below leaves the index at -1 rather than at
		// an earlier reply's index.
		messageIndex = -1;
		if (stateInput == null) throw new IllegalArgumentException("stateInput is null");
		if (!(stateInput instanceof Integer)) throw new IllegalArgumentException("stateInput is not a Integer");
		// Negative values mean a new message; values from zero upward index data.aMessages.
		messageIndex = ((Integer) stateInput).intValue();

		// The index is stored before the superclass call, so any UI building that call triggers
		// sees the new value.
		super.enterState(stateInput);
	}

	protected void createUI() {
		// Created once and reused on every show; nothing in this class clears it, so earlier text
		// stays in the field.
		msgSend = new TextField("", "", 255, TextField.ANY | TextField.NON_PREDICTIVE);
		addCommand(cmdBack);
		addCommand(cmdSend);
		setCommandListener(this);
	}

	protected void showUI(boolean show) {
		// Clearing first stops repeated shows from stacking duplicate items; with show false the
		// form is left empty.
		deleteAll();
		if (show) {
			ApplicationData data = app.getData();
			if (messageIndex < 0) {
				setTitle("Send New Message");
				
	            // Add send message text box
				append(msgSend);
				Display.getDisplay((MIDlet) app).setCurrentItem(msgSend);
				
			} else if (data.aMessages == null) {
		        append("ERROR: Message array is null");
			} else if (0 <= messageIndex && messageIndex < data.aMessages.length) {
				// For "A|B|C|D" the split gives four parts: [0] goes into the title, [2] is shown
				// as plain text and [3] as the read-only body. Three or fewer parts go to the
				// parse-error branch.
				String[] message = EcUtil.sSplit(data.aMessages[messageIndex], "|");
				if (message.length > 3) {
					setTitle("Reply to Message " + message[0]);

			        // Add message received text box
					msgReceived = new TextField("", message[3], Math.max(message[3].length(), 1), TextField.UNEDITABLE);
					// The read-only field just built has a capacity equal to the body length, with
					// a floor of 1 because a MIDP TextField rejects a maximum size of zero.
					append(message[2]);
					append(msgReceived);
					
		            // Add send message text box
					append(msgSend);
					Display.getDisplay((MIDlet) app).setCurrentItem(msgSend);
					
				} else {
			        append("Error in parsing message; aInfo.length=" + message.length);
				}
			} else {
		        append("ERROR: Invalid Message Index");
			}
		}
		super.showUI(show);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == cmdBack) app.transitionState(StateMachine.LIST_MESSAGES_STATE);
		else if (c == cmdSend) {
			// For a new message the index passed here is -1.
			app.getData().messagedata.sendMessage(msgSend.getString(), messageIndex);
			app.transitionState(StateMachine.LIST_MESSAGES_STATE);
		}		
	}

}
