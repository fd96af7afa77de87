/*
 * Renders one job stop as a text form, chosen by an index into data.vJobStops. enterState takes
 * that index from an Integer input, or looks it up when the input is null and the stop has at most
 * one job stop. showUI reads the index together with the selected stop and builds lines in this
 * order: job header, optional driver notes, address block, pieces and weight, service, notes,
 * caller and customer fields, optional charges and pay, and the schedule. On-demand jobs, detected
 * through getOnDemandJob for the current stop index, get pickup and delivery address blocks and
 * pickup or due times instead of the stop's own. Back leaves for the menu or the job-stop list,
 * and Select always goes to the menu.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.Dictionary;
import com.vallaria.mobile.data.JobInfo;
import com.vallaria.mobile.data.JobStopInfo;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.PieceItem;
import com.vallaria.mobile.data.StopItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows details on the JobStop
 */
public class StopDetailUI extends FormState implements CommandListener
{
    /**
     * Index into data.vJobStops of the job stop shown, or -1 when none was found; with -1, showUI
     * leaves the form empty.
     */
    private int jobStopIndex;

    // commands
    private Command cmdBack;
    private Command cmdSelect;

    public void enterState(Object stateInput)
    {
        // Reset first so that a value from an earlier visit does not carry over when the null path
        // finds no match.
        jobStopIndex = -1;
        if (stateInput == null)
        {
            ApplicationData data = app.getData();
            StopItem stopItem = data.getSelectedStop();
            // A null input is accepted only when the selected stop has zero or one job stops. A
            // null selected stop or a count above one falls through to the exception.
            if ((stopItem != null) && (stopItem.numJobStops <= 1))
            {
                // spin through them to match stop
                for (int i = 0; i < data.vJobStops.size(); i++)
                {
                    JobStopItem jobStopItem = (JobStopItem)data.vJobStops.elementAt(i);
                    // The first job stop whose vStopIndex equals data.iStopIndex is taken, and the
                    // search ends there.
                    if (jobStopItem.vStopIndex == data.iStopIndex)
                    {
                        // use this index
                        jobStopIndex = i;
                        super.enterState(stateInput);
                        return;
                    }
                }

                // no matching job stop, enter without one
                super.enterState(stateInput);
                return;
            }
            // something wrong
            throw new IllegalArgumentException("stateInput is null (more than 1 jobstop at stop, so must supply jobStopIndex)");
        }
        else if (stateInput instanceof Integer)
            jobStopIndex = ((Integer)stateInput).intValue();
        else
            throw new IllegalArgumentException("stateInput is not a Integer");

        super.enterState(stateInput);
    }

    public void createUI()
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

        // Only the cleared form remains when hiding, or when no job stop index was set.
        if (show && jobStopIndex >= 0)
        {
            ApplicationData data = app.getData();
            StopItem stopItem = data.getSelectedStop();
            JobStopItem jobStopItem = (JobStopItem)data.vJobStops.elementAt(jobStopIndex);

            // A non-null result marks the current stop as part of an on-demand job. That switches
            // the header, the address block and the schedule line below.
            JobInfo onDemandJob = data.getOnDemandJob( data.iStopIndex );

            setTitle(stopItem.getAddress());

            if ( onDemandJob != null )
            {
                // for OnDemand, display the job number and status on one line
                append( jobStopItem.JobNumber + " : " + data.getOnDemandJobStatus(data.iStopIndex) + "\n" );
            }
            else
            {
                // display job number, stop type, and status on one line
                append( jobStopItem.JobNumber + " : " + jobStopItem.StopType +
                        " : " + jobStopItem.JobStopStatus + "\n" );
            }

            // display the driver notes, if requested
            if ((ParameterSet.getInt(ParameterSet.DisplayDriverNotes) == 1) &&
                    (jobStopItem.DriverNotes.length() > 0))
            {
                append(jobStopItem.DriverNotes + "\n");
            }

            if ( onDemandJob != null )
            {
                // for OnDemand, display the pickup and delivery stop information
                JobStopInfo firstJobStop = onDemandJob.getFirstJobStop( data );
                JobStopInfo lastJobStop = onDemandJob.getLastJobStop( data );

                // pickup stop
                append ("-- Pickup: --\n");
                append( firstJobStop.getName() + "\n" );
                append( firstJobStop.getAddress() + "\n" );
                append( firstJobStop.getCity() + ", " + firstJobStop.getZip() + "\n" );

                // Room, See and Phone are read only from a JobStopItem, so other JobStopInfo kinds
                // show just the name and address lines. Empty fields are skipped.
                if (firstJobStop instanceof JobStopItem)
                {
                    if (((JobStopItem)firstJobStop).Room.length() > 0)
                        append(((JobStopItem)firstJobStop).Room + "\n");
                    if (((JobStopItem)firstJobStop).See.length() > 0)
                        append(((JobStopItem)firstJobStop).See + "\n");
                    if (((JobStopItem)firstJobStop).Phone.length() > 0)
                        append(((JobStopItem)firstJobStop).Phone + "\n");
                }

                // delivery stop
                append ("-- Delivery: --\n");
                append( lastJobStop.getName() + "\n" );
                append( lastJobStop.getAddress() + "\n" );
                append( lastJobStop.getCity() + ", " + lastJobStop.getZip() + "\n" );

                if (lastJobStop instanceof JobStopItem)
                {
                    if (((JobStopItem)lastJobStop).Room.length() > 0)
                        append(((JobStopItem)lastJobStop).Room + "\n");
                    if (((JobStopItem)lastJobStop).See.length() > 0)
                        append(((JobStopItem)lastJobStop).See + "\n");
                    if (((JobStopItem)lastJobStop).Phone.length() > 0)
                        append(((JobStopItem)lastJobStop).Phone + "\n");
                }

                append("-------------\n");
            }
            else
            {
                // non-OnDemand - use the stop info
                append(stopItem.getName() + "\n");
                append(stopItem.getAddress() + "\n");
                append(stopItem.getCity() + ", " + stopItem.getZip() + "\n");

                // display the Room/See/Phone if present
                if (stopItem.Room.length() > 0)
                    append(stopItem.Room + "\n");
                if (jobStopItem.See.length() > 0)
                    append(jobStopItem.See + "\n");
                if (jobStopItem.Phone.length() > 0)
                    append(jobStopItem.Phone + "\n");
            }

            // pieces/weight
            String s = "";

            // The pieces/weight line is chosen in order. Sequence "1" uses the job stop's own
            // Pieces/Weight, e.g. "4/120". Otherwise a non-empty piece list is summed. Otherwise
            // sequence "2" on a single-job, two-stop order uses the job-stop values with order
            // fallback. Anything else leaves s empty, and a blank line is appended.
            if (jobStopItem.JobStopSequence.equals("1"))
            {
                // pickup
                s = jobStopItem.Pieces + "/" + jobStopItem.Weight;
            }
            else if ((jobStopItem.vPieces != null) && (jobStopItem.vPieces.size() > 0))
            {
                // determine number of pieces and weight
                int puPieces = 0;
                int puWeight = 0;
                int dlPieces = 0;
                int dlWeight = 0;
                String action = null;
                int weight = 0;
                PieceItem pieceItem;
                for (int i = 0; i < jobStopItem.vPieces.size(); i++)
                {
                    pieceItem = (PieceItem)jobStopItem.vPieces.elementAt(i);

                    action = pieceItem.PieceAction;

                    // A Weight that does not parse as an integer counts as 0, but the piece itself
                    // is still counted.
                    try
                    {
                        weight = Integer.parseInt(pieceItem.Weight);
                    }
                    catch (NumberFormatException nfe)
                    {
                        weight = 0;
                    }

                    // Only action "P" counts as pickup; every other action is tallied as delivery.
                    // For example, pieces (P,"10"), (D,"5") and (D,"x") give "PU: 1/10 DL: 2/5".
                    if (action.equals("P"))
                    {
                        puPieces++;
                        puWeight += weight;
                    }
                    else
                    {
                        dlPieces++;
                        dlWeight += weight;
                    }
                }

                // add pu/dl information
                s = "PU: " + Integer.toString(puPieces) + "/" + Integer.toString(puWeight) +
                         " DL: " + Integer.toString(dlPieces) + "/" + Integer.toString(dlWeight);
            }
            else if (jobStopItem.JobStopSequence.equals("2"))
            {
                JobInfo jobInfo = data.getJob(jobStopItem.JobID);
                if ( (jobInfo != null) &&
                        (jobInfo.numJobsInOrder == 1) && (jobInfo.numJobStops == 2) )
                {
                    // try job stop first, then order
                    String pieces = jobStopItem.Pieces;
                    String weight = jobStopItem.Weight;

                    // Pieces and weight each fall back to the order value separately, so one can
                    // come from the job stop and the other from the order.
                    if (pieces.length() == 0)
                        pieces = jobStopItem.OrderPieces;
                    if (weight.length() == 0)
                        weight = jobStopItem.OrderWeight;

                    s = pieces + "/" + weight;
                }
            }

            // add pieces/weight (or pu/dl) information
            append(s + "\n");

            // The service text is looked up in the shared Dictionary by the job stop's
            // servicePointer.
            String serviceDescription = Dictionary.getInstance().get(Dictionary.SERVICE,
                                                                     jobStopItem.servicePointer);
            append(serviceDescription + "\n");

            if (jobStopItem.Description.length() > 0)
                append(jobStopItem.Description + "\n");
            // Auth is shown only when its ParameterSet flag equals 1, as are driver notes, amount
            // charged and driver pay.
            if ((ParameterSet.getInt(ParameterSet.DisplayAuth) == 1) &&
                    (jobStopItem.Auth.length() > 0))
            {
                append(jobStopItem.Auth + "\n");
            }
            if (jobStopItem.Note.length() > 0)
                append(jobStopItem.Note + "\n");

            // stop notes from the order
            if ( jobStopItem.OrderNotes.length() > 0 ) {
                append( jobStopItem.OrderNotes + "\n" );
            }

            // Caller, caller phone and customer name are appended even when empty, each producing
            // its own line.
            append(jobStopItem.Caller + "\n");
            append(jobStopItem.CallerPhone + "\n");
            append(jobStopItem.CustomerName + "\n");
            if (ParameterSet.getInt(ParameterSet.DisplayAmountCharged) == 1)
                append(jobStopItem.AmountCharged + "\n");
            if (ParameterSet.getInt(ParameterSet.DisplayDriverPay) == 1)
                append(jobStopItem.DriverPay1 + "\n");

            if ( onDemandJob != null ) {
                // for OnDemand, we may only have ready/due date/time from pickup and delivery stops
                JobStopInfo firstJobStop = onDemandJob.getFirstJobStop( data );
                JobStopInfo lastJobStop = onDemandJob.getLastJobStop( data );
                // The job stop is matched to the pickup or the delivery by JobStopID; if the first
                // and last share an ID, the pickup line wins. None of these schedule lines ends
                // with a newline, since each is the form's last line.
                if ( firstJobStop.JobStopID.equals(jobStopItem.JobStopID) ) {
                    // pickup/ready
                    append( "RD: " + firstJobStop.ScheduledDate + " " +
                            firstJobStop.ScheduledTime );
                }
                else if ( lastJobStop.JobStopID.equals(jobStopItem.JobStopID) ) {
                    // delivery/due
                    append( "DUE: " + lastJobStop.ScheduledDate + " " +
                            lastJobStop.ScheduledTime );
                }
                else {
                    // other stops use the stop's schedule
                    append( stopItem.ScheduledDate + " " + stopItem.ScheduledTime);
                }
            } else {
                // standard
                append(stopItem.ScheduledDate + " " + stopItem.ScheduledTime);
            }
        }

        super.showUI(show);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == cmdBack)
        {
            // Back returns to the menu or to the stop's job-stop list, depending on
            // MenuStopDetail.
            if (ParameterSet.getInt(ParameterSet.MenuStopDetail) == 1)
                app.transitionState(StateMachine.MENU_STATE);
            else
                app.transitionState(StateMachine.LIST_STOP_DETAIL_STATE);
        }
        else if (c == cmdSelect)
        {
            app.transitionState(StateMachine.MENU_STATE);
        }
    }
}
