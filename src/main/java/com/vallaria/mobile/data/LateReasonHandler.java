/*
 * Lists the event types flagged as late reasons in a choice box, then stamps the chosen reason
 * onto late job stops before stop completion resumes. loadLateReasonEventTypes must fill the box
 * first, because setLateJobStops reads back the index it stored as each item's object.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.Vector;

public class LateReasonHandler extends DataHandler {
    public LateReasonHandler(IApplication app) {
        super(app);
    }
    
    public void loadLateReasonEventTypes(IChoiceBox choiceReason) {
        choiceReason.deleteAll();
        Vector vEventTypes = ParameterSet.getCurrent().getEventTypes();
        for (int i = 0; i < vEventTypes.size(); i++) {
            EventTypeItem et = (EventTypeItem)vEventTypes.elementAt(i);
            // Each shown item carries its position i in the full event-type vector, not its
            // position in the box, so setLateJobStops can look the event type up directly.
            if (et.lateReason.equals("1"))
                choiceReason.append(et.eventType, new Integer(i));
        }
        choiceReason.setSelectedIndex(0);
    }
    
    public void setLateJobStops(IChoiceBox choiceReason, String sReasonNote) {
    	if (appData.iStopIndex >= 0)	{
			Integer iSelectedEventType = (Integer)choiceReason.getSelectedObject();
			int eventTypeIndex = iSelectedEventType.intValue();
	        Vector vEventTypes = ParameterSet.getCurrent().getEventTypes();
			EventTypeItem eventType = (EventTypeItem)vEventTypes.elementAt(eventTypeIndex);
			
			StopItem stopItem = (StopItem)appData.vStops.elementAt(appData.iStopIndex);
			// Each late job stop gets a note of the form "<address> - <reason note> -
			// StopID:<id>", and the whole note is encoded.
			String sNote = stopItem.getAddress() + " - " + sReasonNote.trim();
	        ApplicationData.JobStopEnumerator jobStopEnum = appData.getJobStopsToSetCompleted();
	        while (jobStopEnum.hasMoreElements()) {
	            JobStopItem jobStopItem = (JobStopItem)jobStopEnum.nextElement();
	            if (jobStopItem.isLate())	{
	            	jobStopItem.EventType = eventType.eventType;
					jobStopItem.EventNote = EcUtil.MobileEncode(sNote + " - StopID:" + jobStopItem.JobStopID);
	            }
			}
			// The enumerator is released once the walk is done. Completion then continues at the
			// COD check even when no stop is selected.
			jobStopEnum.release();
    	}
		appData.processStopComplete(ApplicationData.STOP_COMPLETE_STEP_CHECK_COD);
    }
}
