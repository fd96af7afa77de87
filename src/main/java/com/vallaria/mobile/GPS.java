package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;

import java.util.Date;

/**
 * Subclasses implement start and stop and fill the public fix fields that saveMapData serialises.
 */
public abstract class GPS {

	public static final int

		STATUS_STOPPED         = 0,
		STATUS_RUNNING         = 1,
		STATUS_PAUSED          = 2;

	protected IApplication app;
	protected ApplicationData appData;
	protected boolean bDebug = false;
	protected int      status = STATUS_STOPPED;

	public String  LatitudeDegMinSec = "";
	public String  LongitudeDegMinSec = "";
	public String  LatitudeDegrees = "";
	public String  LongitudeDegrees = "";
	public double  Latitude = 0.0;
	public double  Longitude = 0.0;
	public float   Altitude = (float) 0.0;
	public float   Speed = (float) 0.0;
	public float   TravelDirection = (float) 0.0;
	public String  StatusCode = "";
	public int     ConnectionStatus;
	public String  ConnectionStatusString = "";
	public int     ResponseCode;
	public String  ResponseCodeString = "";
	public int     NumberOfSatsUsed = 0;
	public int     ServingCellLatitude = 0;
	public int     ServingCellLongitude = 0;
	public String  ServingCellLatitudeDegMinSec = "";
	public String  ServingCellLongitudeDegMinSec = "";
	public String  ServingCellLatitudeDegrees = "";
	public String  ServingCellLongitudeDegrees = "";
	public long    TimeStamp = 0;
	public String  TimeStampString = "";
	public boolean AssistanceUsed = false;
	public float   LatLonAccuracy = (float) 0.0;

	public String  DebugInfo = "";

	protected int  ConnectionCount = 0;

	/*****************************
	 * Constructor
	 ******************************/
	public GPS(IApplication app) {
		this.app     = app;
		this.appData = app.getData();
		// UseGPS value 2 turns debug mode on.
		if (ParameterSet.getInt(ParameterSet.UseGPS) == 2)
			bDebug = true;
	}

	/*****************************
	 * Start the GPS
	 ******************************/
	public abstract boolean start();

	/*****************************
	 * Stop the GPS
	 ******************************/
	public abstract void stop();

	/****************************************************
	 * Returns the latitude value as a double expressed
	 * as decimal degrees.
	 *****************************************************/
	public double getLatitude() {
		return Latitude;
	}

	/****************************************************
	 * Returns the longitude value as a double expressed
	 * as decimal degrees.
	 *****************************************************/
	public double getLongitude() {
		return Longitude;
	}

	/****************************************************
	 * Resets the GPS output fields without resetting
	 * the connection status fields.
	 *****************************************************/
	protected void setDefaultValues() {
		// leave the connection status string, this is useful
		// for keeping track even when no gps is found at all...

		ResponseCodeString = "";
		Latitude = 0.0;
		Longitude = 0.0;
		LatitudeDegMinSec = "";
		LongitudeDegMinSec = "";
		LatitudeDegrees = "";
		LongitudeDegrees = "";
		Altitude = 0;
		Speed = 0;
		TravelDirection = 0;
		NumberOfSatsUsed = 0;
		ServingCellLatitude = 0;
		ServingCellLongitude = 0;
		ServingCellLatitudeDegrees = "";
		ServingCellLongitudeDegrees = "";
		ServingCellLatitudeDegMinSec = "";
		ServingCellLongitudeDegMinSec = "";
		TimeStamp = 0;
		TimeStampString = "";
		AssistanceUsed = false;
		LatLonAccuracy = (float) 0.0;
	}

	/****************************************************
	 * Save GPS fixes as individual Strings from the GPS
	 * objects current internal field values.
	 * So, we can upload all vGPS fixes to the server
	 * in a single HTTP request.
	 *****************************************************/
	protected void saveMapData() {
		// Fixes are buffered only while a manifest is set.
		ApplicationData appData = app.getData();
		String mid = appData.ManifestID;
		if (mid.length() > 0) {
			// When 1000 fixes are already buffered, this call clears them all and does not store
			// the current fix; buffering resumes from empty on the next call.
			if (appData.vGPS.size() < 1000) {
				// after 1000 fixes, get rid of data

				int nLen = mid.length()
					+ LatitudeDegrees.length()         // lat
					+ LongitudeDegrees.length()        // lon
					+ TimeStampString.length()         // timestamp string
					+ Float.toString(Speed).length()   // speed
					+ Float.toString(TravelDirection).length() // travel direction
					+ DebugInfo.length()               // debug information
					+ ConnectionStatusString.length()  // connection response
					+ ResponseCodeString.length()      // response code
					+ 8;                               // delimiters

				// Capacity is the summed field lengths plus 8: seven "!" separators and the
				// optional ":". Layout:
				// mid!lat!lon!time!speed!direction!debug!connection[:response]. A Speed of 12.5f
				// prints as "12.5".
				StringBuffer sbGPSFix = new StringBuffer(nLen);

				sbGPSFix.append(mid);
				sbGPSFix.append("!");
				sbGPSFix.append(LatitudeDegrees);
				sbGPSFix.append("!");
				sbGPSFix.append(LongitudeDegrees);
				sbGPSFix.append("!");
				sbGPSFix.append(TimeStampString);
				sbGPSFix.append("!");
				sbGPSFix.append(Float.toString(Speed));
				sbGPSFix.append("!");
				sbGPSFix.append(Float.toString(TravelDirection));
				sbGPSFix.append("!");
				sbGPSFix.append(DebugInfo);
				sbGPSFix.append("!");
				sbGPSFix.append(ConnectionStatusString);
				// The ":response" suffix is added only when ResponseCodeString is not blank.
				if (ResponseCodeString.trim().length() > 0) {
					sbGPSFix.append(":");
					sbGPSFix.append(ResponseCodeString);
				}
				// vGPS is shared with sendMapData, so every access locks it.
				synchronized (appData.vGPS) {
					appData.vGPS.addElement(sbGPSFix.toString());
				}
			}
			else {
				synchronized (appData.vGPS) {
					appData.vGPS.removeAllElements();
				}
			}
		}
	}

	/****************************************************
	 * Sends historical GPS fix data as collected in vGPS
	 * back to the server for map updating.
	 *****************************************************/
	public void sendMapData() {
		// Throws IllegalStateException when UserGUID or ManifestID is unset. Otherwise it does
		// nothing unless GPSOK() holds.
		ApplicationData applicationData = appData;
		int nCount = 0;
		String mid = applicationData.ManifestID;
		String did = applicationData.UserGUID;
		if ((did == null) || (did.length() == 0))
			throw new IllegalStateException("UserGUID is not set");
		if ((mid == null) || (mid.length() == 0))
			throw new IllegalStateException("ManifestID is not set");
		if (applicationData.GPSOK()) {
			String strData = "";
			synchronized (applicationData.vGPS) {
				for (nCount = 0; nCount < applicationData.vGPS.size(); nCount++) {
					String s = (String) applicationData.vGPS.elementAt(nCount);
					if (s != null && s.trim().length() > 0) {
						// Each fix becomes "manifestmap|<fix>|", so fixes A and B give
						// "manifestmap|A|manifestmap|B|". Blank entries are skipped but still
						// counted in nCount.
						strData += "manifestmap|" + s + "|";
					}
				}
			}
			if (strData.length() > 0) {
				String url = "updatedata|" + did + "|" + strData;
				// Any exception from sending is swallowed and vGPS is left intact, so the fixes go
				// with the next call.
				try {
					System.out.println(new Date().toString() + ": " + "sendMapData(): ManifestID=" + mid
						+ ", numGPSFixes=" + nCount);
					if (app.getDevice().sendHttp(applicationData.URL, url).httpOK(true)) {
						// drop only the fixes sent; those saved meanwhile go with the next send
						synchronized (applicationData.vGPS) {
							// The lock was released during the HTTP call. The loop also stops
							// early if the vector shrank in the meantime.
							for (int i = 0; i < nCount && applicationData.vGPS.size() > 0; i++)
								applicationData.vGPS.removeElementAt(0);
						}
					}
				}
				catch (Exception e) {
				}
			}
		}
	}

}
