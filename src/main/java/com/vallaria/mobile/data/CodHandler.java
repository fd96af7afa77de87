/*
 * Offers two COD choices, then writes the matching status code to each job stop being completed
 * that has a COD amount. Afterwards it moves stop completion on to its set-complete step.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IChoiceBox;

public class CodHandler extends DataHandler
{
	public CodHandler(IApplication app)
	{
		super(app);
	}

	/**
		options should have 2 entries.
	*/
	public void loadCodReceived(IChoiceBox options)
	{
		// The list is rebuilt each time, so the indexes 0 and 1 always mean "Not Received" and
		// "Received".
		options.deleteAll();
		options.append("Not Received");
		options.append("Received");

		options.setSelectedIndex(0);
	}

	/**
		options should be from loadCodReceived()
	*/
	public void setCodStatus(IChoiceBox options)
	{
		if (appData.iStopIndex >= 0)
		{
			final int OPTION_NOT_RECEIVED = 0;
			final int OPTION_RECEIVED = 1;

			// Index 0 maps to "2" and index 1 to "3". Any other index, such as -1 when nothing is
			// selected, leaves "".
			int status = options.getSelectedIndex();
			String strStatus = "";
			switch (status)
			{
				case OPTION_NOT_RECEIVED:
					strStatus = "2";
					break;
				case OPTION_RECEIVED:
					strStatus = "3";
					break;
			}
			ApplicationData.JobStopEnumerator enumerator = appData.getJobStopsToSetCompleted();
			while (enumerator.hasMoreElements())
			{
				JobStopItem jobstop = (JobStopItem)enumerator.nextElement();
				// Job stops with an empty CodAmount keep their CodStatus.
				if (jobstop.CodAmount.length() > 0) // Consider only those jobstops with COD
				{
					jobstop.CodStatus = strStatus;
				}
			}
			enumerator.release();
		}
		// This runs even when no stop is selected.
		appData.processStopComplete(ApplicationData.STOP_COMPLETE_STEP_SET_COMPLETE);
	}
}
