/*
 * Gathers ship-to codes scanned for the selected stop and queues them as an "addstop" request in
 * appData.addStops. init finds the first job stop ID at the selected stop. addStop adds new codes
 * to the pending shipToCodes buffer and to the list. processAddStops moves the buffer into
 * appData.addStops. loadScanned rebuilds the list from the queued codes and the pending ones. init
 * must run first, because the other methods call length() on jobStopID, which starts as null.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.IChoiceBox;

public class AddStopsHandler extends DataHandler
{
	protected String jobStopID;
	/**
	 * Pending codes not yet queued, each prefixed with "!". Scanning "S1" and then "S2" gives
	 * "!S1!S2".
	 */
	protected String shipToCodes = "";

	public AddStopsHandler(IApplication app)
	{
		super(app);
	}

	public void init(IChoiceBox lstScanned)
	{
		jobStopID = "";
		// With no stop selected, jobStopID stays "" and the list is left untouched, so later
		// addStop calls do nothing.
		if (appData.isStopSelected())
		{
			for (int iJobStopIndex = 0; iJobStopIndex < appData.vJobStops.size(); iJobStopIndex++)
			{
				JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(iJobStopIndex);
				if (jobstop.vStopIndex == appData.iStopIndex)
				{
					jobStopID = jobstop.JobStopID;
					break;
				}
			}
			loadScanned(lstScanned);
		}
	}

	/**
	 * The duplicate check is case-insensitive and runs against the list. After loadScanned, the
	 * list holds both queued and pending codes, so neither kind is added twice.
	 */
	public void addStop(IChoiceBox lstScanned, String shipToCode)
	{
		if ((lstScanned == null) || (shipToCode == null))
			return;

		shipToCode = shipToCode.trim();

		if ((jobStopID.length() <= 0) || (shipToCode.length() <= 0))
			return;

		boolean bNotScannedYet = true;
		for (int i = 0; i < lstScanned.size(); i++)
		{
			if (shipToCode.equalsIgnoreCase(lstScanned.getString(i)))
			{
				bNotScannedYet = false;
				break;
			}
		}
		if (bNotScannedYet)
		{
			shipToCodes += "!" + shipToCode;
			addToScanned(lstScanned, shipToCode);
		}
	}

	public void processAddStops()
	{
		if ((jobStopID.length() > 0) && (shipToCodes.length() > 0))
		{
			if (appData.addStops.length() > 0)
			{
				appData.addStops += "|";
			}
			// For jobStopID "J7" and buffer "!S1!S2" this appends "addstop|J7!S1!S2", with "|"
			// between it and any earlier request.
			appData.addStops += "addstop|" + jobStopID + shipToCodes;
			shipToCodes = "";
		}
		// The state changes even when nothing was queued.
		app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
	}

	public void loadScanned(IChoiceBox lstScanned)
	{
		if (lstScanned == null)
			return;
		lstScanned.deleteAll();
		if (jobStopID.length() > 0)
		{
			if (appData.addStops.length() > 0)
			{
				// Splitting on "|" gives "addstop" keyword tokens and "jobStopID!code!code"
				// tokens; the keyword tokens are skipped.
				String[] addStops = EcUtil.sSplit(appData.addStops, "|");

				for (int i = 0; i < addStops.length; i++)
				{
					if (!addStops[i].equals("addstop"))
					{
						String[] buffer = EcUtil.sSplit(addStops[i], "!");
						// The first piece is the job stop ID, and the remaining pieces are its
						// ship-to codes.
						if (buffer[0].equals(jobStopID))
						{
							for (int j = 1; j < buffer.length; j++)
							{
								lstScanned.append(buffer[j]);
							}
						}
					}
				}
			}
			if (shipToCodes.length() > 0)
			{
				// The buffer starts with "!", so any empty piece from the split is skipped.
				String[] codes = EcUtil.sSplit(shipToCodes,"!");
				for (int i = 0; i < codes.length; i++)
				{
					if (codes[i].length() > 0)
						lstScanned.append(codes[i]);
				}
			}
		}
		// Selects the last code so the newest entry is shown.
		if (lstScanned.size() > 0)
			lstScanned.setSelectedIndex(lstScanned.size() - 1);
	}

	public void addToScanned(IChoiceBox lstScanned, String shipToCode)
	{
		if ((lstScanned == null) || (shipToCode == null))
			return;

		lstScanned.append(shipToCode);
		lstScanned.setSelectedIndex(lstScanned.size() - 1);
	}
}
