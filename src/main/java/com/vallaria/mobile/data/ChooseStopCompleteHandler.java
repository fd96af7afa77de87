/*
 * Lists each job stop at the selected stop as its own row, so the user can choose which ones to
 * complete. The Enter and Back keys are then routed by parameters. Each row is flagged by whether
 * its job stop counts as at the first sequence of its job. Enter with nothing selected shows a
 * dialog. When ChooseComplete is 2 and an object is given, Enter goes to POD. Otherwise, when
 * MenuDepartLocation is 1, it goes to departure. In any other case completion runs at once.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.StateMachine;

import java.util.Hashtable;
import java.util.Vector;

public class ChooseStopCompleteHandler extends StopListHandlerBase
{
	public ChooseStopCompleteHandler(IApplication app)
	{
		super(app);
	}

	public Vector getStopList(boolean spaced)
	{
		return getStopList(appData.iStopIndex, spaced);
	}

	/**
	 * A negative index, meaning no stop is selected, gives an empty list.
	 */
	private Vector getStopList(int iStopIndex, boolean spaced)
	{
		Vector vStops = new Vector();

		if (iStopIndex >= 0)
		{
			// Keys are the JobIDs of jobs whose sequence "1" job stop is not yet "C"; the values
			// are unused.
			Hashtable htMultiStop = new Hashtable();

			// Collect the jobs whose first job stop is not yet complete,
			// and count the job stops at this stop
			int multiStopCount = 0;
			for (int i = 0; i < appData.vJobStops.size(); i++)
			{
				JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(i);
				if (jobstop.JobStopSequence.trim().equals("1"))
				{
					if (!jobstop.JobStopStatus.trim().equals("C"))
					{
						htMultiStop.put(jobstop.JobID, "");
					}
				}
				if (jobstop.vStopIndex == iStopIndex)
				{
					multiStopCount++;
				}
			}

			AggregateJobStopInfo aggregateJobStopInfo = new AggregateJobStopInfo();
			for (int i = 0; i < appData.vJobStops.size(); i++)
			{
				JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(i);
				if (jobstop.vStopIndex == iStopIndex)
				{
					// True when this is sequence "1", or when the job's first job stop is complete
					// or absent, or when this is the only job stop here. Example: a sequence-2 job
					// stop whose job's sequence-1 stop is "N", with two job stops at this stop,
					// gives false.
					boolean bAtFirstSequence = false;

					if (jobstop.JobStopSequence.trim().equals("1"))
					{
						bAtFirstSequence = true;
					}
					else if (htMultiStop.get(jobstop.JobID) == null)
					{
						bAtFirstSequence = true;
					}
					else if (multiStopCount == 1)
					{
						bAtFirstSequence = true;
					}

					try
					{
						aggregateJobStopInfo.clear();
						aggregateJobStopInfo.add(jobstop);
						EcListItem stopListItem = addStop(vStops, iStopIndex, aggregateJobStopInfo, spaced,
							bAtFirstSequence);
						if (stopListItem != null)
						{
							// Here intData holds the index into vJobStops, not the stop index.
							stopListItem.intData = i;
						}
					}
					catch (NumberFormatException nfe)
					{
						nfe.printStackTrace();
					}
				}
			}
			htMultiStop.clear();
		}
		return vStops;
	}

	public boolean anyJobsSelected()
	{
		// The enumerator is released after the check, just as setCodStatus releases it after use.
		ApplicationData.JobStopEnumerator enumerator = appData.getJobStopsToSetCompleted();
		boolean bAny = enumerator.hasMoreElements();
		enumerator.release();
		return bAny;
	}

	public void onEnterPressed(Object obj)
	{
		if (!anyJobsSelected())
			app.showOkDialog(ApplicationData.DIALOG_NO_JOBSTOPS_SELECTED, null, "Select which jobs to complete");
		else if ((ParameterSet.getInt(ParameterSet.ChooseComplete) == 2) && (obj != null))
			app.transitionState(StateMachine.POD_STATE, obj);
		else if (ParameterSet.getInt(ParameterSet.MenuDepartLocation) == 1) // Prompt for Departure Time
			app.transitionState(StateMachine.DEPART_LOCATION_STATE);
		else
			appData.processStopComplete();
	}

	public void onBackPressed(Object obj)
	{
		// When ChooseComplete is 2 and an object is given, Back also leads on to POD, but only if
		// some job stop is selected.
		if ((ParameterSet.getInt(ParameterSet.ChooseComplete) == 2) && (obj != null))
		{
			if (!anyJobsSelected())
				app.showOkDialog(ApplicationData.DIALOG_NO_JOBSTOPS_SELECTED, null, "Select which jobs to complete");
			else
				app.transitionState(StateMachine.POD_STATE, obj);
		}
		else
		{
			app.transitionState(StateMachine.MENU_STATE);
		}
	}
}
