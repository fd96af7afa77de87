/*
 * Lists the stops that still have job stops awaiting a response, and then either acknowledges each
 * chosen stop or collects the IDs of its qualifying job stops. Both methods use the same test. A
 * job stop qualifies when its status is "N" or "Q". When the stop has an on-demand job, only that
 * job's last job stop is considered, and it qualifies when either the job's first or last job stop
 * has one of those statuses. acceptRejectAllJobs reads back the intData of the list items it is
 * given as stop indexes.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IAssociatedObjectList;

import java.util.Vector;

public class AcceptRejectJobsHandler extends StopListHandlerBase
{
	public AcceptRejectJobsHandler(IApplication app)
	{
		super(app);
	}

	/**
	 * Scans every job stop once for each stop, so the cost grows with stops times job stops. A
	 * stop is added once, carrying all its qualifying job stops.
	 */
	public Vector getStopList(boolean spaced)
	{
		Vector vStops = new Vector();
		boolean bIncludeStop = false;
		// One aggregate is reused for every stop. Clearing it at the start of each stop keeps job
		// stops from an earlier stop out of the next row.
		AggregateJobStopInfo aggregateJobStopInfo = new AggregateJobStopInfo();
		// For each stop
		for (int iStopIndex = 0; iStopIndex < appData.vStops.size(); iStopIndex++)
		{
			bIncludeStop = false;
			aggregateJobStopInfo.clear();
			// For each job stop
			for (int iJobStopIndex = 0; iJobStopIndex < appData.vJobStops.size(); iJobStopIndex++)
			{
				JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(iJobStopIndex);
				if (jobstop.vStopIndex == iStopIndex)
				{
					// The on-demand job depends only on the stop index, so the same job is found
					// for every job stop at this stop.
					JobInfo onDemandJob = appData.getOnDemandJob(iStopIndex);
					if (onDemandJob != null)
					{
						JobStopInfo lastJobStop = onDemandJob.getLastJobStop(appData);
						// Only the on-demand job's last job stop is added to the row; its other
						// job stops at this stop are ignored.
						if (lastJobStop.JobStopID.equals(jobstop.JobStopID))
						{
							JobStopInfo firstJobStop = onDemandJob.getFirstJobStop(appData);

							// If either end of the on-demand job is still "N" or "Q", the stop
							// stays listed.
							if (firstJobStop.JobStopStatus.equals("N") || firstJobStop.JobStopStatus.equals("Q")
									|| lastJobStop.JobStopStatus.equals("N") || lastJobStop.JobStopStatus.equals("Q"))
							{
								aggregateJobStopInfo.add(jobstop);
								bIncludeStop = true;
							}
						}
					}
					else
					{
						if (jobstop.JobStopStatus.equals("N") || jobstop.JobStopStatus.equals("Q"))
						{
							aggregateJobStopInfo.add(jobstop);
							bIncludeStop = true;
						}
					}
				}
			}
			if (bIncludeStop)
			{
				addStop(vStops,	iStopIndex, aggregateJobStopInfo, spaced);
			}
		}
		return vStops;
	}

	/**
	 * With acknowledge true, every chosen stop is acknowledged and "" is returned. Otherwise IDs
	 * are joined with "!": qualifying job stops "A1" and "B2" give "A1!B2". A null list gives "".
	 */
	public String acceptRejectAllJobs(IAssociatedObjectList stopList, boolean acknowledge)
	{
		String jobStopIDs = "";

		if (stopList != null)
		{
			ApplicationData appData = app.getData();
			for (int index = 0; index < stopList.size(); index++)
			{
				Object obj = stopList.getObject(index);
				if (obj instanceof EcListItem)
				{
					// Items that are not EcListItem are skipped.
					int iStopIndex = ((EcListItem)obj).intData; // Getting associated stop index
					if (acknowledge)
					{
						appData.ackStop(iStopIndex);
					}
					else
					{
						// Repeats the qualifying test from getStopList, so the returned IDs match
						// the job stops that were listed for the stop.
						for (int iJobStopIndex = 0; iJobStopIndex < appData.vJobStops.size(); iJobStopIndex++)
						{
							JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(iJobStopIndex);
							if (jobstop.vStopIndex == iStopIndex)
							{
								boolean bIncludeStop = false;
								JobInfo onDemandJob = appData.getOnDemandJob(iStopIndex);
								if (onDemandJob != null)
								{
									JobStopInfo lastJobStop = onDemandJob.getLastJobStop(appData);
									if (lastJobStop.JobStopID.equals(jobstop.JobStopID))
									{
										JobStopInfo firstJobStop = onDemandJob.getFirstJobStop(appData);
										if (firstJobStop.JobStopStatus.equals("N") || firstJobStop.JobStopStatus.equals("Q")
												|| lastJobStop.JobStopStatus.equals("N") || lastJobStop.JobStopStatus.equals("Q"))
										{
											bIncludeStop = true;
										}
									}
								}
								else
								{
									if (jobstop.JobStopStatus.equals("N") || jobstop.JobStopStatus.equals("Q"))
									{
										bIncludeStop = true;
									}
								}
								if (bIncludeStop)
								{
									// The "!" goes only between IDs, so the result never starts
									// with a separator.
									if (jobStopIDs.length() > 0)
									{
										jobStopIDs += "!";
									}
									jobStopIDs += jobstop.JobStopID;
								}
							}
						}
					}
				}
			}
		}
		return jobStopIDs;
	}
}
