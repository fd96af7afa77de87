/*
 * Lists stops obtained from a StopListHandler and lets the user pick one. Any previous stop
 * selection is cleared whenever the list is shown or left with Back. Choosing an entry hands its
 * intData to ApplicationData.selectStop, and this class makes no state transition of its own on
 * select.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.StopListHandler;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists stops.
 */
public class StopListUI extends ListState implements CommandListener
{
    // data handler
    private StopListHandler dataHandler;

    // commands
    private Command cmdBack;
    private Command cmdSelect;

    protected void createDataHandler()
    {
        // The handler is created once and reused on later calls.
        if (dataHandler == null)
            dataHandler =  new StopListHandler(app);
    }

    protected void createUI()
    {
        // commands
        cmdBack = new Command("Back", Command.BACK, 1);
        // Select is not added here; showUI attaches it as the list's select command only when the
        // list has entries.
        cmdSelect = new Command("Select", Command.ITEM, 1);

        addCommand(cmdBack);

        setCommandListener(this);
    }

    protected void showUI(boolean show)
    {
        // clear UI
        this.deleteAll();

        if (show)
        {
            // clear selected stop
            app.getData().setSelectedStop(ApplicationData.NO_STOP_SELECTED);

            setTitle(dataHandler.getTitle());

            Vector stops = dataHandler.getStopList(true);
            for (int i = 0; i < stops.size(); i++)
                append(stops.elementAt(i));

            // add select command if there are some items to display
            if (size() > 0)
                setSelectCommand(cmdSelect);
        }

        super.showUI(show);
    }

    public void commandAction(Command c, Displayable d)
    {
        ApplicationData data = app.getData();
        if (c == cmdBack)
        {
            data.setSelectedStop(ApplicationData.NO_STOP_SELECTED);

            // back to the menu
            app.transitionState(StateMachine.MENU_STATE);
        }
        else if (c == cmdSelect)
        {
            // handle the select
            EcListItem listItem = (EcListItem)getSelectedObject();
            data.selectStop(listItem.intData);
        }
    }
}
