/*
 * Lists the pieces picked out by an integer filter, which must arrive as the state config.
 * initState checks and stores the filter before the superclass init, so a handler created after
 * that gets the filter. showUI fills the list from the handler's Vector and turns on Select only
 * when there is at least one entry. Selecting stores the chosen item's index and job stop id as
 * strings in ApplicationData, then opens the piece detail screen with the same config.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.PieceListHandler;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists the pieces selected by an Integer piece filter passed as state config
 */
public class PieceListUI extends ListState implements CommandListener {

	private Command cmdBack;
	private Command cmdSelect;
	private PieceListHandler dataHandler;
	private int pieceFilter;
	
	public void initState(IApplication app, int stateIndex, Object stateConfig) {
		if (stateConfig == null) throw new IllegalArgumentException("stateConfig is null");
		if (!(stateConfig instanceof Integer)) throw new IllegalArgumentException("stateConfig is not an Integer");
		pieceFilter = ((Integer) stateConfig).intValue();
		super.initState(app, stateIndex, stateConfig);
	}
	
	protected void createDataHandler() {
		if (dataHandler == null)
			dataHandler = new PieceListHandler(app, pieceFilter);
	}

	protected void createUI() {
		cmdBack = new Command("Back", Command.BACK, 1);
		// Select is never added with addCommand; it only becomes active through setSelectCommand
		// in showUI, so an empty list offers no Select.
		cmdSelect = new Command("Select", Command.OK, 1);
		addCommand(cmdBack);
		setCommandListener(this);
	}

	protected void showUI(boolean show) {
		deleteAll();
		if (show) {
			setTitle(dataHandler.getTitle());
			Vector vItems = dataHandler.getPieceList();
			for (int i = 0; i < vItems.size(); i++)
				append(vItems.elementAt(i));
			// size() counts the items just appended, since deleteAll emptied the list first.
			if (size() > 0) setSelectCommand(cmdSelect);
		}
		super.showUI(show);
	}

	public void commandAction(Command c, Displayable s) {
        if (c == cmdBack) {
            // Back goes to the main menu, while the detail screen's Back returns here.
            app.transitionState(StateMachine.MENU_STATE);
        } else if (c == cmdSelect) {
        	// Get object associated with selected item
        	EcListItem item = (EcListItem) getSelectedObject();
        	// Save piece and job stop info in ApplicationData
        	ApplicationData data = app.getData();
        	// The selected object must be an EcListItem. Its intData becomes PieceIndex and the
        	// text form of objData becomes JobStopID; for example intData 3 is stored as "3".
        	data.PieceIndex = String.valueOf(item.intData);
        	data.JobStopID = String.valueOf(item.objData);
            // Transition to piece detail screen.
            app.transitionState(StateMachine.PIECE_DETAIL_STATE, stateConfig);
        }
	}

}
