/*
 * Builds the display rows for the pieces at the stop selected by appData.iStopIndex. getPieceList
 * walks every job-stop at that stop, keeps pieces according to the filter fixed at construction,
 * looks up each piece's code among the current parameter set's piece types, and wraps one text
 * line per piece in an EcListItem. getTitle returns that same stop's address.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;

import java.util.Vector;

public class PieceListHandler extends DataHandler {

    public static final int COMPLETED_PIECES    = 1;
    public static final int MISSING_PIECES      = 2;
    public static final int ALL_PIECES          = 3;

    /**
     * Holds one of the three constants above; any other value behaves like ALL_PIECES, since only
     * MISSING_PIECES and COMPLETED_PIECES narrow the list.
     */
    private int pieceFilter;


    public PieceListHandler(IApplication app, int pieceFilter)    {
        super(app);
        this.pieceFilter = pieceFilter;
    }

    public String getTitle()  {
        // iStopIndex must be a valid index into vStops, or elementAt throws.
        return ((StopItem)appData.vStops.elementAt(appData.iStopIndex)).getAddress();
    }

    public Vector getPieceList()  {
        Vector vPieces = new Vector();

        // Iterate all job-stops
        for( int i=0; i < appData.vJobStops.size(); i++ )   {

            JobStopItem jobStopItem = (JobStopItem)appData.vJobStops.elementAt(i);

            // If job stop at selected stop add pieces to the reference
            // list, depending on the specified filter.
            if( jobStopItem.vStopIndex == appData.iStopIndex ) {

                // Add piece references from this job-stop
                for( int j=0; j < jobStopItem.vPieces.size(); j++ ) {

                    // Get the piece and check it matches the required status
                    PieceItem pieceItem = (PieceItem)jobStopItem.vPieces.elementAt(j);

                    // Starts true so that ALL_PIECES, or an unknown filter value, keeps every
                    // piece.
                    boolean bAddRef = true;
                    if( pieceFilter == MISSING_PIECES ) {
                        bAddRef = ! pieceItem.isCompleted();
                    }
                    else
                    if( pieceFilter == COMPLETED_PIECES ) {
                        bAddRef = pieceItem.isCompleted();
                    }

                    if( bAddRef )   {
                        // Determine the piece code
                        String PieceCodeStr = "";
                        // An empty PieceTypeID leaves the code blank, while a non-empty ID with no
                        // matching piece type shows "None"; for example, an ID absent from the
                        // parameter set yields "None".
                        if( pieceItem.PieceTypeID.length() > 0 ) {
                            boolean bFound = false;
                            Vector vPieceTypes  = ParameterSet.getCurrent().getPieceTypes();
                            for( int k=0; k < vPieceTypes.size(); k++ ) {
                                PieceTypeItem ptItem = (PieceTypeItem)vPieceTypes.elementAt(k);
                                if( ptItem.PieceTypeID.equals(pieceItem.PieceTypeID) ) {
                                    PieceCodeStr = ptItem.PieceCode;
                                    bFound = true;
                                    break;
                                }
                            }
                            if( ! bFound )  PieceCodeStr = "None";
                        }

                        // Create and add item
                        String itemText = pieceItem.Reference + " " + PieceCodeStr + " " + pieceItem.PieceAction
                                            + " " + pieceItem.PieceActionStatus + " " + pieceItem.PieceSendStatus;
                        // The item records j, the piece's index within this job-stop's vPieces,
                        // together with JobStopID, so the pair locates the piece; j is not the
                        // item's position in the returned list.
                        vPieces.addElement(new EcListItem(itemText, j, jobStopItem.JobStopID));
                    }
                }
            }
        }

        return vPieces;
    }

}
