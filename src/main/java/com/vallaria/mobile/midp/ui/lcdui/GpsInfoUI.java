/*
 * Builds a read-only status form listing the current GPS fix, serving-cell position and GPS debug
 * counters, plus one update-interval setting. createUI attaches the Back command once, showUI
 * clears and refills the form with values read at that moment, and commandAction sends Back to the
 * menu state.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPS;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class GpsInfoUI extends FormState
{
	/**
	 * commandAction matches this instance by reference, so the same object must be both added and
	 * compared.
	 */
	private Command             cmdBack = new Command("Back",  Command.BACK, 1);

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createUI()
	{
		addCommand(cmdBack);
		// This form receives its own command events through commandAction.
		setCommandListener(this);
	}

	// ********************************************************************************
	// * FUNCTION:       showUI(boolean bShow)
	// * DESCRIPTION:    show the UI elements.
	// * ARGUMENTS:      bShow - true = show; false = hide
	// * RETURN:         none
	// ********************************************************************************
	protected void showUI(boolean bShow)
	{
		// Clearing first means hiding leaves the form empty and each show starts fresh instead of
		// appending a second copy of every line.
		this.deleteAll();
		if (bShow)
		{
			this.setTitle("GPS Status");
			GPS gps = (GPS) this.app.getData().gps;
			// With no GPS object the form shows a single notice line and reads none of the fields
			// below.
			if (gps == null)
			{
				this.append("GPS Data Not Available");
			}
			else
			{
				// The counters and debug text come from the shared application data, while the
				// position fields come from the GPS object.
				ApplicationData data = this.app.getData();
				this.append("DebugTime="+ EcUtil.DebugTime() +"\n");
				this.append("MobileJavaGPSUpdateInterval="+ ParameterSet.getInt(ParameterSet.GPSUpdateInterval) +"\n");
				this.append("GPSCount="+ data.GPSCount +"\n");
				this.append("GPSDebug="+ data.GPSDebug +"\n");
				this.append("ConnStatus="+ gps.ConnectionStatus +"\n");
				this.append("ConnStatus="+ gps.ConnectionStatusString +"\n");
				this.append("RespStatus="+ gps.ResponseCode +"\n");
				this.append("RespStatus="+ gps.ResponseCodeString +"\n");
				this.append("Lat#="+ gps.LatitudeDegMinSec +"\n");
				this.append("Lon#="+ gps.LongitudeDegMinSec +"\n");
				this.append("Lat@="+ gps.LatitudeDegrees +"\n");
				this.append("Lon@="+ gps.LongitudeDegrees +"\n");
				this.append("Lat%="+ gps.Latitude +"\n");
				this.append("Lon%="+ gps.Longitude +"\n");
				this.append("Alt="+ gps.Altitude +"\n");
				this.append("Spd="+ gps.Speed +"\n");
				this.append("Trv="+ gps.TravelDirection +"\n");
				this.append("Sat="+ gps.NumberOfSatsUsed +"\n");
				this.append("CellLat#="+ gps.ServingCellLatitudeDegMinSec +"\n");
				this.append("CellLon#="+ gps.ServingCellLongitudeDegMinSec +"\n");
				this.append("CellLat@="+ gps.ServingCellLatitudeDegrees +"\n");
				this.append("CellLon@="+ gps.ServingCellLongitudeDegrees +"\n");
				this.append("CellLat%="+ gps.ServingCellLatitude +"\n");
				this.append("CellLon%="+ gps.ServingCellLongitude +"\n");
				this.append("Time="+ gps.TimeStamp +"\n");
				this.append("TimeGMT="+ gps.TimeStampString +"\n");
				this.append("Assist="+ gps.AssistanceUsed +"\n");
				this.append("Accuracy="+ gps.LatLonAccuracy +"\n");
				this.append("GPSDebugPrev="+ data.GPSDebugPrev +"\n");
			}
		}

		// The base class runs only after the form has been filled.
		super.showUI(bShow);
	}

	// ********************************************************************************
	// * FUNCTION:       commandAction(Command c, Displayable d)
	// * DESCRIPTION:    respond to LCDUI events.
	// * ARGUMENTS:      c - the command received
	// *                 d - source of the event
	// * RETURN:         none
	// ********************************************************************************
	public void commandAction(Command c, Displayable disp)
	{
		// Other commands are ignored.
		if (c == cmdBack)
		{
			this.app.transitionState(StateMachine.MENU_STATE);
		}
	}
}
