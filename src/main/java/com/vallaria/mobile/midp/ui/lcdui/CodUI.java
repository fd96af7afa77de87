/*
 * Shows the COD amount passed as state input, with an exclusive received/not-received choice;
 * Enter hands that choice to CodHandler.setCodStatus, which records it and goes on with completing
 * the stop.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.data.CodHandler;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

/**
 * Asks whether the COD amount (the state input) was received.
 */
public class CodUI extends FormState
{
	private CodHandler dataHandler;

	private StringItem siCodAmount;
	private EcChoiceGroup cbCodReceived;

	private Command cmdOK = new Command("Enter", Command.OK, 1);

	protected void createDataHandler()
	{
		if (dataHandler == null)
			dataHandler = new CodHandler(this.app);
	}

	protected void createUI()
	{
		this.setTitle("COD");

		this.siCodAmount = new StringItem("COD Amount:", "");
		this.cbCodReceived = new EcChoiceGroup("COD Status:", Choice.EXCLUSIVE);

		// load "Not Received" / "Received"
		dataHandler.loadCodReceived(this.cbCodReceived);

		this.append(this.siCodAmount);
		this.append(this.cbCodReceived);
		// Only Enter is added, so there is no Back command and the form is left only through the
		// handler.
		this.addCommand(this.cmdOK);
		this.setCommandListener(this);
	}

	protected void showUI(boolean visible)
	{
		if (visible)
			siCodAmount.setText(stateInput == null ? "" : stateInput.toString());
		super.showUI(visible);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == cmdOK)
		{
			// sets CodStatus, then goes on with the stop-complete steps
			dataHandler.setCodStatus(this.cbCodReceived);
		}
	}
}
