/*
 * Shows the selected stop as a list. A leading text entry holds the stop's name, address, city and
 * zip, an optional room, and the scheduled date and time. It is followed by one entry per job stop
 * that belongs to that stop. Each job-stop entry carries its index in data.vJobStops. Choosing one
 * passes that index on as an Integer, which matches what StopDetailUI.enterState accepts as its
 * job-stop index. Back returns to the menu or to the stop list, depending on the MenuStopDetail
 * parameter.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists items at a stop.
 */
public class StopDetailListUI extends ListState implements CommandListener
{
    // commands
    private Command cmdBack;
    private Command cmdSelect;

    protected void createUI()
    {
        // commands
        cmdBack = new Command("Back", Command.BACK, 1);
        cmdSelect = new Command("Select", Command.OK, 1);

        addCommand(cmdBack);
        addCommand(cmdSelect);

        setCommandListener(this);
    }

    protected void showUI(boolean show)
    {
        // clear UI
        this.deleteAll();

        if (show)
        {
            ApplicationData data = app.getData();
            StopItem stopItem = data.getSelectedStop();

            // The title starts with the job-stop count in parentheses, so 3 job stops at "12 Main
            // St" give "(3)12 Main St".
            setTitle("(" + stopItem.numJobStops + ")" + stopItem.getAddress());

            // display stop information
            StringBuffer sb = new StringBuffer();
            sb.append(stopItem.getName());
            sb.append("\n");
            sb.append(stopItem.getAddress());
            sb.append("\n");
            sb.append(stopItem.getCity()); sb.append(", "); sb.append(stopItem.getZip());
            sb.append("\n");
            // Room is added only when non-empty, so a stop without one gets no blank line.
            if (stopItem.Room.length() > 0)
            {
                sb.append(stopItem.Room);
                sb.append("\n");
            }

            sb.append(stopItem.ScheduledDate); sb.append(" "); sb.append(stopItem.ScheduledTime);
            sb.append("\n");
            append(sb.toString(), null);

            // display items at this stop
            for (int i = 0; i < data.vJobStops.size(); i++)
            {
                JobStopItem item = (JobStopItem)data.vJobStops.elementAt(i);
                // Job stops are matched to the selected stop by comparing vStopIndex with
                // data.iStopIndex. The loop index i is stored rather than a running count, so the
                // entry points straight back into vJobStops.
                if (item.vStopIndex == data.iStopIndex)
                {
                    String text = item.JobNumber + " : " + item.StopType + " : " + item.JobStopStatus;
                    EcListItem listItem = new EcListItem(text, i, null);
                    append(listItem);
                }
            }
        }

        super.showUI(show);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == cmdBack)
        {
            if (ParameterSet.getInt(ParameterSet.MenuStopDetail) == 1)
                app.transitionState(StateMachine.MENU_STATE);
            else
                app.transitionState(StateMachine.LIST_STOPS_STATE);
        }
        else if (c == cmdSelect)
        {
            Object selectedObject = getSelectedObject();

            // Anything that is not an EcListItem, including no selection at all, sends the user to
            // the menu instead of the detail view.
            if ( (selectedObject != null) &&
                    (selectedObject instanceof EcListItem))
            {
                EcListItem listItem = (EcListItem)selectedObject;
                stateOutput = new Integer(listItem.intData);
                app.transitionState(StateMachine.STOP_DETAIL_STATE);
            }
            else
                app.transitionState(StateMachine.MENU_STATE);
        }
    }
}
