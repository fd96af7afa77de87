/*
 * Holds the full record of a job stop, parsed from a '|' separated string of at least 31 fields
 * with later fields optional in fixed groups. It writes the fields back in the same order, so
 * getPersistenceString output can be parsed again. Pieces nest inside one field as '!' separated
 * PieceItems. Constructing an item registers its ';' separated pending transfer IDs in
 * appData.hPendingTransfers, and removeTransferID and hasTransferID then edit and search that
 * list. compareTo orders items by numeric ManifestSequence, and isLate measures LateAfter minutes
 * from the scheduled date and time.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;
import java.util.Vector;

public class JobStopItem extends JobStopInfo implements Comparable, IPersistable {
    public static long totalBytes = 0;
    public static int totalInstances = 0;

    public String Pieces;
    public String Weight;
    public String JobNumber;
    public String DriverPay1;

    public String See;
    public String Room;
    public String Note;
    public String Phone;

    public String OrderNumber;
    public String OrderAlias;
    public String Caller;
    public String CallerPhone;
    public String AmountCharged;
    public String OrderNotes;

    public int servicePointer;
    public String Auth;
    public String Description;

    public String PodRequired;
    public String CustomerShipToCode;
    public String CustomerName;
    public String DriverNotes = "";
    public Vector vPieces;
    public String SendStatus = "";
    public String PodName = "";
    public String PodDateTime = "";
    public String ArriveDateTime = "";
    public String DepartDateTime = "";
    public String WaitTime = "";
    
    public String ArriveDateTimeSource = "";
    public String DepartDateTimeSource = "";
    
    public String PodSign = "";
    public String LateAfter = "";
    public String EventType = "";
    public String EventNote = "";
    
    public String OrderPieces = "";
    public String OrderWeight = "";
    public String CodAmount = "";
    public String CodStatus = "";
    public String OriginalPieces = "";
    public String OriginalWeight = "";
    /**
     * Integer.MIN_VALUE is kept when field 51 is absent, blank or non-numeric. It round-trips
     * because getPersistenceString writes it as -2147483648, which parses back to the same value.
     */
    public int customerParamSetID = Integer.MIN_VALUE;
    // Transfer ID field is a ';' delimited list of pending transfer IDs belonging to this JobStop
    public String transferIDs = "";

    public int vStopIndex;      // index of the stop this JobStopItem belongs to, used to iterate over JobStopItems for a stop
    public int recordID = -1;
    
    public JobStopItem(ApplicationData appData, String sInfo) {
        this(appData, EcUtil.sSplit(sInfo,"|"));
    }

    public JobStopItem(ApplicationData appData, String[] infoFields) {
        // The superclass constructor gets field 0 alone, which holds no '|' to split on, so it
        // sees only an ID; every field is then set again below, trimmed.
        super(infoFields[0]);
        // Indexes 0 to 30 are read unconditionally, so a string needs at least 31 fields. The
        // pointers sit at indexes 10 to 13 and 18, unlike the JobStopInfo snapshot layout.
        JobStopID = infoFields[0].trim();
        JobID = infoFields[1].trim();
        StopType = infoFields[2].trim();
        ScheduledDate = infoFields[3].trim();
        ScheduledTime = infoFields[4].trim();
        JobStopStatus = infoFields[5].trim();
        Pieces = infoFields[6].trim();
        Weight = infoFields[7].trim();
        JobNumber = infoFields[8].trim();
        DriverPay1 = infoFields[9].trim();
        namePointer = parsePointer("namePointer",infoFields[10].trim());
        addressPointer = parsePointer("addressPointer",infoFields[11].trim());
        cityPointer = parsePointer("cityPointer",infoFields[12].trim());
        zipPointer = parsePointer("zipPointer",infoFields[13].trim());
        See = infoFields[14].trim();
        Room = infoFields[15].trim();
        Note = infoFields[16].trim();
        Phone = infoFields[17].trim();
        dispatchZonePointer = parsePointer("dispatchZonePointer",infoFields[18].trim());
        OrderNumber = infoFields[19].trim();
        OrderAlias = infoFields[20].trim();
        Caller = infoFields[21].trim();
        CallerPhone = infoFields[22].trim();
        AmountCharged = infoFields[23].trim();
        OrderNotes = infoFields[24].trim();
        servicePointer = parsePointer("servicePointer",infoFields[25].trim());
        Auth = infoFields[26].trim();
        Description = infoFields[27].trim();
        PodRequired = infoFields[28].trim();

        CustomerShipToCode = infoFields[29].trim();
        CustomerName = infoFields[30].trim();
        // The starting counts are copied here and are not written by getPersistenceString, so
        // after a reload they equal whatever Pieces and Weight held when the item was saved.
        OriginalPieces = Pieces;
        OriginalWeight = Weight;

        // vPieces is created before any piece is parsed and is never left null, so
        // getPersistenceString can loop over it without a check.
        vPieces = new Vector();

        // '!' delimited pieces are handled as PieceItems
        if (infoFields.length > 31 && infoFields[31].length() > 0) {
            String[] pieces = EcUtil.sSplit(infoFields[31],"!");
            for (int n = 0; n < pieces.length; n++) {
                // getPersistenceString ends every piece with '!', as in 'a!b!', so empty entries
                // are skipped here rather than turned into PieceItems.
                if (pieces[n].length() > 0) {
                    PieceItem pieceItem = new PieceItem(appData, pieces[n]);
                    vPieces.addElement(pieceItem);
                }
            }
        }

        // Later fields come in groups guarded by length checks, so a shorter string loads with the
        // remaining fields at their initial values. Fields 32 to 38 are read only when all seven
        // are present, that is at least 39 fields, while PodSign at 39 needs 40.
        if (infoFields.length > 38) {
            SendStatus = infoFields[32].trim();
            PodName = infoFields[33].trim();
            PodDateTime = infoFields[34].trim();
            ArriveDateTime = infoFields[35].trim();
            WaitTime = infoFields[36].trim();
            DepartDateTime = infoFields[37].trim();
            ArriveDateTimeSource = infoFields[38].trim();
            if (infoFields.length > 39)
                PodSign = infoFields[39].trim();
        }

        if (infoFields.length > 40) {
            DriverNotes = infoFields[40].trim();
        }

        if (infoFields.length > 41) {
            ManifestSequence = infoFields[41].trim();
        }

        if (infoFields.length > 42) {
            JobStopSequence = infoFields[42].trim();
        }

        if (infoFields.length > 45) {
            LateAfter = infoFields[43].trim();
            EventType = infoFields[44].trim();
            EventNote = infoFields[45].trim();
        }

        if (infoFields.length > 46) {
            DepartDateTimeSource = infoFields[46].trim();
        }

        if (infoFields.length > 48) {
            OrderPieces = infoFields[47].trim();
            OrderWeight = infoFields[48].trim();
        }

        if (infoFields.length > 50) {
            CodAmount = infoFields[49].trim();
            CodStatus = infoFields[50].trim();
        }

        // A blank field 51 is treated as absent instead of being parsed, so it keeps the default
        // without logging an error.
        if (infoFields.length > 51 && infoFields[51].trim().length() > 0) {
            try {
                customerParamSetID = Integer.parseInt(infoFields[51].trim());
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                System.err.println("JobStopItem(): Invalid customerParamSetID specified: "+infoFields[51]);
                customerParamSetID = Integer.MIN_VALUE;
            }
        }

        if (infoFields.length > 52) {
            transferIDs = infoFields[52].trim();
        }
        // Registering as the last step means every constructed item, including one restored from a
        // saved string, adds its pending transfers to the shared table.
        registerTransferIDs(appData);
    }

    public void registerTransferIDs(ApplicationData appData) {
        // Each ID is stored as both key and value, so a duplicate ID, in this item or another,
        // just overwrites the same entry.
        if (!EcUtil.isNullEmpty(transferIDs)) {
            String[] transferIDsDelimited = EcUtil.sSplit(transferIDs, ";");
            for (int n = 0; n < transferIDsDelimited.length; n++) {
                appData.hPendingTransfers.put(transferIDsDelimited[n], transferIDsDelimited[n]);
            }
        }
    }

    public void addTransferID(ApplicationData appData, long transferID) {
    }

    public void removeTransferID(String transferID) {
        // Remove transferID from the ';' delimited transferIDs, preserving the ordering of the remainder.
        if (transferIDs.length() > 0) {
            String[] transferIDsDelimited = EcUtil.sSplit(transferIDs, ";");
            String strNew = "";
            // For transferIDs '12;34;56' and transferID '34' this rebuilds '12;56'; every matching
            // entry is dropped, not only the first.
            for (int n = 0; n < transferIDsDelimited.length; n++) {
                if (!transferIDsDelimited[n].equals(transferID)) {
                    if (strNew.length() > 0) strNew += ";";
                    strNew += transferIDsDelimited[n];
                }
            }

            // If transferID didn't exist to begin with, the following assignment leads to no change.
            transferIDs = strNew;
        }

        // Once no pending transfers remain, a SendStatus of T falls back to the empty string.
        if (transferIDs.length() == 0 && SendStatus.equals("T"))
            SendStatus = "";
    }

    public boolean hasTransferID(long transferID) {
        boolean bRetVal = false;
        if (transferIDs.length() > 0) {
            // The match is on strings, so transferID 34 matches '34' but not '034'.
            String strTransferID = Long.toString(transferID);
            String[] transferIDsDelimited = EcUtil.sSplit(transferIDs, ";");
            for (int n = 0; n < transferIDsDelimited.length; n++) {
                if (transferIDsDelimited[n].equals(strTransferID)) {
                    bRetVal = true;
                    break;
                }
            }
        }

        return bRetVal;
    }

    /**
     * Always true, whatever the superclass constructor set, so JobInfo.getJobStop treats any item
     * as one to look up in vJobStops.
     */
    public boolean isActiveJobStop() {
        return true;
    }

    public String getService() {
        // The service name is resolved from servicePointer through the Dictionary singleton on
        // each call, not stored as text.
        return Dictionary.getInstance().get(Dictionary.SERVICE, servicePointer);
    }

    public int compareTo(Object o) {
        // Takes a JobStopItem object and compares its ManifestSequence member to that of
        // this object if we call it an ascending sort. Return -1, 0, or 1, similar to strcmp().
        int nRetVal = -1;
        // A null argument also fails the instanceof test, so it throws IllegalArgumentException.
        if (!(o instanceof JobStopItem))
            throw new IllegalArgumentException("Parameter is not an instance of JobStopItem");
        try {
            // Comparing parsed ints rather than strings puts '9' before '10'.
            int thisSequence = Integer.parseInt(ManifestSequence);
            int otherSequence = Integer.parseInt(((JobStopItem)o).ManifestSequence);

            if (thisSequence < otherSequence)
                nRetVal = -1;
            else if (thisSequence == otherSequence)
                nRetVal = 0;
            else
                nRetVal = 1;
        }
        catch (NumberFormatException e) {
            System.out.println("JobStopItem.compare(): NumberFormatException: this.ManifestSequence='"+ManifestSequence+"', obj.ManifestSequence='"+((JobStopItem)o).ManifestSequence+"'");
            // A sequence that is not a number counts as 0, so that both ways give the same order
            int thisSequence = EcUtil.intValue(ManifestSequence), otherSequence = EcUtil.intValue(((JobStopItem)o).ManifestSequence);
            nRetVal = (thisSequence < otherSequence) ? -1 : ((thisSequence == otherSequence) ? 0 : 1);
        }

        return nRetVal;
    }

    /**
     * Returns true if the current date+time is after ScheduledDate+Time + LateAfter minutes.
     **/
    public boolean isLate(Date dtNow) {
        boolean bRetVal = false;
        // An empty or blank LateAfter means the stop is never late.
        if (LateAfter.trim().length() > 0) {
            // A null value for dtNow means to use the current time.
            Date dtScheduled = EcUtil.parseDateTimeStr(ScheduledDate + " " + ScheduledTime);
            // If the scheduled date and time can't be parsed, the result stays false.
            if (dtScheduled != null) {
                try {
                    long nLateAfterMinutes = Long.parseLong(LateAfter);
                    // Minutes become milliseconds: LateAfter '15' adds 15*60*1000 = 900000 ms to
                    // the scheduled time, and the stop is late only strictly after that instant.
                    long dtLate = dtScheduled.getTime() + (nLateAfterMinutes * 60L * 1000L);
                    if (dtNow == null)
                        dtNow = new Date();
                    if (dtNow.getTime() > dtLate)
                        bRetVal = true;
                }
                catch (NumberFormatException e) {
                    // A non-numeric LateAfter is logged and the stop counts as not late.
                    System.err.println("LateAfter is non-numeric");
                    e.printStackTrace();
                }
            }
        }

        return bRetVal;
    }

    public boolean isLate() {
        // Passing the current time gives the same result as isLate(null).
        return isLate(new Date());
    }

    /**
     * Returns a persistence string for this object.
     **/
    public String getPersistenceString() {
        // Fields are written in the order the constructor reads them, each followed by '|', so the
        // string ends in '|' and field 51 onward lands at the indexes the constructor expects.
        StringBuffer sbPersist = new StringBuffer(512);
        sbPersist.append(JobStopID+"|");
        sbPersist.append(JobID+"|");
        sbPersist.append(StopType+"|");
        sbPersist.append(ScheduledDate+"|");
        sbPersist.append(ScheduledTime+"|");
        sbPersist.append(JobStopStatus+"|");
        sbPersist.append(Pieces+"|");
        sbPersist.append(Weight+"|");
        sbPersist.append(JobNumber+"|");
        sbPersist.append(DriverPay1+"|");
        sbPersist.append(Integer.toString(namePointer)+"|");
        sbPersist.append(Integer.toString(addressPointer)+"|");
        sbPersist.append(Integer.toString(cityPointer)+"|");
        sbPersist.append(Integer.toString(zipPointer)+"|");
        sbPersist.append(See+"|");
        sbPersist.append(Room+"|");
        sbPersist.append(Note+"|");
        sbPersist.append(Phone+"|");
        sbPersist.append(Integer.toString(dispatchZonePointer)+"|");
        sbPersist.append(OrderNumber+"|");
        sbPersist.append(OrderAlias+"|");
        sbPersist.append(Caller+"|");
        sbPersist.append(CallerPhone+"|");
        sbPersist.append(AmountCharged+"|");
        sbPersist.append(OrderNotes+"|");
        sbPersist.append(Integer.toString(servicePointer)+"|");
        sbPersist.append(Auth+"|");
        sbPersist.append(Description+"|");
        sbPersist.append(PodRequired+"|");

        sbPersist.append(CustomerShipToCode+"|");
        sbPersist.append(CustomerName+"|");
        // All pieces share field 31, each ended by '!', and that field's '|' is appended after the
        // loop, so an item with no pieces still writes an empty field 31.
        for (int n = 0; n < vPieces.size(); n++) {
            PieceItem p = (PieceItem) vPieces.elementAt(n);
            sbPersist.append(p.getPersistenceString()+"!");
        }
        sbPersist.append("|");
        sbPersist.append(SendStatus+"|");
        sbPersist.append(PodName+"|");
        sbPersist.append(PodDateTime+"|");
        sbPersist.append(ArriveDateTime+"|");
        sbPersist.append(WaitTime+"|");
        sbPersist.append(DepartDateTime+"|");
        sbPersist.append(ArriveDateTimeSource+"|");
        sbPersist.append(PodSign+"|");
        sbPersist.append(DriverNotes+"|");
        sbPersist.append(ManifestSequence+"|");
        sbPersist.append(JobStopSequence+"|");
        sbPersist.append(LateAfter+"|");
        sbPersist.append(EventType+"|");
        sbPersist.append(EventNote+"|");
        sbPersist.append(DepartDateTimeSource+"|");
        sbPersist.append(OrderPieces+"|");
        sbPersist.append(OrderWeight+"|");
        sbPersist.append(CodAmount+"|");
        sbPersist.append(CodStatus+"|");
        sbPersist.append(Integer.toString(customerParamSetID)+"|");
        sbPersist.append(transferIDs+"|");

        return sbPersist.toString();
    }

    /**
     * Print contents for debug output.
     **/
    public void debugPrint() {
        // Unlike JobStopInfo.debugPrint, this always prints the full record, since an item holds
        // every field itself.
        System.out.print("JobStopItem(): JobStopID=" + JobStopID);
        System.out.println(" JobID=" + JobID + " StopType=" + StopType + " ScheduledDate=" + ScheduledDate + " ScheduledTime=" + ScheduledTime
                + " JobStopStatus=" + JobStopStatus + " namePointer=" + namePointer + " addressPointer=" + addressPointer + " cityPointer=" + cityPointer
                + " zipPointer=" + zipPointer + " dispatchZonePointer=" + dispatchZonePointer
                + " ManifestSequence=" + ManifestSequence + " JobStopSequence=" + JobStopSequence + " CustomerParamSet=" + Integer.toString(customerParamSetID)
                + " transferIDs=" + transferIDs);
        Dictionary dict = Dictionary.getInstance();
        System.out.println("    name="+dict.get(Dictionary.NAME, namePointer)+" address="+dict.get(Dictionary.ADDRESS, addressPointer)+" city="+dict.get(Dictionary.CITY, cityPointer)
                +" zip="+dict.get(Dictionary.ZIP, zipPointer)+" dispatchZone="+dict.get(Dictionary.DISPATCH_ZONE, dispatchZonePointer));
    }
}
