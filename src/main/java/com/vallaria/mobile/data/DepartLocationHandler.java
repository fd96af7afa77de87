package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;

import java.util.Date;

/**
 * Data handler for the DepartLocation screen.
 */
public class DepartLocationHandler extends DataHandler {

    /**
     * Constructor just passes app to the super-class DataHandler().
     */
    public DepartLocationHandler(IApplication app) {
        super(app);
    }

    /**
     * Check the Location entry, which can be scanned or manually entered.
     * If no location is entered, asks whether to clear the stop anyway.
     * This method returns true if the departure is completed.
     */
    public boolean checkLocation(String pCode, boolean scanned) {
        boolean departed = false;

        // A blank code returns false at once; departure may still happen later if Yes is pressed.
        if (pCode.trim().length() == 0) {
            ITwoButtonAlertListener alertListener = new ITwoButtonAlertListener() {
                public void buttonOnePressed(Object source) {
                    // Yes departs using the time of the press and marks the source as manual.
                    processDepartLocation(new Date(), false);
                }
                public void buttonTwoPressed(Object source) {
                    app.transitionState(StateMachine.MENU_STATE);
                }
            };
            app.showDialog(ApplicationData.DIALOG_CONFIRM_CLEAR_STOP_DEPART, "Clear Stop?",
                "No Location entered; Do you want to clear this stop anyway?", "Yes", "No", alertListener, null);
        }
        else {
            departed = matchShipToCode(pCode, new Date(), scanned);
            
        }
        return departed;
    }

    /**
     * Matches the given ship-to code to the current stop's ship-to code.  If match, then
     * departs the location, else plays a sound and reports the code as not found.
     *
     * Return true if the departure was processed, else false.
     */
    private boolean matchShipToCode(String pCode, Date departDateTime, boolean bScanned) {
        boolean processed = false;

        pCode = pCode.trim();
        // With no stop selected this returns false with no sound or dialog.
        if (pCode.length() > 0 && appData.isStopSelected()) {
            // Both sides are trimmed and compared ignoring case, so " ab12" matches "AB12".
            if (appData.getSelectedStop().CustomerShipToCode.trim().equalsIgnoreCase(pCode)) {
                processDepartLocation(departDateTime, bScanned);
                processed = true;
            }
            else {
                // The sound is looked up by config key; the dialog repeats the code as entered,
                // after trimming.
                app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundDepartLocationLocationNotFound"), ApplicationData.ALERT_WARNING);
                app.showOkDialog(ApplicationData.DIALOG_LOCATION_NOT_FOUND, null, "Location Code '" + pCode + "' not found");
            }
        }
        return processed;
    }

    /**
     * Based on the given departDateTime and the bScanned flag, process the departure for the selected stop.
     */
    private void processDepartLocation(Date departDateTime, boolean bScanned) {
        if (appData.isStopSelected()) {
            StopItem stop = appData.getSelectedStop();
            String sDepDT = EcUtil.getDateTimeStr(departDateTime);
            stop.DepartDateTime = sDepDT;
            stop.DepartDateTimeSource = bScanned ? "Scan" : "Man";
            // If no arrival was recorded, arrival is set to the departure time.
            if (stop.ArriveDateTime.trim().length() == 0) {
                stop.ArriveDateTime = sDepDT;
            }
            // Completion runs only after both times and the source are set.
            appData.processStopComplete();
        }
    }
}
