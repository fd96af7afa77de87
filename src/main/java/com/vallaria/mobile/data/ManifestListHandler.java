/*
 * Builds the manifest picker for the driver and maps a picked row back to its raw manifest entry.
 * Entries in appData.aManifest are "|"-separated, with ID and date first. Empty entries are
 * hidden, and when the create-manifest menu parameter is 1 a New row sits at the top, so
 * getManifestList and selectManifest must apply the same offsets.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.StateMachine;

import java.util.Vector;

public class ManifestListHandler extends DataHandler {
    public ManifestListHandler(IApplication app) {
        super(app);
    }
    
    public String getTitle() {
    	String result = appData.DriverCode;
		// "(No Manifests)" appears only when the list is empty and manifest creation is off.
		// Otherwise the count is shown, so with creation on an empty list gives "(0)".
		if ((appData.aManifest.length == 0) && (ParameterSet.getInt(ParameterSet.MenuCreateManifest) == 0))	{
			result += " (No Manifests)";
		}
		else
			result += " (" + appData.aManifest.length + ")";
		return result;
    }
        
    public Vector getManifestList() {
        Vector result = new Vector();

        // When parameter 6 is set, the first item in the list is the New Manifest item
        if (ParameterSet.getInt(ParameterSet.MenuCreateManifest) == 1) {
            result.addElement(ApplicationData.SELECTION_NEW);
        }
		
		for (int ix = 0; ix < appData.aManifest.length; ix++)	{
			if (appData.aManifest[ix].length() > 0)	{
				String manifest[] = EcUtil.sSplit(appData.aManifest[ix],"|");
				// A row reads as ID, the date as MMDD in parentheses, then field 2, then field 3
				// in parentheses.
				String sManifest = manifest[0] + " (" + EcUtil.MMDD(manifest[1]) + ") " + manifest[2] + "(" + manifest[3] + ")";
				result.addElement(sManifest);
			}
		}
        
        return result;
    }
    
    public void selectManifest(IState srcState, int index) {
        if (ParameterSet.getInt(ParameterSet.MenuCreateManifest) == 1) {
            // Check if the selected Item is the --New-- selection.
            if (index == 0) {
                app.transitionState(StateMachine.CREATE_MANIFEST_STATE);
                return;
            }
            index--;
        }
        // The list shows only the non-empty entries: skip the empty ones up to the picked one
        for (int ix = 0; ix <= index; ix++) {
            if (appData.aManifest[ix].length() == 0) {
                index++;
            }
        }
        
    	String manifest[] = EcUtil.sSplit(appData.aManifest[index],"|");
    	appData.ManifestID = manifest[0];
		appData.ManifestDate = manifest[1];
		// The chosen manifest's ID and date are stored, pending transfers are dropped, and the
		// HTTP state then fetches that manifest's stops.
		appData.hPendingTransfers.clear();
		
        app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_GET_STOPS));
    }
}
