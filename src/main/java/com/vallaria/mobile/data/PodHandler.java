/*
 * Handles the proof-of-delivery screen for the current stop, on top of SignatureCaptureHandler.
 * processPod checks the entered pieces, weight, name and signature against ParameterSet, then
 * writes the POD data onto every job stop from appData.getJobStopsToSetCompleted and marks each
 * one complete. It then clears the selected stop, may flag data for sending, and moves to
 * CHECK_SEND_DATA_STATE. Each enumerator obtained here is released once it has been used.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.StateMachine;

import java.util.Date;

public class PodHandler extends SignatureCaptureHandler {

    /**
     * Each flag is a distinct power of two, so several can be combined in one int.
     */
    public static final int POD_REQ_STOP    =  1;
    public static final int POD_ALL_STOPS   =  2;
    public static final int POD_REQ_DEL     =  4;
    public static final int POD_ALL_DEL     =  8;
    public static final int POD_NO_PIECES   = 16;

    public PodHandler(IApplication app) {
        super(app);
    }

    public String getTitle()  {
        // Assumes iStopIndex is a valid index into vStops.
        return ((StopItem)appData.vStops.elementAt(appData.iStopIndex)).getAddress();
    }

    public JobStopItem getFirstJobStopAtStop() {
        JobStopItem firstJobStop = null;

        // Take the first job stop to be completed
        ApplicationData.JobStopEnumerator enumerator = appData.getJobStopsToSetCompleted();
        if( enumerator.hasMoreElements() )
            firstJobStop = (JobStopItem)enumerator.nextElement();
        enumerator.release();
        
        return firstJobStop;
    }

    public void processPod(int podBits, String podName, Date podDate, String podWaitTime, String inputPieces, String inputWeight,
                           String strSignature, boolean bSignatureCaptured)  {
        // The value -1 means that nothing was entered; such fields are not written to the job
        // stops later.
        int inputPiecesInt = -1;
        float inputWeightFloat = (float)-1.0;

        // Parse the entered pieces if the pieces field is enabled
        if( ParameterSet.getInt(ParameterSet.EditPieces) > 0 )  {
            try {
                if( inputPieces != null && inputPieces.trim().length() > 0 )
                    inputPiecesInt = Integer.parseInt(inputPieces);
            } catch(Exception e) {
                app.showOkDialog(ApplicationData.DIALOG_PIECES_NOT_NUMBER, null, "Pieces is not a valid number");
                return;
            }
        }

        // Parse the entered weight if the weight field is enabled
        if( ParameterSet.getInt(ParameterSet.EditWeight) > 0 )  {
            try {
                if( inputWeight != null && inputWeight.trim().length() > 0 )
                    inputWeightFloat = Float.parseFloat(inputWeight);
            } catch(Exception e) {
                app.showOkDialog(ApplicationData.DIALOG_WEIGHT_NOT_NUMBER, null, "Weight is not a valid number");
                return;
            }
        }

        if( strSignature == null )  strSignature = "";

        // Clear the no-pieces bit when pieces were entered
        if( inputPiecesInt > 0) {
            // For example podBits 17 becomes 1. A count of 0 keeps the flag.
            podBits &= ~POD_NO_PIECES;
        }

        boolean bPodRequested = podBits > 0;

        // Determine whether signature required
        boolean bSignatureRequired = false;
        switch( ParameterSet.getInt(ParameterSet.RequireSign) ) {
        // Values 1 and 2 are the only ones that require a signature. Value 2 requires one only
        // when no signature was captured.
        case -1:
        default:
            break;
        case 1:
            bSignatureRequired = true;
            break;
        case 2:
            bSignatureRequired = !bSignatureCaptured;
            break;
        }
        
        if( podName.trim().length() == 0 )  {
            app.showOkDialog(ApplicationData.DIALOG_NO_POD_ENTERED, null, "No POD Entered");
        }
        else
        // Check whether a signature is required
        if( bSignatureRequired && (strSignature.trim().length() == 0) )   {
            // Uses the same dialog ID as a missing name, with different text.
            app.showOkDialog(ApplicationData.DIALOG_NO_POD_ENTERED, null, "Signature Required");
        }
        else {
            // Set POD and date/time and pieces and weight
            ApplicationData.JobStopEnumerator enumerator = appData.getJobStopsToSetCompleted();
            while( enumerator.hasMoreElements() ) {
                JobStopItem jobStopItem = (JobStopItem)enumerator.nextElement();

                // Mark job stops as being completed
                appData.setJobStopComplete(jobStopItem);

                jobStopItem.PodName = podName;
                jobStopItem.PodSign = strSignature;
                jobStopItem.PodDateTime = EcUtil.getDateTimeStr(podDate);

                // The wait time is copied only when StopWaitTime is 0 and the entered text is not
                // blank.
                if( ParameterSet.getInt(ParameterSet.StopWaitTime) == 0 && (podWaitTime.trim().length() > 0) )
                    jobStopItem.WaitTime = podWaitTime.trim();

                if( ParameterSet.getInt(ParameterSet.EditPieces) > 0 && ( inputPiecesInt >= 0 ) ) {
                    // Stored as a normalised integer, so "007" becomes "7".
                    jobStopItem.Pieces = Integer.toString(inputPiecesInt);
                }
                if( ParameterSet.getInt(ParameterSet.EditWeight) > 0 && ( inputWeightFloat >= 0 ) ) {
                    // Float.toString turns "12" into "12.0".
                    jobStopItem.Weight = Float.toString(inputWeightFloat);
                }
            }
            enumerator.release();

            appData.setSelectedStop(-1);

            // Send data to the server
            switch( ParameterSet.getInt(ParameterSet.UpdateMode) ) {
            // Modes 0 and 2 set the send flag, while other modes leave it unchanged. The state
            // change below happens in every mode.
            case 0: //Immediate
            case 2: //On POD
                appData.bSendData = true;
            }

            // Return to previous state
            app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);

        }
    }
}
