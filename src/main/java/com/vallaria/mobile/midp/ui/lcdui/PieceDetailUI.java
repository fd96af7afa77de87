/*
 * Shows one piece's fields, taken from a PieceDetailHandler, and lets the user flip the piece
 * between done and not done. The handler is created once and exposes its values as public strings.
 * showUI copies those strings into labels built in createUI and leaves out the type when it is
 * empty and the linked stop when the handler hides it. Only one of Done or NotDone is offered at a
 * time, chosen from the status text. Picking it toggles the status and rebuilds the screen in
 * place, and Back returns to the piece list with this state's config.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.PieceDetailHandler;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the details of a single piece and lets the user toggle its action status
 */
public class PieceDetailUI extends FormState {

	private Command cmdBack = new Command("Back", Command.BACK, 1);
	private Command cmdDone = new Command("Done", Command.SCREEN, 1);	
	private Command cmdNotDone = new Command("NotDone", Command.SCREEN, 1);	

	private PieceDetailHandler dataHandler;
	
	private StringItem lblActionStatus;
	private StringItem lblAction;
	private StringItem lblReference;
	private StringItem lblPieceType;
	private StringItem lblDescription;
	private StringItem lblAlias;
	private StringItem lblLinkedStop;
	private StringItem lblScanDateTime;
	private StringItem lblSendStatus;
	
	protected void createDataHandler() {
		// The guard keeps one handler for the life of this screen, even if this method is called
		// again.
		if (dataHandler == null)
			dataHandler = new PieceDetailHandler(app, false);
	}

	protected void createUI() {
		lblActionStatus = new StringItem("Status: ", "");
		lblAction = new StringItem("Action: ", "");
		lblReference = new StringItem("Ref: ", "");
		lblPieceType = new StringItem("Type: ", "");
		lblDescription = new StringItem("Desc: ", "");
		lblAlias = new StringItem("Alias: ", "");
		lblLinkedStop = new StringItem("Linked: ", "");
		lblScanDateTime = new StringItem("Scan: ", "");
		lblSendStatus = new StringItem("SendStatus: ", "");
		
		addCommand(cmdBack);
		setCommandListener(this);
	}
	
	protected void showUI(boolean show) {
		deleteAll();
		// Both toggle commands are removed before every rebuild so only the one matching the
		// current status is added back; MIDP ignores removal of a command that is not present.
		removeCommand(cmdDone);
		removeCommand(cmdNotDone);
		// The title is set even when hiding, so the handler must already exist.
		setTitle(dataHandler.getTitle());
		
		if (show) {			
			// labels which may have changed values
			dataHandler.setPieceActionStatusLabel();
			// The status string is read only after setPieceActionStatusLabel runs, so both this
			// row and the command choice below use whatever that call leaves.
			lblActionStatus.setText(dataHandler.sPieceActionStatus);
			append(lblActionStatus);
			lblAction.setText(dataHandler.sPieceAction);
			append(lblAction);
			lblReference.setText(dataHandler.sReference);
			append(lblReference);
			
			// sPieceType must not be null; an empty string leaves out the Type row.
			if (dataHandler.sPieceType.length() > 0) {
				lblPieceType.setText(dataHandler.sPieceType);
				append(lblPieceType);
			}

			lblDescription.setText(dataHandler.sDescription);
			append(lblDescription);
			lblAlias.setText(dataHandler.sPieceAlias);
			append(lblAlias);
			
			if (dataHandler.bLinkedStopVisible) {
				lblLinkedStop.setText(dataHandler.sLinkedStopAction + ": " + dataHandler.sLinkedStopAddress);
				append(lblLinkedStop);
			}
			
			lblScanDateTime.setText(dataHandler.sPieceScanDateTime);
			append(lblScanDateTime);
			lblSendStatus.setText(dataHandler.sPieceSendStatus);
			append(lblSendStatus);
			
			// A status such as "Not Done" starts with "Not" and offers Done; any other text, for
			// example "Done", offers NotDone.
			if (dataHandler.sPieceActionStatus.startsWith("Not"))
				addCommand(cmdDone);	// Piece Action Status: Not Done
			else
				addCommand(cmdNotDone);	// Piece Action Status: Done
		}
		super.showUI(show);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == cmdBack) {
			app.transitionState(StateMachine.LIST_PIECES_STATE, stateConfig);
		} else if (c == cmdDone || c == cmdNotDone) {
			// Toggle display after flipping piece action status flag
			dataHandler.togglePieceActionStatus();
			// The screen is rebuilt without leaving the state; the deleteAll and command removals
			// at the start of showUI keep rows and commands from doubling.
			showUI(true);
		}
	}
}
