/*
 * Holds one event type parsed from a "+"-separated line and writes it back in the same layout
 * through getPersistenceString. For example, "7+Delay+Y+N+3!5" gives ID "7", type "Delay" and
 * reason IDs {"3","5"}. getReasons turns those IDs into EventReason objects from the current
 * ParameterSet.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Vector;

public class EventTypeItem implements IPersistable {

    public String eventTypeID;

    public String eventType;

    public String driverCreateable = "";

    public String lateReason = "";

    /**
     * Empty by default, so a missing or blank fifth field means zero reasons.
     */
    private String[] reasonIDs = new String[0]; // EventReason IDs

    /**
     * Cache filled by getReasons and null until its first call.
     */
    private EventReason[] reasons;

    /**
     * Construct and initialize all the fields from the given line,
     * assuming a particular pattern of fields.
     */
    public EventTypeItem(String line) {
        reasons = null;
        String[] f = EcUtil.sSplit(line, "+");
        
        if (f.length > 1) {
            eventTypeID = f[0];
            eventType = f[1];
        }
        // With exactly three parts, driverCreateable and lateReason keep their empty defaults.
        if (f.length > 3) {
            driverCreateable = f[2];
            lateReason = f[3];
        }
        if (f.length > 4) {
            if (f[4].trim().length() > 0) {
                reasonIDs = EcUtil.sSplit(f[4], "!");
            }
        }
    }

    public EventReason[] getReasons(ApplicationData appData) {
        // Built once and cached, so later changes to the parameter set are not seen, and an ID
        // with no matching reason stays a null entry.
        if (reasons == null) {
            reasons = new EventReason[reasonIDs.length];
            for (int i=0; i<reasonIDs.length; i++) {
                Vector vEventReasons = ParameterSet.getCurrent().getEventReasons();
                for (int j=0; j<vEventReasons.size(); j++) {
                    EventReason eventReason = (EventReason) vEventReasons.elementAt(j);
                    if (reasonIDs[i].equals(eventReason.reasonID)) {
                        reasons[i] = eventReason;
                        break;
                    }
                }
            }
        }
        return reasons;
    }

    public String toString() {
        return eventType;
    }
    
    /** IPersistable interface method to store the data. */
    public String getPersistenceString() {
        StringBuffer sb = new StringBuffer();
        sb.append(eventTypeID).append("+");
        sb.append(eventType).append("+");
        sb.append(driverCreateable).append("+");
        sb.append(lateReason).append("+");
        
        if (reasonIDs != null) {
        	// Joins the IDs with "!" so the constructor can split them back out.
        	for (int i=0; i<reasonIDs.length; i++) {
        		if (i > 0) {
        			sb.append("!");
        		}
        		sb.append(reasonIDs[i]);
        	}
        }
        return sb.toString();                
    }
}
