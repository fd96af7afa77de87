package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;

import java.util.Vector;

public class JobStopListHandler extends StopListHandlerBase {

    public JobStopListHandler(IApplication app) {
        super(app);
    }

    /** Returns a Vector of EcListItems, one per JobStopItem of the current stop.
     **/
    public Vector getStopList(boolean bAggregateStops) {
        return getStopList(bAggregateStops, false);
    }

    public Vector getStopList(boolean bAggregateStops, boolean bLoadBatteryFriendly) {
        return getStopList(appData.iStopIndex, bAggregateStops, bLoadBatteryFriendly);
    }

    public Vector getStopList(int iStop, boolean bAggregateStops, boolean bLoadBatteryFriendly) {
        Vector vRetVal = new Vector();

        if (iStop >= 0) {
            // Add one list item for each JobStopItem belonging to the stop with index iStop.
            AggregateJobStopInfo aggregateJsi = new AggregateJobStopInfo();
            for (int n = 0; n < appData.vJobStops.size(); n++) {
                JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(n);
                if (jsi.vStopIndex == iStop) {
                    EcListItem item = null;
                    try
                    {
                        int JobStopId = Integer.parseInt(jsi.JobStopID);
                        aggregateJsi.clear();
                        aggregateJsi.add(jsi);
                        item = addStop(vRetVal, iStop, aggregateJsi, bAggregateStops, bLoadBatteryFriendly);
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
