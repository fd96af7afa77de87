package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.IOneButtonAlertListener;
import com.vallaria.mobile.ui.ITextField;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;
import com.vallaria.mobile.ui.IUI;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles the add-piece screen. It fills the choice boxes from the current stop's job stops and
 * turns entered or scanned references into pieces, in scan-on (pickup) or scan-off (delivery)
 * mode.
 */
public class AddPieceHandler extends ScanOnOffHandler
{
	
	//Holds the previous piece reference processed
	public String previousPieceReference = "";
	
	//Indicates the maximum number of pieces that will ever be displayed in the scanned pieces ChoiceBox
	public int displayScannedMax = 10;
	
	//Indicates the string appended to piece reference when auto-generating piece reference
	public static final String AUTOGEN_STRING = " [auto-generated]";
	
	//Flag to hold if dialogs are being displayed
	public boolean bDisplayingDialog = false;
	
	/*
	 * AddPieceHandler Constructor
	 */
	public AddPieceHandler(IApplication app, IUI ui, int scanMode, int promptMode)
	{
		super(app, ui, scanMode, promptMode);
	}
	
	/*
	 * Loads a Piece Type ChoiceBox with list of Piece Types
	 */
	public void loadPieceType(IChoiceBox piecetype)
	{
		piecetype.deleteAll();
		
		// Piece Type should only be available if explicitly specified in nvcfg
		if ((ParameterSet.getInt(ParameterSet.DisplayPieceTypePU) == 1 && scanMode == MODE_SCAN_ON)
				|| (ParameterSet.getInt(ParameterSet.DisplayPieceTypeDL) == 1 && scanMode == MODE_SCAN_OFF))
		{
			String defaultPieceTypeId = ParameterSet.get(ParameterSet.PieceType);
			Vector vPieceTypes = ParameterSet.getCurrent().getPieceTypes();
			
			for (int i = 0; i < vPieceTypes.size(); i++)
			{
				PieceTypeItem pt = (PieceTypeItem) vPieceTypes.elementAt(i);
				
				piecetype.append(pt.PieceCode);
				
				// If no type matches the configured default, this loop selects nothing.
				if (defaultPieceTypeId.equals(pt.PieceTypeID))
				{
					piecetype.setSelectedIndex(i);
				}
			}
		}
	}
	
	/*
	 * Loads a Package Type ChoiceBox with list of Package Types
	 */
	public void loadPackageType(IChoiceBox packagetype)
	{
		packagetype.deleteAll();
		
		// Package Type should only be available if explicitly specified in nvcfg
		if ((ParameterSet.getInt(ParameterSet.DisplayPackageTypePU) == 1 && scanMode == MODE_SCAN_ON)
				|| (ParameterSet.getInt(ParameterSet.DisplayPackageTypeDL) == 1 && scanMode == MODE_SCAN_OFF))
		{
			String defaultPackageTypeId = ParameterSet.get(ParameterSet.PackageType);
			Vector vPackageTypes = ParameterSet.getCurrent().getPackageTypes();
			
			for (int i = 0; i < vPackageTypes.size(); i++)
			{
				PackageTypeItem pt = (PackageTypeItem) vPackageTypes.elementAt(i);
				
				packagetype.append(pt.Description);
				
				if (defaultPackageTypeId.equals(pt.PackageTypeID))
				{
					packagetype.setSelectedIndex(i);
				}
			}
		}
	}
	
	/*
	 * Loads the Container Reference ChoiceBox with the accepted container references for the job/stop
	 * 
	 * The ChoiceBox is only loaded if the app is configured to show it.
	 */
	public void loadContainer(IChoiceBox container)
	{
		container.deleteAll();
		
		// "--None--" is always index 0 and is selected at the end. "--New--" is index 1 when
		// containers are displayed, and stop references follow in first-seen order.
		container.append("--None--");
		
		// load container reference if specified in nvcfg
		if (ParameterSet.getInt(ParameterSet.DisplayContainer) == 1)
		{
			// Add new option
			container.append("--New--");
			
			// keep track of unique references
			Hashtable uniqueRefs = new Hashtable();
			
			// Find all the accepted container references for the current stop
			for (int i = 0; i < appData.vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem) appData.vJobStops.elementAt(i);
				
				if (jsi.vStopIndex == appData.iStopIndex)
				{
					for (int j = 0; j < jsi.vPieces.size(); j++)
					{
						PieceItem piece = (PieceItem) jsi.vPieces.elementAt(j);
						
						// Blank references are skipped, and the Hashtable keeps each reference to
						// one entry.
						if (piece.ContainerReference.length() > 0
							&& !uniqueRefs.containsKey(piece.ContainerReference))
						{
							uniqueRefs.put(piece.ContainerReference, piece.ContainerReference);
							container.append(piece.ContainerReference);
						}
					} // end of loop through every piece for the job/stop
				}
			} // end of loop through every job/stop
			
			uniqueRefs.clear();
		}
		
		container.setSelectedIndex(0);
	}
	
	/*
	 * True if the container ChoiceBox should be displayed
	 * 		- show defined in nvcfg
	 * 		- scan mode is PU
	 * 		- prompt mode is specified
	 */
	public boolean showContainer()
	{
		boolean show = false;
		
		if (ParameterSet.getInt(ParameterSet.DisplayContainer) == 1
				&& scanMode == MODE_SCAN_ON)
		{
			switch (promptMode)
			{
				case PROMPT_MODE_MATCH_ASK_ADD:
				case PROMPT_MODE_MATCH_AUTO_ADD:
				case PROMPT_MODE_MATCH_ALWAYS_ADD:
					show = true;
					break;
				default:
					show = false;
			}
		}
		
		return show;
	}
	
	/*
	 * Load the Pick Up and Delivery ChoiceBox
	 */
	public void loadJobStopPUAndDL(IChoiceBox cbJobStopPU, IChoiceBox cbJobStopDL)
	{
		if (scanMode == MODE_SCAN_ON)
		{
			loadJobStopPUAndDL_ScanOn(cbJobStopPU, cbJobStopDL);
		}
		else // scanmode == off
		{
			loadJobStopPUAndDL_ScanOff(cbJobStopPU, cbJobStopDL);
		}
	}
	
	/*
	 * Load the Delivery ChoiceBox only for scan off mode
	 * 		- All of the piece's PickUp is determine when a delivery is selected
	 */
	private void loadJobStopPUAndDL_ScanOff(IChoiceBox cbJobStopPU, IChoiceBox cbJobStopDL)
	{
		// clear the choice boxes
		cbJobStopPU.deleteAll();
		cbJobStopDL.deleteAll();
		
		// Scan-off delivery entries hold the plain job stop index as an Integer. The PU box stays
		// empty.
		for (int i = 0; i < appData.vJobStops.size(); i++)
		{
			JobStopItem dl = (JobStopItem) appData.vJobStops.elementAt(i);
			
			if (dl.vStopIndex == appData.iStopIndex)
			{
				StopItem stop = (StopItem) appData.vStops.elementAt(dl.vStopIndex);
				
				cbJobStopDL.append(stop.getName(), new Integer(i));
			}
		}
		
		if (cbJobStopDL.size() > 0)
		{
			cbJobStopDL.setSelectedIndex(0);
		}
	}
	
	/*
	 * Load the Pick Up and Delivery ChoiceBox for scan on mode
	 */
	private void loadJobStopPUAndDL_ScanOn(IChoiceBox cbJobStopPU, IChoiceBox cbJobStopDL)
	{
		// clear the choice boxes
		cbJobStopPU.deleteAll();
		cbJobStopDL.deleteAll();
		
		for (int i = 0; i < appData.vJobStops.size(); i++)
		{
			JobStopItem pu = (JobStopItem) appData.vJobStops.elementAt(i);
			
			if (pu.vStopIndex == appData.iStopIndex)
			{
				StopItem suPU = (StopItem) appData.vStops.elementAt(pu.vStopIndex);
				
				String sPUTitle;
				
				// MIDP shows the job number and customer, while other platforms show the stop
				// name.
				if (app.getPlatform() == IApplication.MIDP)
				{
					sPUTitle = pu.JobNumber + "/" + pu.CustomerName;
				}
				else
				{
					sPUTitle = suPU.getName();
				}
				
				int iIndex = cbJobStopPU.append(sPUTitle, new Integer(i));
				
				for (int j = 0; j < appData.vJobStops.size(); j++)
				{
					JobStopItem dl = (JobStopItem) appData.vJobStops.elementAt(j);
					
					// The pickup's own stop is excluded. Only delivery ("D") or both ("B") stops
					// of the same job are offered.
					if (j != i && dl.JobID.equals(pu.JobID)
						&& (dl.StopType.equals("D") || dl.StopType.equals("B")))
					{
						StopItem suDL = (StopItem) appData.vStops.elementAt(dl.vStopIndex);
						
						String sDLTitle;
						
						if (app.getPlatform() == IApplication.MIDP)
						{
							sDLTitle = suDL.getAddress();
						}
						else
						{
							sDLTitle = suDL.getName();
						}
						
						if (dl.Room.length() > 0)
						{
							// Math.min avoids an out-of-range substring when the title is shorter
							// than 12. For example, "Warehouse Building" with Room "4B" becomes
							// "Warehouse Bu, 4B".
							final int shortLength = Math.min(sDLTitle.length(), 12);
							String sDLTitleShort = sDLTitle.substring(0, shortLength);
							
							sDLTitle = sDLTitleShort + ", " + dl.Room;
						}
						
						// Each delivery entry carries two values. intData is the job stop index,
						// read by findCustomerShipToCode and addPiece. objData is the position of
						// its pickup in the PU box, read by setSelectedPU to keep the two boxes in
						// step.
						EcListItem eli = new EcListItem(sDLTitle, j, new Integer(iIndex));
						cbJobStopDL.append(eli);
					}
				}
			}
		}
		
		cbJobStopPU.setSelectedIndex(0);
		
		if (cbJobStopDL.size() > 0)
		{
			cbJobStopDL.setSelectedIndex(cbJobStopDL.size() - 1);
			
			// Since choicebox only fires change event when UI changes
			setSelectedPU(cbJobStopPU, cbJobStopDL);
		}
	}
	
	/*
	 * Load the scanned pieces to the scanned ChoiceBox
	 * 
	 * The pieces are added from bottom to top (so then will be displayed top to bottom)
	 * Only $displayScannedMax can be displayed
	 * The bottom most piece will be selected
	 */
	public void loadScanned(IChoiceBox cbScanned)
	{
		if (cbScanned == null)
		{
			return;
		}
		
		cbScanned.deleteAll();
		
		JobStopItem jsi;
		PieceItem piece;
		
		// Job stops and pieces are walked newest first and each one is inserted at 0, so the box
		// reads oldest to newest. For example, with a maximum of 10 and 15 qualifying pieces, only
		// the last 10 in stop order are shown.
		for (int i = appData.vJobStops.size() - 1; i >= 0; i--)
		{
			if (cbScanned.size() >= displayScannedMax)
			{
				break;
			}
			
			jsi = (JobStopItem) appData.vJobStops.elementAt(i);
			
			if (jsi.vStopIndex == appData.iStopIndex)
			{
				for (int j = jsi.vPieces.size() - 1; j >= 0; j--)
				{
					if (cbScanned.size() >= displayScannedMax)
					{
						break;
					}
					
					piece = (PieceItem) jsi.vPieces.elementAt(j);
					
					if (scanMode == MODE_SCAN_ON)
					{
						// Scan-on mode lists pickups with status "+". Scan-off mode lists
						// deliveries with status "-".
						if (piece.PieceAction.equals("P") && piece.PieceActionStatus.equals("+"))
						{
							cbScanned.insert(0, piece.Reference, piece);
						}
					}
					else
					{
						if (piece.PieceAction.equals("D") && piece.PieceActionStatus.equals("-"))
						{
							cbScanned.insert(0, piece.Reference, piece);
						}
					}
				}
			}
		}
		
		// select the last entry
		if (cbScanned.size() > 0)
		{
			cbScanned.setSelectedIndex(cbScanned.size() - 1);
		}
	}
	
	public void setSelectedPU(IChoiceBox cbPU, IChoiceBox cbDL)
	{
		if (cbPU == null || cbDL == null)
		{
			return;
		}
		
		Object dlSelectedObject = cbDL.getSelectedObject();
		
		if (dlSelectedObject == null || !(dlSelectedObject instanceof EcListItem))
		{
			return;
		}
		
		EcListItem eli = (EcListItem) dlSelectedObject;
		
		// Only an exact Integer object is accepted as the pickup position.
		if (eli.objData == null || eli.objData.getClass() != Integer.class)
		{
			return;
		}
		
		Integer iPUIndex = (Integer) eli.objData;
 
		if (cbPU.getSelectedIndex() != iPUIndex.intValue())
		{
			cbPU.setSelectedIndex(iPUIndex.intValue());
		}
	}
	
	/*
	 * Selects the entry in the delivery choice box that matches the piece after scan activity
	 */
	protected boolean setSelectedDL(IChoiceBox cbPU, IChoiceBox cbDL, ITextField tfPieceReference, boolean bSelectLastOnMiss)
	{
		boolean bFoundMatch = true;
		
		int lastPos = cbDL.size() - 1;
		
		String piecesShipToCode = "";
		boolean bFindShipTo = true;
		
		String pieceReference = tfPieceReference.getText();
		IRegularExpression regExp = ParameterSet.getCurrent().getShiptoRegExp();
		
		// check for "./" pattern - "manual" shipto code entry (for scan on only)
		if ((scanMode == MODE_SCAN_ON) && (pieceReference.startsWith("./")))
		{
			// Everything after "./" is taken as the shipto code.
			piecesShipToCode = pieceReference.substring(2);
		}
		//***************************************************************************
		// BEGIN - Default logic to compute shipto
		//***************************************************************************
		else if (regExp != null)
		{
			IRegularExpressionMatch regExpMatch = regExp.match(pieceReference);
			if (regExpMatch != null)
			{
				String shipTo = regExpMatch.getSubMatch(1);
				if (shipTo != null)
				{
					piecesShipToCode = shipTo;
				}
			}
		}
		//***************************************************************************
		// END - Default logic to compute shipto
		//***************************************************************************
		else if (pieceReference.startsWith("CX"))
		{
			// The shipto code sits between "+D" and the next "+I". For example, "CX12+DAB45+I9"
			// yields "AB45". An empty code (iEnd of 0) is left blank.
			int iStart = pieceReference.indexOf("+D");
			
			if (iStart > 0)
			{
				String sRemainder = pieceReference.substring(iStart + 2);
				
				int iEnd = sRemainder.indexOf("+I");
				
				if (iEnd > 0)
				{
					piecesShipToCode = sRemainder.substring(0, iEnd);
				}
			}
		}
		else if (pieceReference.startsWith("TL"))
		{
			// The shipto code sits between the prefix and the first "$". For example, "TL7788$X"
			// yields "7788". iEnd must exceed 2, so an empty code is not taken.
			int iEnd = pieceReference.indexOf("$");
			
			if (iEnd > 2)
			{
				piecesShipToCode = pieceReference.substring(2, iEnd);
			}
		}
		else if (pieceReference.length() == 24)
		{
			// For a 24-character reference, the shipto code is the last four characters.
			piecesShipToCode = pieceReference.substring(20);
		}
		else
		{
			bFindShipTo = false;
		}
		
		// The selection is captured before any change so that an automatic move can be detected.
		// Any move clears bAutoAdd, so AUTO_ADD mode asks again for the new delivery stop.
		int iSelection = cbDL.getSelectedIndex();
		
		if (bFindShipTo)
		{
			int index = findCustomerShipToCode(piecesShipToCode, cbDL);
			
			if (index >= 0)
			{
				cbDL.setSelectedIndex(index);
				
				if (iSelection != index)
				{
					bAutoAdd = false;
				}
				
				// Since choicebox only fires change event when UI changes
				if (scanMode == MODE_SCAN_ON)
				{
					setSelectedPU(cbPU, cbDL);
				}
				
				// Manual shipto entry is consumed once a delivery stop matched
				if (pieceReference.startsWith("./"))
				{
					tfPieceReference.setText("");
					
					if (iSelection != index)
					{
						app.showOkDialog(ApplicationData.DIALOG_DIFF_DL_STOP_SELECTED, null, "A different delivery stop has been automatically selected.");
					}
				}
			}
			else // (index < 0)
			{
				// The dialog appears only for a new reference. Repeating the same reference falls
				// through to the select-last branch. previousPieceReference is taken from the
				// field after it may have been cleared, so a cleared field stores "" and the next
				// scan prompts again.
				if (!pieceReference.equals(previousPieceReference))
				{
					if (ParameterSet.getInt(ParameterSet.RequireShiptoMatch) == 1)
					{
						app.showOkDialog(ApplicationData.DIALOG_NO_MATCHING_SHIPTO, null, "No matching ShipTo code found.  Piece will NOT be added.");
						tfPieceReference.setText("");
					}
					else
					{
						app.showOkDialog(ApplicationData.DIALOG_NO_MATCHING_SHIPTO, null, "No matching ShipTo code found.  Please select the correct delivery stop.");
						
						// Scan our failover jobstopindex in cbPU
						Integer ijsi = (Integer) cbPU.getSelectedObject();
						// This is the failover for an unmatched shipto. If the selected pickup is
						// not the first job stop of its job, the last delivery entry is selected,
						// and focus then moves to the delivery box for a manual choice.
						JobStopItem jsi = (JobStopItem) appData.vJobStops.elementAt(ijsi);
						JobInfo ji = appData.getJob(jsi.JobID);
						if (ji != null)
						{
							JobStopInfo jsip = ji.getFirstJobStop(appData);
							if (!jsi.JobStopID.equals(jsip.JobStopID))
							{
								cbDL.setSelectedIndex(lastPos);
							}
						}
						
						cbDL.requestFocus(app);
					}
					
					// Returning false stops interpretPieceReference from processing the reference,
					// whether or not a ShipTo match is required.
					bFoundMatch = false;
				}
				else if (bSelectLastOnMiss)
				{
					cbDL.setSelectedIndex(lastPos);
					
					if (iSelection != lastPos)
					{
						bAutoAdd = false;
					}
					
					// Since choicebox only fires change event when UI changes
					if (scanMode == MODE_SCAN_ON)
					{
						setSelectedPU(cbPU, cbDL);
					}
				}
			}
		}
		else if (bSelectLastOnMiss)
		{
			cbDL.setSelectedIndex(lastPos);
			
			if (iSelection != lastPos)
			{
				bAutoAdd = false;
			}
			
			// Since choicebox only fires change event when UI changes
			if (scanMode == MODE_SCAN_ON)
			{
				setSelectedPU(cbPU, cbDL);
			}
		}
		
		// The reference text is recorded for the repeat check above.
		previousPieceReference = tfPieceReference.getText();
		
		return bFoundMatch;
	}
	
	/*
	 * Finds the supplied customer shipto code and returns the matching shipto code index in the ChoiceBox that contains all shipto codes for the selected PU
	 */
	protected int findCustomerShipToCode(String customerShipToCode, IChoiceBox cbDL)
	{
		int result = -1;

		// An empty code never matches. A bare "./" or an empty regex group therefore goes through
		// the miss handling in setSelectedDL.
		if (customerShipToCode.length() > 0)
		{
			for (int index = 0; index < cbDL.size(); index++)
			{
				// Entries hold the jobstopindex either in an EcListItem or as a plain Integer
				int iJSI = -1;
				Object oDLInfo = cbDL.getObject(index);
				if (oDLInfo instanceof EcListItem) {
					// Fetch the jobstopindex stored with EcListItem
					iJSI = ((EcListItem) oDLInfo).intData;
				} else if (oDLInfo instanceof Integer) {
					// Fetch the jobstopindex stored with Integer
					iJSI = (Integer) oDLInfo;
				} else {
					iJSI = -1;
				}
				
				// Entries whose object is neither an EcListItem nor an Integer get -1 and are
				// skipped by this range check. The first matching entry wins.
				if ((0 <= iJSI) && (iJSI < appData.vJobStops.size())) {
					JobStopItem jsiFound = (JobStopItem) appData.vJobStops.elementAt(iJSI);
					if (jsiFound.CustomerShipToCode.equals(customerShipToCode)) {
						result = index;
						break;
					}
				}
			}
		}

		return result;
	}
	
	/*
	 * Processes the piece reference according to the current prompt mode
	 */
	public void enterButtonPressed(boolean bFromBarcodeScanner, ITextField tfPieceReference, String sAddtoContainer, IChoiceBox cbPieceType, IChoiceBox cbPackageType,
					IChoiceBox cbJobStopPU, IChoiceBox cbJobStopDL, IChoiceBox cbScanned, IChoiceBox cbEventType, IFocusable widget)
	{
		// Calls that enter the same text field run one at a time, so a scanner entry and a key
		// press cannot interleave on one reference.
		synchronized (tfPieceReference)
		{
			if (!showContainer())
			{
				// A null container is passed on whenever the container box is not shown.
				sAddtoContainer = null;
			}
			
			switch (this.promptMode)
			{
				/*
				 * Adds piece immediately
				 */
				case PROMPT_MODE_MATCH:
					this.addPiece(false, bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType);
					
					// Scanner input returns to the scan-match state with the current modes. Manual
					// input goes on to the send-data check.
					if (bFromBarcodeScanner)
					{
						int[] loadParams = {this.scanMode, this.promptMode};
						
						this.app.transitionState(StateMachine.SCAN_MATCH_STATE, loadParams);
					}
					else
					{
						this.app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
					}
					
					break;
					
				/*
				 * Processes the piece reference directly
				 */
				case PROMPT_MODE_ADD:
					this.processScanOnOff(bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType,
						widget);
					break;
					
				/*
				 * Interprets piece count commands before processing the piece reference
				 */
				case PROMPT_MODE_MATCH_ASK_ADD:
				case PROMPT_MODE_MATCH_AUTO_ADD:
				case PROMPT_MODE_MATCH_ALWAYS_ADD:
					this.interpretPieceReference(bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType,
						widget);
					break;
					
				default:
					if (widget != null)
					{
						widget.requestFocus(app);
					}
			}
		}
	}
	
	/*
	 * Interpreting piece reference for ADD piece screens only
	 * 
	 * Commands:
	 * 		1
	 * 		10
	 */
	public void interpretPieceReference(boolean bFromBarcodeScanner, ITextField tfPieceReference, String sAddtoContainer, IChoiceBox cbPieceType, IChoiceBox cbPackageType,
					IChoiceBox cbJobStopPU, IChoiceBox cbJobStopDL, IChoiceBox cbScanned, IChoiceBox cbEventType, IFocusable widget)
	{
		/*
		 * Determine if commands are allowed in the piece reference field
		 */
		String sPieceRef = tfPieceReference.getText();
		int iPieceCommand = 0;
		
		if (ParameterSet.getInt(ParameterSet.AutoGeneratePieces) > 0)
		{
			try
			{
				// See how many piece to add/select
				int iNumPiece = Integer.parseInt(sPieceRef);
				
				// Only 1 to 999 counts as a command. "0", "1000", "-3" and text that parseInt
				// rejects (including " 5") are handled as normal references.
				if (0 < iNumPiece && iNumPiece < 1000)
				{
					switch (ParameterSet.getInt(ParameterSet.AutoGeneratePieces))
					{
						case 1:
						
							/*
							 * "This checkbox sets the number of pieces added or autoselected to what was scanned or manually entered."
							 */
							iPieceCommand = iNumPiece;
							break;
							
						case 2:
						
							/*
							 * "This checkbox sets the number of pieces added or autoselected equal to 1."
							 */
							iPieceCommand = 1;
							break;
							
						default:
							break;
					}
				}
			}
			catch (NumberFormatException nfx)
			{
			}
		}
		
		// Success
		if (iPieceCommand > 0)
		{
			// Piece action will be set to pickup since piece action
			// is determined by PUorDL scan mode and not by screen
			
			if (this.scanMode == MODE_SCAN_ON)
			{
				// Add mulitple pieces
				for (int i = 0; i < iPieceCommand; i++)
				{
					// addPiece clears the field after each piece. Mode 2 still reads the entered
					// count because its loop runs once.
					this.addPiece(true, false, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType);
				}
			}
			else if (this.scanMode == MODE_SCAN_OFF)
			{
				// select multiple pieces
				int iNumSelected = 0;
				
				for (int i = 0; i < appData.vJobStops.size() && iNumSelected < iPieceCommand; i++)
				{
					JobStopItem dl = (JobStopItem) appData.vJobStops.elementAt(i);
					
					if (dl.vStopIndex == appData.iStopIndex)
					{
						for (int j = 0; j < dl.vPieces.size() && iNumSelected < iPieceCommand; j++)
						{
							PieceItem dlpiece = (PieceItem) dl.vPieces.elementAt(j);
							
							if (!dlpiece.Reference.endsWith(AUTOGEN_STRING)
								|| !dlpiece.PieceAction.equals("D")
								|| !dlpiece.PieceActionStatus.equals(""))
							{
								continue;
							}
							
							boolean bMatchPieces = true;
							
							// if the scan piece format is 2 then make sure number of
							// pieces match
							if (ParameterSet.getInt(ParameterSet.AutoGeneratePieces) == 2)
							{
								// The comparison is on the exact text, so entering "05" does not
								// match a piece whose Pieces is "5".
								bMatchPieces = dlpiece.Pieces.equals(sPieceRef);
							}
							
							if (bMatchPieces)
							{
								// Select from the autogen list
								dlpiece.setScanned(true, false);
								dlpiece.PieceActionStatusSource = "Auto";
								
								this.createEvent(cbEventType, dl, dlpiece);
								
								appData.bStopDataChanged = true;
								
								iNumSelected++;
							}
						} // for each autogen piece in dl
					} // if dl for current stop
				} // for each dl
			} // if scan mode off
			
			tfPieceReference.setText("");
		} // if valid command
		else
		{
			if (this.scanMode == MODE_SCAN_ON)
			{
				/*
				 * Interpret piece reference normally after selecting a shipto code
				 */
				if (setSelectedDL(cbJobStopPU, cbJobStopDL, tfPieceReference, false))
				{
					this.processScanOnOff(bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType,
						widget);
				}
			}
			else
			{
				this.processScanOnOff(bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType, widget);
			}
		}
	}
	
	/*
	 * Process the supplied piece reference in the context of the current scan mode and prompt mode
	 * 
	 * If the piece reference matches exactly the piece, the piece will be selected
	 * 
	 * If no match is found then
	 * - Prompt user (if possible)
	 * - Show piece not found dialog
	 */
	public void processScanOnOff(boolean bFromBarcodeScanner, ITextField tfPieceReference, String sAddtoContainer, IChoiceBox cbPieceType, IChoiceBox cbPackageType,
					IChoiceBox cbJobStopPU, IChoiceBox cbJobStopDL, IChoiceBox cbScanned, IChoiceBox cbEventType, IFocusable widget)
	{
		// Get piece reference and trim it
		String sPieceReference = tfPieceReference.getText().trim();
		
		// Continue if we have a reference
		if (sPieceReference.length() > 0)
		{
			String sMessage = null;
			
			int itemCodeModeResult = matchReference(sPieceReference, sAddtoContainer, bFromBarcodeScanner, cbEventType, cbPieceType, cbScanned);
			
			switch (itemCodeModeResult)
			{
				// VALID REFERENCE
				case PIECE_NOT_FOUND:
				{
					// Process the piece reference
					switch (this.promptMode)
					{
						// Add piece immediately after processing the item code
						case PROMPT_MODE_ADD:
						case PROMPT_MODE_MATCH_ALWAYS_ADD:
						{
							this.addPiece(false, bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType);
							
							if (widget != null)
							{
								widget.requestFocus(app);
							}
						}
						break;
						
						// Ask before adding the piece
						case PROMPT_MODE_MATCH_ASK_ADD:
						{
							this.askAddPiece(bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType, widget);
						}
						break;
						
						// Same as "Add & Ask" but if yes is pressed to previous dialog regardless
						case PROMPT_MODE_MATCH_AUTO_ADD:
						{
							// bAutoAdd is set by a Yes answer in this mode and cleared when
							// setSelectedDL moves the delivery selection. After one Yes, later
							// unknown pieces are added without asking until the delivery stop
							// changes.
							if (bAutoAdd)
							{
								this.addPiece(false, bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType);
								
								if (widget != null)
								{
									widget.requestFocus(app);
								}
							}
							else
							{
								this.askAddPiece(bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType, widget);
							}
						}
						break;
						
						default:
						{
						}
					}
				}
				break;
				
				// PIECE SELECTED
				case PROCESSED_PIECE:
				{
					tfPieceReference.setText("");
					
					if (widget != null)
					{
						widget.requestFocus(app);
					}
				}
				break;
				
				// PIECE ALREADY PROCESSED
				case PIECE_ALREADY_PROCESSED:
				{
					IOneButtonAlertListener listener = new IOneButtonAlertListener()
					{
						public void buttonOnePressed(Object source)
						{
							if (widget != null)
							{
								widget.requestFocus(app);
							}
						}
					};
					
					// Play the piece already processed sound
					String nvsoundPieceAlreadyProcessed = "MobileNvcfgSoundScan" + (this.scanMode == MODE_SCAN_ON ? "On" : "Off") + "PieceAlreadyProcessed";
					app.getDevice().playSound((String) appData.hNvConfig.get(nvsoundPieceAlreadyProcessed), 0);
					sMessage = new StringBuffer().append("Piece already processed: '").append(sPieceReference).append("'").toString();
					app.showOkDialog(ApplicationData.DIALOG_PIECE_ALREADY_PROCESSED, null, sMessage, listener);
					tfPieceReference.setText("");
				}
				break;
				
				// PIECE ALREADY PENDING
				case NO_DUPLICATES:
				{
					// In scan-off mode this result does nothing, and the reference stays in the
					// field.
					if (this.scanMode == MODE_SCAN_ON)
					{
						IOneButtonAlertListener listener = new IOneButtonAlertListener()
						{
							public void buttonOnePressed(Object source)
							{
								if (widget != null)
								{
									widget.requestFocus(app);
								}
							}
						};
						
						sMessage = "Piece already exists.  No duplicates are allowed";
						app.showOkDialog(ApplicationData.DIALOG_PIECE_NO_DUPLICATES, null, sMessage, listener);
						tfPieceReference.setText("");
					}
				}
				break;
				
				// INVALID PIECE FORMAT
				case PIECE_FORMAT_INVALID:
				{
					sMessage = "Invalid piece format for selected piece type";
					app.showOkDialog(ApplicationData.DIALOG_PIECE_FORMAT_INVALID, null, sMessage);
					tfPieceReference.setText("");
				}
				break;
				
				default:
			}
		} // if piece reference length > 0
	} // end of processScan
	
	
	/*
	 * Returns the dialog listener for the processScan method
	 * 
	 * When calling this method you must update bDisplayingDialog accordingly
	 */
	public ITwoButtonAlertListener getAskAddPieceListener(final boolean bFromBarcodeScanner, final ITextField tfPieceReference, final String sAddtoContainer, final IChoiceBox cbPieceType,
					final IChoiceBox cbPackageType, final IChoiceBox cbJobStopPU, final IChoiceBox cbJobStopDL, final IChoiceBox cbScanned, final IChoiceBox cbEventType,
					final IFocusable widget)
	{
		ITwoButtonAlertListener result = new ITwoButtonAlertListener()
		{
		
			public void buttonOnePressed(Object source)
			{
				// Only AUTO_ADD remembers the Yes. Both buttons reset bDisplayingDialog.
				if (promptMode == PROMPT_MODE_MATCH_AUTO_ADD)
				{
					bAutoAdd = true;
				}
				
				addPiece(false, bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned, cbEventType);
				bDisplayingDialog = false;
				
				if (widget != null)
				{
					widget.requestFocus(app);
				}
			}
			
			public void buttonTwoPressed(Object source)
			{
				// Play the piece not found sound for the scan mode
				String nvsoundNotFound = "MobileNvcfgSoundScan" + (scanMode == MODE_SCAN_ON ? "On" : "Off") + "PieceNotFound";
				app.getDevice().playSound((String) appData.hNvConfig.get(nvsoundNotFound), 2);
				app.showOkDialog(ApplicationData.DIALOG_PIECE_NOT_FOUND, null, "Piece Not Found");
				tfPieceReference.setText("");
				bDisplayingDialog = false;
				
				if (widget != null)
				{
					widget.requestFocus(app);
				}
			}
		};
		
		return result;
	}
	
	protected void askAddPiece(final boolean bFromBarcodeScanner, final ITextField tfPieceReference, final String sAddtoContainer, final IChoiceBox cbPieceType, final IChoiceBox cbPackageType,
					final IChoiceBox cbJobStopPU, final IChoiceBox cbJobStopDL, final IChoiceBox cbScanned, final IChoiceBox cbEventType, final IFocusable widget)
	{
		this.bDisplayingDialog = true;
		
		// SHOW THE ADD/NOT FOUND DIALOG
		ITwoButtonAlertListener listener = getAskAddPieceListener(bFromBarcodeScanner, tfPieceReference, sAddtoContainer, cbPieceType, cbPackageType, cbJobStopPU, cbJobStopDL, cbScanned,
			cbEventType, widget);
		
		// Show the ask add dialog
		String msg = "Do you want to add piece '" + tfPieceReference.getText() + "' to this stop?";
		
		// In AUTO_ADD mode a Yes also covers later pieces, so the message names no single piece.
		if (this.promptMode == PROMPT_MODE_MATCH_AUTO_ADD)
		{
			msg = "Do you want to add pieces to this stop?";
		}
		
		String nvsoundAskAddPiece = "MobileNvcfgSoundScan" + (this.scanMode == MODE_SCAN_ON ? "On" : "Off") + "AskAddPiece";
		app.getDevice().playSound((String) appData.hNvConfig.get(nvsoundAskAddPiece), 1);
		app.showDialog(ApplicationData.DIALOG_ASK_ADD_PIECE, "Piece Not Found", msg, "Yes", "No", listener, new Boolean(bFromBarcodeScanner));
	}
	

	public void addPiece(boolean bAutoId, boolean bFromBarcode, ITextField tfPieceReference, String sAddToContainer, IChoiceBox cbPieceType, IChoiceBox cbPackageType, IChoiceBox cbJobStopPU,
					IChoiceBox cbJobStopDL, IChoiceBox cbScanned, IChoiceBox cbEventType)
	{
		// Create the piece item
		PieceItem piece = new PieceItem(appData, "");
		
		// Piece action
		piece.PieceAction = this.scanModePieceAction;

		piece.Reference = tfPieceReference.getText();
		
		// Container Ref
		this.setContainerReference(piece, sAddToContainer);
		piece.setScanned(true, bFromBarcode);
		piece.bMobileAdded = true;
		
		// Piece Type
		if (cbPieceType != null)
		{
			int index = cbPieceType.getSelectedIndex();
			
			if (index >= 0)
			{
				// The selected index maps straight into getPieceTypes(), because loadPieceType
				// appends the types in that same order.
				PieceTypeItem pt = (PieceTypeItem) ParameterSet.getCurrent().getPieceTypes().elementAt(index);
				piece.PieceTypeID = pt.PieceTypeID;
				
				// The warning appears only in scan-off mode, for a type that requires a return,
				// when the current stop is not the last stop. The piece is still added.
				if (this.scanMode == MODE_SCAN_OFF
					&& pt.RequireReturn.equals("1")
					&& appData.iStopIndex != appData.vStops.size() - 1)
				{
					app.showOkDialog(ApplicationData.DIALOG_REQUIRES_RETURN, null, "Requires Return");
				}
			}
		}
		
		// Default to configured piece type if required
		if (piece.PieceTypeID.trim().length() == 0)
		{
			piece.PieceTypeID = ParameterSet.get(ParameterSet.PieceType);
		}
		
		// Package Type
		if (cbPackageType != null)
		{
			int index = cbPackageType.getSelectedIndex();
			
			if (index >= 0)
			{
				// The index maps into getPackageTypes() in the same order loadPackageType uses.
				PackageTypeItem pt = (PackageTypeItem) ParameterSet.getCurrent().getPackageTypes().elementAt(index);
				piece.PackageTypeID = pt.PackageTypeID;
			}
		}
		
		// Default to configured package type if required
		if (piece.PackageTypeID.trim().length() == 0)
		{
			piece.PackageTypeID = ParameterSet.get(ParameterSet.PackageType);
		}
		
		
		// Job Stop Choice Box
		IChoiceBox cbJobStop = (this.scanMode == MODE_SCAN_ON ? cbJobStopPU : cbJobStopDL);
		
		int ijsi = -1;
		Object oJSIObject = null;
		
		if (cbJobStop != null)
		{
			oJSIObject = cbJobStop.getSelectedObject();
		}
		
		// Without an Integer selection, the first job stop at the current stop is used.
		if (oJSIObject == null || !(oJSIObject instanceof Integer))
		{
			for (int i = 0; i < appData.vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem) appData.vJobStops.elementAt(i);
				
				if (jsi.vStopIndex == appData.iStopIndex)
				{
					ijsi = i;
					break;
				}
			}
		}
		else
		{
			ijsi = ((Integer) oJSIObject).intValue();
		}
		
		// In scan-on mode ijsi is later reassigned to the delivery index, but jsi is not re-read.
		// The piece is therefore stored under this pickup job stop, and only JobStopIDs points at
		// the delivery.
		JobStopItem jsi = (JobStopItem) appData.vJobStops.elementAt(ijsi);
		
		if (this.scanMode == MODE_SCAN_ON)
		{
			// Job Stop Id
			if (cbJobStopDL != null)
			{
				Object oSpecifiedStopIndex = cbJobStopDL.getSelectedObject();
				
				if (oSpecifiedStopIndex != null && oSpecifiedStopIndex instanceof EcListItem)
				{
					ijsi = ((EcListItem) oSpecifiedStopIndex).intData;
					piece.JobStopIDs = ((JobStopItem) appData.vJobStops.elementAt(ijsi)).JobStopID;
				}
			}
			
			// Auto-generated piece reference
			if (bAutoId)
			{
				piece.PieceActionStatusSource = "Auto";
				
				if (jsi != null)
				{
					piece.Reference = new StringBuffer().append(jsi.OrderNumber).append("-").append(jsi.JobStopSequence).append("-").append(jsi.vPieces.size()).append(AUTOGEN_STRING).toString();
				}
				else
				{
					piece.Reference = AUTOGEN_STRING;
				}
				
				// See how many pieces to add
				if (ParameterSet.getInt(ParameterSet.AutoGeneratePieces) == 2)
				{
					try
					{
						int iNumPiece = Integer.parseInt(tfPieceReference.getText());
						
						if (0 < iNumPiece && iNumPiece < 1000)
						{
							piece.Pieces = Integer.toString(iNumPiece);
						}
					}
					catch (NumberFormatException nfx)
					{
					}
				}
			}
		} // end of if scan mode on
		
		// Create the screen event
		this.createEvent(cbEventType, jsi, piece);
		
		// Add to job stop
		jsi.vPieces.addElement(piece);
		
		// Indicate stop data changed
		appData.bStopDataChanged = true;
		
		// Add and select the piece on the scanned list
		this.addToScanned(cbScanned, piece);
		
		// Clear the piece reference
		tfPieceReference.setText("");
	}
	
	public void addToScanned(IChoiceBox cbScanned, PieceItem piece)
	{
		if (cbScanned == null || piece == null)
		{
			return;
		}
		
		cbScanned.append(piece.Reference, piece);
		
		// can get to be too many added here
		while (cbScanned.size() > this.displayScannedMax)
		{
			cbScanned.delete(0);
		}
		
		cbScanned.setSelectedIndex(cbScanned.size() - 1);
	}
	
	public void unscanSelectedPiece(IChoiceBox cbScanned)
	{
		if (cbScanned != null)
		{
			Object selectedObject = cbScanned.getSelectedObject();
			
			if (selectedObject != null && selectedObject instanceof PieceItem)
			{
				// Remove the object if it was mobile added
				try
				{
					PieceItem piece = (PieceItem) selectedObject;
					
					// Mobile added
					if (piece.bMobileAdded)
					{
						// Remove the piece from the job stop
						for (int i = 0; i < appData.vJobStops.size(); i++)
						{
							JobStopItem js = (JobStopItem) appData.vJobStops.elementAt(i);
							
							if (js.vStopIndex == appData.iStopIndex)
							{
								for (int j = 0; j < js.vPieces.size(); j++)
								{
									if (selectedObject == js.vPieces.elementAt(j))
									{
										js.vPieces.removeElementAt(j);
									}
								}
							}
						}
					}
					else
					{
						((PieceItem) selectedObject).setScanned(false, false);
					}
					
					// Remove the piece from the scanned screen
					cbScanned.delete(cbScanned.getSelectedIndex());
					
					// Select last element
					if (cbScanned.size() > 0)
					{
						cbScanned.setSelectedIndex(cbScanned.size() - 1);
					}
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}
		}
	}
}
