/*
 * Records arrival at a stop found from a scanned or typed code. First the code is matched against
 * stop ship-to codes, taking only stops that have a job stop not in status "C". If nothing matches
 * and the MenuArriveLocation parameter is above 1, open job stops are searched by piece
 * references, then order alias, then order number, then authorizing agent ID. The arrival time and
 * source are then stamped on the stop and on all its job stops, the data is flagged as changed,
 * and the stop is acknowledged.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;

import java.util.Date;

public class ArriveLocationHandler extends DataHandler
{
	public ArriveLocationHandler(IApplication app)
	{
		super(app);
	}

	public void processArriveLocation(String locationCode, Date gpsDate, boolean bScan)
	{
		// Clearing the selection first means iStopIndex is -1 afterwards only when no match was
		// found. locationCode must not be null.
		appData.setSelectedStop(-1);
		locationCode = locationCode.trim();
		if (locationCode.length() > 0)
		{
			for (int i = 0; i < appData.vStops.size(); i++)
			{
				StopItem stop = (StopItem)appData.vStops.elementAt(i);
				if (stop.CustomerShipToCode.trim().equalsIgnoreCase(locationCode))
				{
					// A stop whose job stops are all "C", or that has none, is passed over, so a
					// later stop with the same code can still match.
					boolean bNoOpenJobs = true;
					for (int j = 0; j < appData.vJobStops.size(); j++)
					{
						JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
						if (jobStop.vStopIndex == i)
						{
							if (!jobStop.JobStopStatus.equals("C"))
							{
								bNoOpenJobs = false;
								break;
							}
						}
					}
					if (!bNoOpenJobs)
					{
						appData.setSelectedStop(i);
						break;
					}
				}
			}
			// Stays -1 when the ship-to code matched or when the fallback search does not run.
			int numberFlavor = -1;
			if (appData.iStopIndex == -1)
			{
				int barcodeNumberFlavor = ParameterSet.getInt(ParameterSet.MenuArriveLocation);
				if (barcodeNumberFlavor > 1)
				{
					// Container Reference, Reference, Order Alias, Order Number, Authorizing Agent ID
					for (numberFlavor = 2; numberFlavor <= 5; numberFlavor++)
					{
						for (int j = 0; j < appData.vJobStops.size(); j++)
						{
							JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
							// Skip complete jobs
							if (jobStop.JobStopStatus.equals("C"))
								continue;
							String buf = "";
							switch (numberFlavor)
							{
								case 2: // Container Reference, Reference
									// Uses the first piece whose container reference, or otherwise
									// its reference, equals the code.
									for (int k = 0; k < jobStop.vPieces.size(); k++)
									{
										PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(k);
										if (piece.ContainerReference.trim().equalsIgnoreCase(locationCode))
										{
											buf = piece.ContainerReference;
											break;
										}
										else if (piece.Reference.trim().equalsIgnoreCase(locationCode))
										{
											buf = piece.Reference;
											break;
										}
									}
									break;
								case 3: // Order Alias
									buf = jobStop.OrderAlias;
									break;
								case 4: // Order Number
									buf = jobStop.OrderNumber;
									break;
								case 5: // Authorizing Agent ID
									buf = jobStop.Auth;
									break;
							}
							if (buf.trim().equalsIgnoreCase(locationCode))
							{
								if (appData.iStopIndex == -1)
								{
									appData.setSelectedStop(jobStop.vStopIndex);
									break;
								}
							}
						}
						// Stop here, so that numberFlavor keeps the kind of field that matched
						if (appData.iStopIndex != -1)
							break;
					}
				}
			}
			// A code that matches nothing leaves all data unchanged.
			if (appData.iStopIndex != -1)
			{
				StopItem stop = (StopItem)appData.vStops.elementAt(appData.iStopIndex);
				stop.ArriveDateTime = EcUtil.getDateTimeStr(gpsDate);
				// Gives "Man" for a typed ship-to match. A scanned order alias match gives
				// "Scan3".
				stop.ArriveDateTimeSource = (bScan ? "Scan" : "Man");
				if (numberFlavor > 0)
					stop.ArriveDateTimeSource += numberFlavor;
				for (int i = 0; i < appData.vJobStops.size(); i++)
				{
					JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
					if (jobStop.vStopIndex == appData.iStopIndex)
					{
						jobStop.ArriveDateTime = stop.ArriveDateTime;
						jobStop.ArriveDateTimeSource = stop.ArriveDateTimeSource;
						// SendStatus "C" together with bStopDataChanged flags these job stops for
						// sending.
						jobStop.SendStatus = "C";
						appData.bStopDataChanged = true;
					}
				}
				appData.ackStop(appData.iStopIndex);
			}
		}
	}
}
