/*
 * Holds one stop: an address, set through the parent's pointers, plus room, See, ship-to code and
 * schedule. Arrive and depart fields start empty. The stop type merges the types of the job stops
 * added to the stop.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;

import java.util.Date;

public class StopItem extends Address {

    // job stop fields
    public String Room;
    public String See;

    // Job fields that apply to the stop
    public String CustomerShipToCode;
    public String ScheduledDate;
    public String ScheduledTime;
    public String StopType = ""; // B,P, or D

    public String ArriveDateTime;
    public String ArriveDateTimeSource;

    public String DepartDateTime;
    public String DepartDateTimeSource;

    public int paramSetID = Integer.MIN_VALUE;

	public int numJobStops;


    public StopItem(int namePointer, int addressPointer, int cityPointer,
                    int zipPointer, String room, String see,
                    int dispatchZonePointer, String shipToCode, String scheduledDate,
                    String scheduledTime, String stopType) {

		super(namePointer, addressPointer, cityPointer, zipPointer, dispatchZonePointer);

        Room = room;
        See = see;

        CustomerShipToCode = shipToCode;
        ScheduledDate = scheduledDate;
        ScheduledTime = scheduledTime;

        StopType = stopType;

        ArriveDateTime = "";
        ArriveDateTimeSource = "";
        DepartDateTime = "";
        DepartDateTimeSource = "";
    }

    public Date getScheduledDateTime() {
        // Date and time are joined with one space into a single string for the parser.
        return EcUtil.parseDateTimeStr(ScheduledDate + " " + ScheduledTime);
    }

    public void addStopType(String stopType) {

        // An empty type takes the new one; later a B argument wins, P with D or D with P becomes
        // B, and a repeat leaves it as it is, e.g. P then D gives B and P then P stays P. A null
        // StopType from the constructor makes length() throw here.
        if (StopType.length() == 0)
            StopType = stopType;
        else {
            if (stopType.equals("B")) {
                StopType = "B";
            } else if (StopType.equals("P") && stopType.equals("D")) {
                StopType = "B";
            } else if (StopType.equals("D") && stopType.equals("P")) {
                StopType = "B";
            }
        }
    }

}
