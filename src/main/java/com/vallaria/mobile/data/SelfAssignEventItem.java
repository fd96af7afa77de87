/*
 * Holds one self-assignment event and formats it for display and for sending. The constructor
 * replaces null arguments with empty strings, trims every value and stamps the creation time.
 * getUpdateString joins the manifest ID, encoded event type, encoded note and encoded event
 * reference, and the time, using "!" separators.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;

import java.util.Date;

/**
 * Event item created by self assignment.
 */
public class SelfAssignEventItem implements EventItem {
	protected String eventType, note, location, occurredDateTime, eventRef;
	private String manifestID;
	
	public SelfAssignEventItem(String manifestID, String eventType, String location, String note, String eventRef) {
		this.manifestID = (manifestID == null ? "" : manifestID.trim());
		this.eventType = (eventType == null ? "" : eventType.trim());
		this.location = (location == null ? "" : location.trim());
		this.note = (note == null ? "" : note.trim());
		this.eventRef = (eventRef == null ? "" : eventRef.trim());
		// The occurred time is the moment the item is built, not a time the caller passes in.
		this.occurredDateTime = EcUtil.getDateTimeStr(new Date());
	}
	
	public String getDisplayString() {
		return getDisplayString(CreateEventHandler.NORMAL_MODE);
	}
	
	public String getDisplayString(int iMode) {
		// The mode argument does not change the output.
		return eventType + " - " + getUpdateNote();
	}
	
	public String getUpdateNote() {
		// For example, location "Dock 4", reference "R1" and note "late" give "Dock 4 - R1 -
		// late". An empty location or the none selection drops the first part.
		String sUpdate = eventRef + " - " + note;
		if (location.length() > 0 && !location.equals(ApplicationData.SELECTION_NONE))
			sUpdate = location + " - " + sUpdate;
		return sUpdate;
	}
	
	public String getUpdateString() {
		StringBuffer out = new StringBuffer(); 
		// Only the three free-text fields pass through MobileEncode; the manifest ID and the
		// timestamp are appended as they are.
		out.append(manifestID)
			.append("!")
			.append(EcUtil.MobileEncode(eventType))
			.append("!")
			.append(EcUtil.MobileEncode(getUpdateNote()))
			.append("!")
			.append(EcUtil.MobileEncode(eventRef))
			.append("!")
			.append(occurredDateTime);
		return out.toString();
	}
}
