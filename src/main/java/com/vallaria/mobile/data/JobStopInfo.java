/*
 * Holds a job stop in one of two forms, chosen by how many '|' separated fields its persistence
 * string has. One form is the JobStopID alone, for a stop whose full record is looked up in
 * vJobStops. The other is a snapshot of job, schedule, status, Address pointers and sequences.
 * getPersistenceString writes the ID alone or all thirteen fields, matching the form that was
 * read. The stored pointers are turned back into text through the Dictionary singleton only in
 * debugPrint.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;

public class JobStopInfo extends Address implements IPersistable {
    public String JobStopID;
    public String JobID = "";
    public String StopType = "";
    public String ScheduledDate = "";
    public String ScheduledTime = "";
    public String JobStopStatus = "";
    public String ManifestSequence = "";
    public String JobStopSequence = "";
    // bActiveJobStop is true if only the JobStopID is stored (the item is looked up in vJobStops), and false if all fields are stored here
    private boolean bActiveJobStop = true;

    /**
     * Constructs a new instance from a persistence string.
     **/
    public JobStopInfo(String sInfo) {
        // Splitting on '|' means a string with no '|' yields a single field, and so an active stop
        // that holds only its ID.
        this(EcUtil.sSplit(sInfo,"|"));
    }

    public JobStopInfo(String[] infoFields) {
        JobStopID = infoFields[0];

        if (infoFields.length > 1) {
            // More than the JobStopID present = bActiveJobStop == false.
            bActiveJobStop = false;

            // Once any field past the ID exists, indexes 1 to 5 are read unconditionally, so such
            // a string needs at least six fields.
            JobID = infoFields[1];
            StopType = infoFields[2];
            ScheduledDate = infoFields[3];
            ScheduledTime = infoFields[4];
            JobStopStatus = infoFields[5];
            // With 6 to 12 fields, or more than 13, the pointers and both sequences keep their
            // initial values, yet getPersistenceString still writes all of them, so the rewritten
            // string then has 13 fields.
            if (infoFields.length == 13) {  // 13 fields = full JobStopInfo
                namePointer = parsePointer("namePointer",infoFields[6]);
                addressPointer = parsePointer("addressPointer",infoFields[7]);
                cityPointer = parsePointer("cityPointer",infoFields[8]);
                zipPointer = parsePointer("zipPointer",infoFields[9]);
                dispatchZonePointer = parsePointer("dispatchZonePointer",infoFields[10]);
                ManifestSequence = infoFields[11];
                JobStopSequence = infoFields[12];
            }
        }
    }

    /**
     * Reports the form chosen in the constructor; JobStopItem overrides this to always answer
     * true.
     */
    public boolean isActiveJobStop() {
        return bActiveJobStop;
    }

    public Date getScheduledDateTime() {
        // The date and time strings are joined with a single space before parsing, so both parts
        // must match what EcUtil.parseDateTimeStr expects.
        return EcUtil.parseDateTimeStr(ScheduledDate+" "+ScheduledTime);
    }

    /**
     * Returns a persistence string for this object.
     **/
    public String getPersistenceString() {
        StringBuffer sbPersist = new StringBuffer();
        sbPersist.append(JobStopID);
        // A snapshot is written as ID|job|type|date|time|status|five pointers|manifest|jobstop,
        // thirteen fields that the 13-field branch of the constructor reads back intact.
        if (!bActiveJobStop) {
            sbPersist.append("|");
            sbPersist.append(JobID);
            sbPersist.append("|");
            sbPersist.append(StopType);
            sbPersist.append("|");
            sbPersist.append(ScheduledDate);
            sbPersist.append("|");
            sbPersist.append(ScheduledTime);
            sbPersist.append("|");
            sbPersist.append(JobStopStatus);
            sbPersist.append("|");
            sbPersist.append(Integer.toString(namePointer));
            sbPersist.append("|");
            sbPersist.append(Integer.toString(addressPointer));
            sbPersist.append("|");
            sbPersist.append(Integer.toString(cityPointer));
            sbPersist.append("|");
            sbPersist.append(Integer.toString(zipPointer));
            sbPersist.append("|");
            sbPersist.append(Integer.toString(dispatchZonePointer));
            sbPersist.append("|");
            sbPersist.append(ManifestSequence);
            sbPersist.append("|");
            sbPersist.append(JobStopSequence);
        }
        return sbPersist.toString();
    }

    /**
     * Print contents for debug output.
     **/
    public void debugPrint() {
        System.out.print("JobStopInfo(): JobStopID=" + JobStopID);
        // Pointers are only resolved for a snapshot, because an active stop keeps its details in
        // the vJobStops item.
        if (bActiveJobStop) {
            System.out.println(" (in vJobStops)");
        }
        else {
            System.out.println(" JobID=" + JobID + " StopType=" + StopType + " ScheduledDate=" + ScheduledDate + " ScheduledTime=" + ScheduledTime
                    + " JobStopStatus=" + JobStopStatus + " namePointer=" + namePointer + " addressPointer=" + addressPointer + " cityPointer=" + cityPointer
                    + " zipPointer=" + zipPointer + " dispatchZonePointer=" + dispatchZonePointer
                    + " ManifestSequence=" + ManifestSequence + " JobStopSequence=" + JobStopSequence);
            Dictionary dict = Dictionary.getInstance();
            System.out.println("    name="+dict.get(Dictionary.NAME, namePointer)+" address="+dict.get(Dictionary.ADDRESS, addressPointer)+" city="+dict.get(Dictionary.CITY, cityPointer)
                    +" zip="+dict.get(Dictionary.ZIP, zipPointer)+" dispatchZone="+dict.get(Dictionary.DISPATCH_ZONE, dispatchZonePointer));
        }
    }
}
