/*
 * Builds the list shown for one stop. Each JobStopItem in appData.vJobStops whose vStopIndex
 * matches the stop is passed to addStop from StopListHandlerBase, and the returned entry is tagged
 * with its numeric JobStopID. The shorter overloads default to the current stop,
 * appData.iStopIndex, and to unchecked entries.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;

import java.util.Vector;

public class JobStopListHandler extends StopListHandlerBase {

    public JobStopListHandler(IApplication app) {
        super(app);
    }

    /** Returns a Vector of EcListItems, one per JobStopItem of the current stop.
     **/
    public Vector getStopList(boolean spaced) {
        return getStopList(spaced, false);
    }

    public Vector getStopList(boolean spaced, boolean bChecked) {
        return getStopList(appData.iStopIndex, spaced, bChecked);
    }

    public Vector getStopList(int iStop, boolean spaced, boolean bChecked) {
        Vector vRetVal = new Vector();

        // A negative stop index returns an empty Vector.
        if (iStop >= 0) {
            // Add one list item for each JobStopItem belonging to the stop with index iStop.
            AggregateJobStopInfo aggregateJsi = new AggregateJobStopInfo();
            for (int n = 0; n < appData.vJobStops.size(); n++) {
                JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(n);
                if (jsi.vStopIndex == iStop) {
                    EcListItem item = null;
                    try
                    {
                        // One AggregateJobStopInfo is reused and cleared before each add, so each
                        // addStop call sees exactly one item. An item whose JobStopID isn't an
                        // integer is skipped, because the parse comes before addStop.
                        int JobStopId = Integer.parseInt(jsi.JobStopID);
                        aggregateJsi.clear();
                        aggregateJsi.add(jsi);
                        item = addStop(vRetVal, iStop, aggregateJsi, spaced, bChecked);
                     if (item != null)
                        item.intData = JobStopId;
                    }
                    catch(NumberFormatException ex) { ex.printStackTrace();}
                    
                }
            }
        }

        return vRetVal;
    }
}
