/*
 * Manages self-assignment events with the same machinery used for creating events, storing them in
 * appData.vSelfAssign. setDefaultEvent preselects the event type named by the SelfAssignEvent
 * parameter, and addEvent builds a SelfAssignEventItem from the chosen type and appends it to the
 * stored list and an optional list box.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.Vector;

/**
 * Structured just like a handler to create new events
 */
public class SelfAssignHandler extends CreateEventHandler {
	
	public SelfAssignHandler(IApplication app) {
		super(app);
	}
	
	public void loadCreatedEvents(IChoiceBox box) {
		loadCreatedEvents(appData.vSelfAssign, box, NORMAL_MODE);
	}
	
	public boolean setDefaultEvent(IChoiceBox box) {
		boolean bSuccess = false;
		String sEventTypeID = ParameterSet.get(ParameterSet.SelfAssignEvent);
		Vector v = ParameterSet.getCurrent().getEventTypes();
		// Each box entry holds an Integer index into the parameter set's event type list, and the
		// lookup goes through it to compare event type IDs. The method returns false when no entry
		// matches.
		for (int i = 0; i < box.size(); ++i) {
			EventTypeItem item = (EventTypeItem)v.elementAt(((Integer)box.getObject(i)).intValue());
			if (item.eventTypeID.equals(sEventTypeID)) {
				box.setSelectedIndex(i);
				bSuccess = true;
				break;
			}
		}
		return bSuccess;
	}
	
	public void addEvent(String eventRef, IChoiceBox eventTypeBox, String location, String note, IChoiceBox listBox) {
		// An event is added only when a manifest is loaded or a non-blank reference was entered. A
		// null event type from the box also adds nothing.
		if (appData.ManifestID.length() > 0 || eventRef.trim().length() > 0) {
			String sEventType = getEventType(eventTypeBox);
			if (sEventType != null) {
				SelfAssignEventItem item = new SelfAssignEventItem(appData.ManifestID, sEventType, location, note, eventRef);
				appData.vSelfAssign.addElement(item);
				if (listBox != null) {
					listBox.append(item.getDisplayString());
					// The newly appended entry is selected so the latest event is visible.
					listBox.setSelectedIndex(listBox.size() - 1);
				}
			}
		}
	}
}
