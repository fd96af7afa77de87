/*
 * Gathers the display values for one piece on the current job stop and lets the user flip that
 * piece between done and not done. The constructor resolves everything at once from
 * appData.JobStopID and appData.PieceIndex into public string fields. togglePieceActionStatus then
 * updates the piece and refreshes only the scan, send and status fields. bVerbose chooses between
 * Pickup/Delivery wording and a plain Done.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;

import java.util.Vector;

public class PieceDetailHandler extends DataHandler {
    /**
     * Set only when the piece's linked job stop is found among appData.vJobStops.
     */
    public boolean bLinkedStopVisible = false;
    public PieceItem pieceitem = null;

    public String sDescription = "";
    public String sLinkedStopAction = "";
    public String sLinkedStopAddress = "";
    public String sPieceAction = "";
    public String sPieceActionStatus = "";
    public String sPieceAlias = "";
    public String sPieceFormatID = "";
    public String sPieceScanDateTime = "";
    public String sPieceSendStatus = "";
    public String sPieceType = "";
    public String sReference = "";

    private boolean bVerbose = false;
    
    public PieceDetailHandler(IApplication app, boolean bVerbose) {
        super(app);
        this.bVerbose = bVerbose;
        calculateValues();
    }
    
    public String getTitle() {
    	StopItem stopItem = (StopItem)appData.vStops.elementAt(appData.iStopIndex);
        return stopItem.getAddress();
    }
    
    /**
     * Throws IllegalStateException when PieceIndex is blank or non-numeric. If no job stop matches
     * JobStopID, pieceitem stays null and every field keeps its empty default.
     */
    private void calculateValues() {
        // If PieceIndex is not set, or if it isn't an integer, throw an exception.
        if (appData.PieceIndex == null || appData.PieceIndex.trim().length() == 0) {
            throw new java.lang.IllegalStateException("ApplicationData.PieceIndex is not set");
        }
        int pieceIndex = -1;
        try {
            pieceIndex = Integer.parseInt(appData.PieceIndex);
        } catch (java.lang.NumberFormatException ex) {
            throw new java.lang.IllegalStateException("ApplicationData.PieceIndex is non-numeric");
        }

        // Find the piece on the current job stop
        Vector vPieceTypes = ParameterSet.getCurrent().getPieceTypes();
        for (int jobStopIx = 0; jobStopIx < appData.vJobStops.size(); jobStopIx++)	{
            JobStopItem jobStopItem = (JobStopItem)appData.vJobStops.elementAt(jobStopIx);
            if (jobStopItem.JobStopID.equals(appData.JobStopID)) {
                // PieceIndex is a position in this job stop's vPieces list.
                pieceitem = (PieceItem)jobStopItem.vPieces.elementAt(pieceIndex);
                sReference = pieceitem.Reference;
                sDescription = pieceitem.Description;
                for (int pieceTypeIx = 0; pieceTypeIx < vPieceTypes.size(); pieceTypeIx++) {
                    PieceTypeItem pti = (PieceTypeItem)vPieceTypes.elementAt(pieceTypeIx);
                    // There is no break here, so if several piece types share the ID, the last
                    // one's code wins.
                    if (pti.PieceTypeID.equals(pieceitem.PieceTypeID))  {
                        sPieceType = pti.PieceCode;
                    }
                }
                sPieceScanDateTime = pieceitem.PieceScanDateTime;
                sPieceSendStatus = pieceitem.PieceSendStatus;
                sPieceFormatID = pieceitem.PieceFormatID;
                sPieceAlias = pieceitem.PieceAlias;
                // Codes P and D become words; any other code is shown raw.
                sPieceAction = pieceitem.PieceAction;
                if (pieceitem.PieceAction.equals("P"))  {
                    sPieceAction = "Pickup";
                } else if (pieceitem.PieceAction.equals("D"))   {
                    sPieceAction = "Delivery";
                }

                setPieceActionStatusLabel();

                // --- Setup Linked Stop -----------------------
                sLinkedStopAddress = pieceitem.JobStopIDs;

                bLinkedStopVisible = false;
                for (int linkedJobStopIx=0; linkedJobStopIx < appData.vJobStops.size(); linkedJobStopIx++)	{
                    JobStopItem linkedjobStopItem = (JobStopItem)appData.vJobStops.elementAt(linkedJobStopIx);
                    if (linkedjobStopItem.JobStopID.equals(pieceitem.JobStopIDs))	{
                        sLinkedStopAddress = ((StopItem)appData.vStops.elementAt(linkedjobStopItem.vStopIndex)).getAddress();
                        // Any stop type other than P is labelled Delivery.
                        if (linkedjobStopItem.StopType.equals("P"))	{
                            sLinkedStopAction = "Pickup";
                        } else {
                            sLinkedStopAction = "Delivery";
                        }
                        bLinkedStopVisible = true;
                        break;
                    }
                }
                // --- Setup Linked Stop -----------------------

                break;
            }
        }
    }
    

    /**
     * The label follows the stored PieceActionStatus, where empty means not done. Example:
     * verbose, action D and status empty gives "Not Delivered", while non-verbose gives "Not
     * Done". A verbose piece with another action code gets "" or "Not ".
     */
    public void setPieceActionStatusLabel() {
        sPieceActionStatus = "";
        if (pieceitem != null) {
            if (!bVerbose)  {
                sPieceActionStatus = "Done";
            }
            else if (pieceitem.PieceAction.equals("P"))  {
                sPieceActionStatus = "Picked Up";
            } else if (pieceitem.PieceAction.equals("D"))   {
                sPieceActionStatus = "Delivered";
            }
            if (pieceitem.PieceActionStatus.equals("")) {
             sPieceActionStatus = "Not " + sPieceActionStatus;
            }
        }
    }
    
    public void togglePieceActionStatus() {
    	if (pieceitem != null)	{
        	// Flips completion, then copies back the fields setScanned may change and sets
        	// appData.bStopDataChanged.
        	pieceitem.setScanned(!pieceitem.isCompleted(), false);
            appData.bStopDataChanged = true;
            sPieceScanDateTime = pieceitem.PieceScanDateTime;
            sPieceSendStatus = pieceitem.PieceSendStatus;
            setPieceActionStatusLabel(); 
    	}
	}
    
	/**
	 * Names the state a press will set, based on isCompleted rather than the label's
	 * PieceActionStatus. Example: verbose, action P and completed gives "Set to Not Picked Up";
	 * non-verbose and not completed gives "Done".
	 */
	public String getToggleButtonText()	{
		String text = "";
    	if (pieceitem != null)	{
    		if (!bVerbose) {
    			text = "Done";
    		}
    		else if (pieceitem.PieceAction.equals("P"))	{
    			text = "Picked Up";
    		}
    		else if (pieceitem.PieceAction.equals("D"))	{
    			text = "Delivered";
    		}

    		if (pieceitem.isCompleted()) {
    			text = "Not " + text;
    		}
    	}
    	if (bVerbose) {
    		text = "Set to " + text;
    	}
    	return text;
	}
}
