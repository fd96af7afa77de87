/*
 * Represents one driver-created event and renders it either as list text or as a '!'-separated
 * update line. The constructor turns null inputs into empty strings, and getDisplayString picks a
 * format by mode. The normal display and the update line both reuse getUpdateReference and
 * getUpdateNote, so both show the same reference and note.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;

public class CreateEventItem extends SelfAssignEventItem implements EventItem {

    private String jobStopID;

    protected String pieceRef;

    protected String newPiece;

    protected boolean bStopSelected;

    public CreateEventItem(String jobStopID, String piece, String eventType, String eventRef, String location, String note, String newPiece, boolean bStopSelected) {
        super(null, eventType, eventRef, location, note);
        // A null becomes "" and other values are trimmed, so the later length() checks and
        // concatenations need no null test.
        this.jobStopID = jobStopID == null ? "" : jobStopID.trim();
        this.pieceRef = piece == null ? "" : piece.trim();
        this.newPiece = newPiece == null ? "" : newPiece.trim();
        this.bStopSelected = bStopSelected;
    }

    public String getJobStopID() {
        return jobStopID;
    }

    public String toString() {
        return getDisplayString(CreateEventHandler.NORMAL_MODE);
    }

    public String getDisplayString(int iMode) {
        String ret = "";

        switch(iMode) {
            case CreateEventHandler.STEP_MODE :
                ret = newPiece + " - " + this.eventType + " - " + this.note;
                break;
                
            case CreateEventHandler.NORMAL_MODE :
            // Any mode other than STEP_MODE, such as an unknown value 7, gets this normal format.
            default :
                ret = this.eventType + " - " + getUpdateReference() + " - " + getUpdateNote();
                break;
        }
        
        return ret;
    }

    private String getUpdateReference() {
        String ret = "";
        
        // With a stop selected, the reference is the piece reference (possibly ""). Without a
        // stop, it is the eventRef given to the constructor.
        if(this.bStopSelected) {
            if(this.pieceRef.length() > 0) {
                ret = this.pieceRef;
            }
        } 
        else {
            ret = this.eventRef;
        }        
        return ret;
    }

    /**
     * Returns the Update Note, format is:<br>
     * {Location - } note NewPc#:999999 - StopID:999999 <br>
     */
    public String getUpdateNote() {
        String newNote = this.note;
        // Example: location "Dock", note "late", newPiece "42" and jobStopID "17" give "Dock -
        // late NewPc#:42 - StopID:17". A location equal to SELECTION_NONE is left out.
        if(this.location.length() > 0 && !this.location.equals(ApplicationData.SELECTION_NONE)) {
            newNote = location + " - " + newNote;
        }
        if (this.newPiece.length() > 0) {
            newNote += " NewPc#:"+this.newPiece;
        }
        if (this.jobStopID.length() > 0) {
            newNote += " - StopID:"+this.jobStopID;
        }
        return newNote;
    }

    public String getUpdateString() {
        // Format: jobStopID!eventType!note!reference!occurredDateTime
        return this.jobStopID + "!" + EcUtil.MobileEncode(this.eventType) + "!" + EcUtil.MobileEncode(getUpdateNote()) + "!" + EcUtil.MobileEncode(getUpdateReference()) + "!" + this.occurredDateTime;
    }
}
