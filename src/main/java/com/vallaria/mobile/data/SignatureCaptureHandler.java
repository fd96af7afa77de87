/*
 * Sums the data shown before a signature is captured for the job stops about to be completed. It
 * walks the enumerator from appData.getJobStopsToSetCompleted, totalling weight and the counts of
 * delivered and picked-up pieces and tallying the destination stop of each pickup. It optionally
 * fills a summary box and an order-number box, and it returns the raw totals.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IChoiceBox;

public class SignatureCaptureHandler extends DataHandler {
	public String signatureData;
	
	public SignatureCaptureHandler(IApplication application) {
		super(application);
	}
	
	/**
	 * Sums the weight and the delivered and picked up piece counts of the job stops to be completed,
	 * and fills the summary and order boxes when given.
	 * Returns array of Objects: Float(weight), Integer(DL pieces), Integer(PU pieces)
	 */
	public Object[] getWeight_NumPieces_PUDests_Orders(IChoiceBox summaryBox, String sWeightRenamed,
		String sPiecesDLRenamed, String sPiecesPURenamed, IChoiceBox nvcConsBox)
	{
		// Every call returns the computed totals in this array, whether or not any boxes are
		// given.
		Object[] ret = new Object[3];
		float fWeightSum = 0, fWeight = 0;
		int iPiecesDL = 0, iPiecesPU = 0, iPiecesTemp = 0;
		
		// Number of picked up pieces per destination stop
		int[] stop2pickups = new int[appData.vStops.size()];
		for (int i = 0; i < stop2pickups.length; ++i)
			stop2pickups[i] = 0;
		
		// Get Total Weight for Completed and Signed Stops
		ApplicationData.JobStopEnumerator pjsToBeCompletedToDisplay = appData.getJobStopsToSetCompleted();

		while (pjsToBeCompletedToDisplay.hasMoreElements()) {
			JobStopItem jsCompletedToDisplay = (JobStopItem) pjsToBeCompletedToDisplay.nextElement();
			try {
				// Weight falls back to OrderWeight when Weight does not parse, and a stop where
				// neither parses adds nothing to the total.
				fWeight = Float.parseFloat(jsCompletedToDisplay.Weight);
				fWeightSum += fWeight;	
			}
			catch (NumberFormatException e) {
				try {
					fWeight = Float.parseFloat(jsCompletedToDisplay.OrderWeight);
					fWeightSum += fWeight;	
				}
				catch (NumberFormatException e2) {
					
				}
			}
			
			// Get piece info
			if (jsCompletedToDisplay.vPieces.size() > 0) {
				for (int j = 0; j < jsCompletedToDisplay.vPieces.size(); ++j) {
					PieceItem pieceTemp = (PieceItem)jsCompletedToDisplay.vPieces.elementAt(j);
					// Only finished pieces count: pickups marked "+" and deliveries marked "-".
					// Open pieces are ignored.
					if (pieceTemp.PieceAction.equals("P")
						&& pieceTemp.PieceActionStatus.equals("+"))
					{
						iPiecesPU++;
						if (pieceTemp.JobStopIDs.length() > 0) {
							boolean found = false;
							// The piece's JobStopIDs names its destination job stop, and the first
							// job stop with that ID is credited in stop2pickups.
							for (int i = 0; !found && i < appData.vJobStops.size(); ++i) {
								JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
								found = jobStop.JobStopID.equals(pieceTemp.JobStopIDs);
								if (found)
									stop2pickups[jobStop.vStopIndex]++;
							}
						}
					}
					else if (pieceTemp.PieceAction.equals("D")
						&& pieceTemp.PieceActionStatus.equals("-"))
					{
						iPiecesDL++;
					}
				}
			}
			else {
				// A job stop without piece records uses its OrderPieces count, credited by
				// StopType. A non-numeric count, or any other stop type, adds nothing.
				try {
					iPiecesTemp = Integer.parseInt(jsCompletedToDisplay.OrderPieces);
					
					if (jsCompletedToDisplay.StopType.equals("P"))
						iPiecesPU += iPiecesTemp;
					else if (jsCompletedToDisplay.StopType.equals("D"))
						iPiecesDL += iPiecesTemp;
				}
				catch (NumberFormatException e) {
					
				}
			}
			
			// Populate with order numbers
			if (nvcConsBox != null) {
				boolean found = false;
				// Order numbers are added once each, in the order they are first met.
				for (int i = 0; i < nvcConsBox.size(); ++i) {
					String s = nvcConsBox.getString(i);
					if (s.equals(jsCompletedToDisplay.OrderNumber)) {
						found = true;
						break;
					}
				}
				if (!found)
					nvcConsBox.append(jsCompletedToDisplay.OrderNumber);
			}
		}
		// The enumerator is released once the walk ends; it is not reused afterwards.
		pjsToBeCompletedToDisplay.release();
		
		// Select the first order
		if (nvcConsBox != null && nvcConsBox.size() > 0)
			nvcConsBox.setSelectedIndex(0);

		if (summaryBox != null) {
			// Renamed values, when given, replace the computed ones
			summaryBox.deleteAll();
			// A renamed value, when given, replaces only the displayed text; the returned totals
			// stay the computed ones.
			String sWeight = "Weight: " + (sWeightRenamed == null ? Float.toString(fWeightSum) : sWeightRenamed);
			String sPiecesDL = "Pieces DL: " + (sPiecesDLRenamed == null ? Integer.toString(iPiecesDL) : sPiecesDLRenamed);
			String sPiecesPU = "PU: " + (sPiecesPURenamed == null ? Integer.toString(iPiecesPU) : sPiecesPURenamed);
			StringBuffer outWeightSum = new StringBuffer(sWeight).append(", ").append(sPiecesDL).append(", ").append(sPiecesPU);
			summaryBox.append(outWeightSum.toString());
			if (iPiecesPU > 0) {
				summaryBox.append("Destinations for Picked Up pieces:");
				for (int i = 0; i < stop2pickups.length; ++i) {
					// The current stop is skipped. For example, 3 pickups bound for stop 2 appear
					// as " - <address> (3)".
					if (i != appData.iStopIndex && stop2pickups[i] > 0) {
						StopItem stop = (StopItem)appData.vStops.elementAt(i);
						summaryBox.append(" - " + stop.getAddress() + " (" + stop2pickups[i] + ")");
					}
				}
			}
		}
		
		ret[0] = new Float(fWeightSum);
		ret[1] = new Integer(iPiecesDL);
		ret[2] = new Integer(iPiecesPU);
		return ret;
	}
}
