/*
 * Holds one piece of a job as a '+'-separated record that is parsed in the constructor and rebuilt
 * by getPersistenceString, so clone is a round trip through that text. Only Reference goes through
 * MobileDecode and MobileEncode; every other field is stored as it stands. The piece also keeps a
 * ';'-separated list of transfer IDs, which are copied into appData.hPendingTransfers whenever a
 * piece is built and can be checked or removed one at a time. setScanned records a scan or a
 * missing piece, and isSamePieceAs and correspondsTo match pieces against each other.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;

public class PieceItem implements IPersistable {

    public String   Reference   = "";
    public String   Description = "";
    public String   PieceTypeID = "";
    public String   PackageTypeID = "";
    public String   PieceAction = "";
    public String   PieceActionStatus = "";
    public String   JobStopIDs = "";
    public String   PieceSendStatus = "";
    public String   PieceScanDateTime = "";
    public String   PieceFormatID = "";
    public String   ContainerReference = "";
    public String   PieceAlias = "";
    public String   PieceActionStatusSource = "";
    public String   Pieces = "";
    public String   Weight = "";
    /**
     * Entries are separated by ';', for example "5;7;9".
     */
    public String   transferIDs = "";       // List of transfer IDs
    public boolean  bMobileAdded = false;



    public PieceItem(ApplicationData appData, String str)   {

        // Fields 0 to 6 are read only when there are at least seven parts. With fewer, those
        // fields keep their "" defaults, but any later fields that exist are still read.
        String[] arrStr = EcUtil.sSplit(str, "+");
        if( arrStr.length > 6 ) {
            Reference   = EcUtil.MobileDecode(arrStr[0]);
            Description = arrStr[1];
            PieceTypeID = arrStr[2];
            PackageTypeID = arrStr[3];
            PieceAction = arrStr[4];
            PieceActionStatus = "";
            // The stored status is either "C" or empty. For example "R1+Box+T1+PK+P+C+12" gives
            // action "P" and status "+". A "C" on an action other than P or D, or any other value,
            // leaves the status "".
            if( arrStr[5].equals("C") ) {
                if( PieceAction.equals("P") )
                    PieceActionStatus = "+";
                else
                if( PieceAction.equals("D") )
                    PieceActionStatus = "-";
            }
            JobStopIDs = arrStr[6];
        }
        if( arrStr.length > 7 )     PieceSendStatus = arrStr[7];
        if( arrStr.length > 8 )     PieceScanDateTime = arrStr[8];
        if( arrStr.length > 9 )     PieceFormatID = arrStr[9];
        if( arrStr.length > 10 )    ContainerReference = arrStr[10];
        if( arrStr.length > 11 )    PieceAlias = arrStr[11];
        if( arrStr.length > 12 )    PieceActionStatusSource = arrStr[12];
        if( arrStr.length > 13 )    Pieces = arrStr[13];
        if( arrStr.length > 14 )    Weight = arrStr[14].trim();
        // "1" gives true and "0" gives false. Text that is not a number prints a stack trace and
        // stays false, and an empty field skips the parse.
        if( arrStr.length > 15 && arrStr[15].length() > 0 )
            try{    bMobileAdded = (Integer.parseInt(arrStr[15]) == 1);   }catch(Exception ex) {ex.printStackTrace();}
        if( arrStr.length > 16 )    transferIDs = arrStr[16].trim();

        // Register pending transfers
        registerTransferIDs(appData);
    }

    public PieceItem clone(ApplicationData appData) {
        // The copy is made from the persistence string, so the action status is rebuilt from the
        // stored "C" form and the transfer IDs are registered again.
        return new PieceItem(appData, getPersistenceString());
    }

    public void registerTransferIDs(ApplicationData appData) {
        // Add all pending transfer IDs to the pending transfers list in the appData
        if( !EcUtil.isNullEmpty(transferIDs) ) {
            // Each ID is used as both key and value, so an ID that appears twice takes one entry.
            String[] arrID = EcUtil.sSplit(transferIDs, ";");
            for( int i=0; i < arrID.length; i++ )
                appData.hPendingTransfers.put(arrID[i], arrID[i]);
        }
    }

    public void addTransferID(ApplicationData appData, long transferID)   {
    }

    /**
     * Removes every entry equal to strID, so "5;7;9" without "7" becomes "5;9". An ID that is not
     * in the list leaves the list unchanged.
     */
    public void removeTransferID(String strID)    {

        if( transferIDs.length() > 0 )  {

            String[] arrID = EcUtil.sSplit(transferIDs, ";");
            String newTransferIDs = "";
            for( int i=0; i < arrID.length; i++ )   {
                if( ! arrID[i].equals(strID) )  {
                    if( newTransferIDs.length() > 0 )   newTransferIDs += ";";
                    newTransferIDs += arrID[i];
                }
            }

            transferIDs = newTransferIDs;
        }

        // If all associated transfers removed, reset the send status 
        if( transferIDs.length() == 0 && PieceSendStatus.equals("T") )
            PieceSendStatus = "";
    }

    public boolean hasTransferID(long id)   {
        boolean bRet = false;
        if( transferIDs.length() > 0 )  {
            // Matching is on the decimal text, so a stored "007" does not match the id 7.
            String strID = Long.toString(id);
            String[] arrID = EcUtil.sSplit(transferIDs, ";");
            for( int i=0; i < arrID.length; i++ )   {
                if( arrID[i].equals(strID) )    {
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Compares the descriptive fields only. Action, action status, job stops, send status, scan
     * time, status source, transfer IDs and the mobile-added flag are ignored.
     */
    public boolean isSamePieceAs(PieceItem pieceItem)   {
        if( ! Reference.equals(pieceItem.Reference) )                   return false;
        if( ! Description.equals(pieceItem.Description) )               return false;
        if( ! PieceTypeID.equals(pieceItem.PieceTypeID) )               return false;
        if( ! PackageTypeID.equals(pieceItem.PackageTypeID) )           return false;
        if( ! PieceFormatID.equals(pieceItem.PieceFormatID) )           return false;
        if( ! ContainerReference.equals(pieceItem.ContainerReference) ) return false;
        if( ! PieceAlias.equals(pieceItem.PieceAlias) )                 return false;
        if( ! Pieces.equals(pieceItem.Pieces) )                         return false;
        if( ! Weight.equals(pieceItem.Weight) )                         return false;
        return true;
    }

     public boolean correspondsTo(PieceItem pieceItem)   {
        boolean bRet = true;
        // A "P" piece matches a "D" piece. Any other action, empty included, matches only a "P"
        // piece.
        if( PieceAction.equals("P") )
            bRet = pieceItem.PieceAction.equals("D");
        else
            bRet = pieceItem.PieceAction.equals("P");
        if( bRet )  bRet = isSamePieceAs(pieceItem);

        return bRet;
    }

    public boolean isCompleted()    {
        boolean bRet = false;
        // Besides "+" or "-", a status of "C" also counts as completed. Actions other than P or D
        // are never completed.
        if( PieceAction.equals("P") )
            bRet = PieceActionStatus.equals("+") || PieceActionStatus.equals("C");
        else
        if( PieceAction.equals("D") )
            bRet = PieceActionStatus.equals("-") || PieceActionStatus.equals("C");
        return bRet;
    }

    public void setScanned(boolean bScanned, boolean bFromScanner)  {

         // Mark piece status depending on action
        if( bScanned ) {
            // When the action is neither P nor D, a scan leaves status, time and source as they
            // are, but the send status below is still set.
            if( this.PieceAction.equals("P") || this.PieceAction.equals("D") ) {
                this.PieceActionStatus = this.PieceAction.equals("P") ? "+" : "-";
                this.PieceScanDateTime = EcUtil.getDateTimeStr(new Date());
                this.PieceActionStatusSource = bFromScanner ? "Scan" : "Man";
            }
        }
        else {
            // Pieces missing
            this.PieceActionStatus = "";
            PieceScanDateTime = "";
            PieceActionStatusSource = "";
        }
        // Update action status
        this.PieceSendStatus = "C";
    }

    public String getPersistenceString()    {
        StringBuffer str = new StringBuffer("");

        str.append(EcUtil.MobileEncode(Reference) + "+");
        str.append(Description     + "+");
        str.append(PieceTypeID     + "+");
        str.append(PackageTypeID   + "+");
        str.append(PieceAction     + "+");

        // Convert to new state format
        String strPieceStatus = "";
        // Only a matched pair such as P with "+" is written as "C", and the constructor turns it
        // back into "+" or "-". Any other status, including a status of "C", is written as empty.
        if( this.PieceAction.equals("P") && this.PieceActionStatus.equals("+") )    strPieceStatus = "C";
        if( this.PieceAction.equals("D") && this.PieceActionStatus.equals("-") )    strPieceStatus = "C";
        str.append(strPieceStatus + "+");

        str.append(JobStopIDs      + "+");
        str.append(PieceSendStatus + "+");
        str.append(PieceScanDateTime + "+");
        str.append(PieceFormatID + "+");
        str.append(ContainerReference + "+");
        str.append(PieceAlias + "+");
        str.append(PieceActionStatusSource + "+");
        str.append(Pieces + "+");
        str.append(Weight + "+");
        // false is written as an empty field, which the constructor skips, so it reads back as
        // false.
        str.append((bMobileAdded ? "1" : "") + "+");
        str.append(transferIDs + "+");
        return str.toString();
    }

}

// End of class PieceItem
