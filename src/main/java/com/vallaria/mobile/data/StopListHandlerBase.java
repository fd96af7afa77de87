/*
 * Turns stops and their job stops into list rows. A subclass's getStopList walks the stops, fills
 * an AggregateJobStopInfo with each stop's job stops and calls addStop. addStop asks getStopFields
 * for the row text and wraps it in an EcListItem with the stop index and an on-demand flag. An
 * on-demand job gets an 8-field row, but only when the aggregate's job stop ID equals the job's
 * last job stop ID. Other stops are laid out by the StopView parameter, values 0 to 4.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;

import java.util.Vector;

public abstract class StopListHandlerBase extends DataHandler {

	public StopListHandlerBase(IApplication application) {
		super(application);
	}

	//=======================================================================================
	/** Return the stop list; spaced selects separators between the row fields. */
	public abstract Vector getStopList(boolean spaced);

	/**
	 * Same as the five-argument form, with the row left unchecked.
	 */
	protected EcListItem addStop(Vector vStops, int stopIdx, AggregateJobStopInfo jsInfo, boolean spaced) {
		return addStop(vStops, stopIdx, jsInfo, spaced, false);
	}

	protected EcListItem addStop(Vector vStopList, int stopIdx, AggregateJobStopInfo jsInfo, boolean spaced, boolean bChecked) {
		EcListItem listItem = null;
		String[] fields = null;

		// fields stays null for an on-demand stop whose aggregate is not the job's last job stop;
		// then no row is added and null is returned, so callers must allow for null.
		JobInfo odJob = appData.getOnDemandJob(stopIdx);
		if (odJob != null) {
			JobStopInfo lastJobStop = odJob.getLastJobStop(appData);
			if (lastJobStop.JobStopID.equals(jsInfo.jobStopID))
				fields = getStopFields(stopIdx, jsInfo, spaced);
		} else {
			fields = getStopFields(stopIdx, jsInfo, spaced);
		}
		
		if (fields != null) {
			// The flag comes from the stop index passed in, which the caller may have switched to
			// an on-demand job's pickup stop.
			Boolean bOnDemand = new Boolean (odJob != null);
			listItem = new EcListItem(fields, stopIdx, bOnDemand);
			listItem.bChecked = bChecked;
			vStopList.addElement(listItem);
		}

		return listItem;
	}

	protected String[] getStopFields(int stopIdx, AggregateJobStopInfo jsInfo, boolean spaced) {
		String[] listRowFields = null;

		// With spaced false every separator is empty and fields run together. With spaced true,
		// separator is a space, separator2 is a comma and space, and separator3 is the same except
		// on Android, where it is empty.
		String separator = (spaced) ? " " : "";
		String separator2 = (spaced) ? ", " : "";
		String separator3 = separator2;
		if (spaced) {
			switch (app.getPlatform()) {
			case IApplication.ANDROID:
				separator3 = "";
				break;
			}
		}
		
		// Status used by formats 1 and 3: type plus aggregate status, with the count added when
		// several job stops share the stop, e.g. type B, status * and 3 job stops give B*(3).
		String jobStopStatus = jsInfo.stopType + jsInfo.getJobStopStatus();
		if (jsInfo.numJobStops > 1)
			jobStopStatus += "(" + jsInfo.numJobStops + ")";
		
		JobInfo odJob = appData.getOnDemandJob(stopIdx);
		if (odJob != null) {
			
			// Compose the on-demand row
			JobStopInfo firstJobStop = odJob.getFirstJobStop(appData);
			JobStopInfo lastJobStop = odJob.getLastJobStop(appData);
			
			// Only the last job stop of the on-demand job gets a row
			if (lastJobStop.JobStopID.equals(jsInfo.jobStopID)) {
				listRowFields = new String[8];
				listRowFields[0] = odJob.JobNumber + separator;
				listRowFields[1] = appData.getOnDemandJobStatus(stopIdx) + separator;
				listRowFields[2] = firstJobStop.ScheduledTime + separator;
				listRowFields[3] = lastJobStop.ScheduledTime + separator;
				listRowFields[4] = firstJobStop.getAddress() + separator2;
				listRowFields[5] = firstJobStop.getDispatchZone() + separator;
				listRowFields[6] = lastJobStop.getAddress() + separator2;
				listRowFields[7] = lastJobStop.getDispatchZone();
				
				// On MIDP, labels and line breaks split the row into three lines: job, status and
				// times; pickup address and zone; delivery address and zone.
				switch (app.getPlatform()) {
				case IApplication.MIDP:
					listRowFields[2] = "RD: " + listRowFields[2];
					listRowFields[3] = "DUE: " + listRowFields[3] + "\n";
					listRowFields[4] = "PU: " + listRowFields[4] + ",";
					listRowFields[5] = listRowFields[5] + "\n";
					listRowFields[6] = "DL: " + listRowFields[6] + ",";
					break;
				}
			}
		} else {
			
			String scheduledTime;
			String scheduledDate;

				// stopIdx must index a StopItem in vStops, or the cast or lookup throws.
				StopItem addr = (StopItem)appData.vStops.elementAt(stopIdx);
				
				scheduledTime = addr.ScheduledTime;
				scheduledDate = addr.ScheduledDate;

				// If at this point we know jsInfo represents only one jobstop, then using the jsInfo values for
				// time and date will be easiest.
				if (jsInfo.numJobStops == 1) {
					scheduledTime = jsInfo.scheduledTime;
					scheduledDate = jsInfo.scheduledDate;
				}

			String zip = addr.getZip();
			// stop list format
			int stopFormat = ParameterSet.getInt(ParameterSet.StopView);
			switch (stopFormat) {
			// Type and status, MM/DD date, time, address, room, zone, then the job number for one
			// job stop, a job count for several, or empty for none.
			case 0:
				listRowFields = new String[7];
				listRowFields[0] = jsInfo.stopType + jsInfo.getJobStopStatus() + separator;
				listRowFields[1] = EcUtil.MMDD(scheduledDate) + separator;
				listRowFields[2] = scheduledTime + separator;
				listRowFields[3] = addr.getAddress() + separator2;
				// Room must not be null here, since its length is read; an empty room adds no
				// separator.
				listRowFields[4] = addr.Room + ((addr.Room.length() > 0)? separator2 : "");
				listRowFields[5] = addr.getDispatchZone() + separator;			
				listRowFields[6] = "";
				if (jsInfo.numJobStops > 1)
					listRowFields[6] = "[" + String.valueOf(jsInfo.numJobStops) + " jobs]";
				else if (jsInfo.numJobStops == 1)
					listRowFields[6] = "(" + jsInfo.jobNumber + ")";
				break;
	
			// Status with count, time, room, address with zip when present, then the date.
			case 1:
				listRowFields = new String[5];
				listRowFields[0] = jobStopStatus + separator;
				listRowFields[1] = scheduledTime + separator3;
				listRowFields[2] = addr.Room + ((addr.Room.length() > 0)? separator2 : "");
				listRowFields[3] = addr.getAddress() + ((zip.length() > 0)?(", " + zip):"") + separator2;
				listRowFields[4] = EcUtil.MMDD(scheduledDate);
				break;

			// Order number for one job stop or a job count for several, then type and status,
			// time, room, address with zip and date.
			case 2:
				listRowFields = new String[6];
				listRowFields[0] = "";
				if (jsInfo.numJobStops > 1)
					listRowFields[0] = "[" + String.valueOf(jsInfo.numJobStops) + " jobs]";
				else if (jsInfo.numJobStops == 1)
					listRowFields[0] = jsInfo.orderNumber;
				listRowFields[0] = listRowFields[0] + separator;

				listRowFields[1] = jsInfo.stopType + jsInfo.getJobStopStatus() + separator;
				listRowFields[2] = scheduledTime + separator3;
				listRowFields[3] = addr.Room + ((addr.Room.length() > 0)? separator2 : "");
				listRowFields[4] = addr.getAddress() + ((zip.length() > 0)?(", " + zip):"") + separator2;
				listRowFields[5] = EcUtil.MMDD(scheduledDate);
				break;
				
			// Status with count, date, time, customer name, room, then address with zip.
			case 3:
				listRowFields = new String[6];
				listRowFields[0] = jobStopStatus + separator;
				listRowFields[1] = EcUtil.MMDD(scheduledDate) + separator;
				listRowFields[2] = scheduledTime + separator3;
				listRowFields[3] = addr.getName() + separator2;
				listRowFields[4] = addr.Room + ((addr.Room.length() > 0)? separator2 : "");
				listRowFields[5] = addr.getAddress() + ((zip.length() > 0)?(", " + zip):"");
				break;

			// Like format 2, but with date, service and name in place of room; service reads
			// [Multiple] when the job stops differ.
			case 4:
				listRowFields = new String[7];
				listRowFields[0] = "";
				if (jsInfo.numJobStops > 1)
					listRowFields[0] = "[" + String.valueOf(jsInfo.numJobStops) + " jobs]";
				else if (jsInfo.numJobStops == 1)
					listRowFields[0] = jsInfo.orderNumber;
				listRowFields[0] = listRowFields[0] + separator;

				listRowFields[1] = jsInfo.stopType + jsInfo.getJobStopStatus() + separator;
				listRowFields[2] = EcUtil.MMDD(scheduledDate) + separator;
				listRowFields[3] = scheduledTime + separator;
				listRowFields[4] = jsInfo.service + separator;
				listRowFields[5] = addr.getName() + separator2;
				listRowFields[6] = addr.getAddress() + ((zip.length() > 0)?(", " + zip):"");
				break;

			}
		}

		return listRowFields;
	}

	/**
	 * Sums up the job stops of one stop. clear() must run between stops, because add accumulates
	 * the count, done flag, type and service. The single-value fields keep whichever job stop was
	 * added last.
	 */
	protected class AggregateJobStopInfo {
		protected int numJobStops = 0;
		protected boolean bAllDone = true;
		protected String stopType = "";
		protected String jobNumber = "";
		protected String orderNumber = "";
		protected String jobStopID = "";
		private String jobStopStatus = "";
		protected String service = "";
		protected String scheduledTime = "";
		protected String scheduledDate = "";

		protected void clear()
		{
			numJobStops = 0;
			bAllDone = true;
			stopType = "";
			jobNumber = "";
			orderNumber = "";
			jobStopID = "";
			jobStopStatus = "";
			service = "";
			scheduledTime = "";
			scheduledDate = "";
		}

		protected String getJobStopStatus() {
			String r = jobStopStatus;
			// C wins when every job stop is done. Otherwise several job stops give *, and one
			// gives its own status. After clear with nothing added, the result is C, since
			// bAllDone starts true.
			if (bAllDone) {
				r = "C";
			} else if (numJobStops > 1) {
				r = "*";
			}
			return r;
		}
		
		protected void add(JobStopItem jobStop) {

			numJobStops ++ ;
			// These overwrite on each add, which is why getStopFields uses the time and date only
			// when numJobStops is 1.
			jobStopID = jobStop.JobStopID;
			jobNumber = jobStop.JobNumber;
			orderNumber = jobStop.OrderNumber; // use the last one added
			jobStopStatus = jobStop.JobStopStatus;
			scheduledTime = jobStop.ScheduledTime;
			scheduledDate = jobStop.ScheduledDate;

			if (!jobStop.JobStopStatus.equals("C"))
				bAllDone = false;
			// The first add sets the type; a differing type gives B, and B then stays, since later
			// P or D differs from it, e.g. P, D, P gives B.
			if (!stopType.equals("") && !stopType.equals(jobStop.StopType))
				stopType = "B"; // means both
			else
				stopType = jobStop.StopType;

			// The first service is kept; one that differs gives [Multiple], e.g. X, X, Y gives
			// [Multiple].
			if (this.service.length() == 0)
				this.service = jobStop.getService();
			else if (!this.service.equals(jobStop.getService()))
				this.service = "[Multiple]";
		}
	}
	
	
}
