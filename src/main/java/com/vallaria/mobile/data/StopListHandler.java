package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;

import java.util.Vector;

public class StopListHandler extends StopListHandlerBase {

	public StopListHandler(IApplication app) {
		super(app);
		
		appData.setSelectedStop(-1);
	}

	public String getTitle()
	{ return (appData.DriverCode + " " + appData.ManifestID + "(" + String.valueOf(appData.vJobStops.size()) +")"); }

	//=======================================================================================
	/** Return the stop list, one row per stop, aggregating the job stops that belong to each stop.
	 * An on-demand job is listed only once, at the stop of its last job stop; the row then points
	 * to the pickup stop while the pickup is not yet completed.
	 */
	public Vector getStopList(boolean spaced) {

		appData.setSelectedStop(-1);
		appData.vJobStopsToSetCompleted.removeAllElements();

		Vector stops = new Vector();
		AggregateJobStopInfo jsInfo = new AggregateJobStopInfo();

		int iStop = 0;
		while (iStop < appData.vStops.size()) {
			int stopIdx = iStop;

			jsInfo.clear();

			// build a report for all the jobstops under this stop
			for (int iJobStop = 0; iJobStop < appData.vJobStops.size(); iJobStop++) {
				JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(iJobStop);
				if (jobStop.vStopIndex == stopIdx) {
					jsInfo.add(jobStop);
				}
			}

			JobInfo odJob = appData.getOnDemandJob(stopIdx);
			if (odJob != null) {
				JobStopInfo firstJobStop = odJob.getFirstJobStop(appData);
				JobStopInfo lastJobStop = odJob.getLastJobStop(appData);

				if (lastJobStop.JobStopID.equals(jsInfo.jobStopID)) {
					if (firstJobStop instanceof JobStopItem && !firstJobStop.JobStopStatus.equals("C")) {
						stopIdx = ((JobStopItem)firstJobStop).vStopIndex;
						System.out.println("Selecting PU jobstop for on-demand job " + odJob.JobNumber);
					} else {
						System.out.println("Selecting DL jobstop for on-demand job " + odJob.JobNumber);
					}
					addStop(stops, stopIdx, jsInfo, spaced);
				}
			} else {
				addStop(stops, stopIdx, jsInfo, spaced);
			}
			iStop++;
		}
		
		return stops;
	}

}
