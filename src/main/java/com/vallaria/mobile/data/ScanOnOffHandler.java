/*
 * Handles scanned piece references at the current stop, either picking pieces up (scan on) or
 * delivering them (scan off). matchReference searches the job stops whose vStopIndex equals
 * appData.iStopIndex in stages: container reference, exact piece reference, prefix matching for
 * pickups, a format check against the selected piece type, and optional renaming of pieces named
 * after the order number. Matching pieces are marked scanned and may be renamed or copied into
 * other job stops. processScanOnOff reads the text field, runs the match and answers the result
 * code with sounds, dialogs and state transitions. checkAllPiecesScanned then moves on to sending
 * data, or first asks for confirmation when open pieces remain.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ITextField;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;
import com.vallaria.mobile.ui.IUI;

public class ScanOnOffHandler extends DataHandler {
	/**
	 * The scan mode decides which piece action is worked on and which status a processed piece
	 * receives.
	 */
	public static final int MODE_SCAN_OFF = 0, MODE_SCAN_ON = 1;
	/**
	 * In processScanOnOff every prompt mode except PROMPT_MODE_MATCH_NEVER_ADD offers to add an
	 * unknown piece; NEVER_ADD only reports it.
	 */
	public static final int PROMPT_MODE_MATCH = 0, PROMPT_MODE_ADD = 1;
	public static final int PROMPT_MODE_MATCH_ASK_ADD = 2;
	public static final int PROMPT_MODE_MATCH_AUTO_ADD = 3;
	public static final int PROMPT_MODE_MATCH_ALWAYS_ADD = 4;
	public static final int PROMPT_MODE_MATCH_NEVER_ADD = 5;
	/**
	 * Result codes returned by matchReference and dispatched by processScanOnOff.
	 */
	public static final int PIECE_NOT_FOUND = 0, PROCESSED_PIECE = 1, PIECE_ALREADY_PROCESSED = 2, NO_DUPLICATES = 3, PIECE_FORMAT_INVALID = 4;
	
	public IUI ui;
	protected CreateEventHandler createEventHandler;
	protected int scanMode, promptMode;
	protected String scanModePieceAction, scanModePieceActionStatus;
	public boolean bAutoAdd = false;
	
	public ScanOnOffHandler(IApplication app, IUI ui, int scanMode, int promptMode) {
		super(app);
		this.ui = ui;
		this.scanMode = scanMode;
		this.promptMode = promptMode;
		// Scan on handles pickup pieces ("P") and scan off handles delivery pieces ("D"). A piece
		// with an empty PieceActionStatus is still open, and "+" or "-" marks it as done in the
		// matching mode.
		scanModePieceAction = scanMode == MODE_SCAN_ON ? "P" : "D";
		scanModePieceActionStatus = scanMode == MODE_SCAN_ON ? "+" : "-";
	}
	
	/**
	 * Created on first use and reused afterwards.
	 */
	public CreateEventHandler getCreateEventHandler() {
		if (createEventHandler == null)
			createEventHandler = new CreateEventHandler(app);
		return createEventHandler;
	}
	
	/**
	 * Each mode has its own parameter, and only the value 1 enables events; a scanMode outside the
	 * two constants leaves this false.
	 */
	public boolean allowCreateEvent() {
		boolean bAllow = false;
		switch (scanMode) {
		case MODE_SCAN_ON:
			bAllow = ParameterSet.getInt(ParameterSet.CreateEventsPickup) == 1;
			break;
		case MODE_SCAN_OFF:
			bAllow = ParameterSet.getInt(ParameterSet.CreateEventsDelivery) == 1;
			break;
		}
		return bAllow;
	}
	
	/**
	 * processScanOnOff passes a null event box, so events are only created for callers that supply
	 * one.
	 */
	protected void createEvent(IChoiceBox eventBox, JobStopItem jobStop, PieceItem piece) {
		// Skip when disabled or when any parameter is missing
		if (!allowCreateEvent() || eventBox == null || jobStop == null || piece == null)
			return;
		// Automatically create event if enabled
		getCreateEventHandler().addEvent("", "", eventBox,
			jobStop.getAddress(), "", jobStop.JobStopID, piece.Reference, null);
	}
	
	public String getTitle() {
		// Assumes iStopIndex is a valid index into vStops.
		StopItem stop = (StopItem)appData.vStops.elementAt(appData.iStopIndex);
		return stop.getAddress();
	}
	
	/**
	 * Returning false here makes setContainerReference a no-op that returns false unless a
	 * subclass overrides this.
	 */
	public boolean showContainer() {
		return false;
	}
	
	/**
	 * Returns true only when the container was assigned. For example, a piece already in container
	 * "C1" scanned with cnr "C2" keeps "C1", plays a warning and shows a dialog; with cnr "C1" or
	 * an empty container reference on the piece, "C1" is stored.
	 */
	protected boolean setContainerReference(PieceItem piece, String cnr) {
		boolean bContainerOK = false;
		
		if (showContainer() && cnr != null) {
			cnr = cnr.trim();
			// The two selection constants are list placeholders, not real container references, so
			// they are rejected like an empty value.
			if (cnr.length() > 0 && !cnr.equals(ApplicationData.SELECTION_NONE) && !cnr.equals(ApplicationData.SELECTION_NEW)) {
				bContainerOK = true;
				// If piece already has container reference, then it must be the same as the selected container reference
				if (piece.ContainerReference != null && piece.ContainerReference.length() > 0)
					bContainerOK = piece.ContainerReference.equals(cnr);
				if (bContainerOK) {
					// Sound names come from hNvConfig, so a missing key passes null to playSound.
					app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundAddPieceToContainer"),
						ApplicationData.ALERT_ALARM);
					piece.ContainerReference = cnr;
				}
				else {
					app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundCannotOverrideContainer"),
						ApplicationData.ALERT_WARNING);
					String sMsg = "Piece '" + piece.Reference + "' belongs in container '" + piece.ContainerReference + "'";
					app.showOkDialog(ApplicationData.DIALOG_CANNOT_OVERRIDE_CONTAINER, "Cannot Override Container", sMsg);
				}
			}
		}
		return bContainerOK;
	}
    
	/** Matches a scanned reference against the pieces of the current stop and returns the match result. */
	public int matchReference(String r, String cnr, boolean bFromBarcodeScanner,
		IChoiceBox eventBox, IChoiceBox pieceTypeBox, IChoiceBox scannedBox) {
		// An empty reference skips every stage and returns PIECE_NOT_FOUND. Each later stage runs
		// only while the result is still PIECE_NOT_FOUND.
		int iResult = PIECE_NOT_FOUND;
		
		if (r.length() > 0) {
			JobStopItem js = null;
			PieceItem piece = null;
			
			// Container reference is checked first
			for (int i = 0; i < appData.vJobStops.size(); ++i) {
				js = (JobStopItem)appData.vJobStops.elementAt(i);
				if (js.vStopIndex == appData.iStopIndex) {
					for (int j = 0; j < js.vPieces.size(); ++j) {
						piece = (PieceItem)js.vPieces.elementAt(j);
						// The container stage does not stop at the first hit, so one container
						// scan marks every open piece of this mode in that container. The
						// comparison is case-insensitive against the trimmed container reference.
						if (piece.ContainerReference.trim().equalsIgnoreCase(r)
							&& piece.PieceAction.equals(scanModePieceAction)
							&& piece.PieceActionStatus.equals(""))
						{
							piece.setScanned(true, bFromBarcodeScanner);
							addToScanned(scannedBox, piece);
							createEvent(eventBox, js, piece);
							iResult = PROCESSED_PIECE;
							appData.bStopDataChanged = true;
						}
					}
				}
			}
			
			// Then check for an exact match on the piece reference
			for (int i = 0; iResult == PIECE_NOT_FOUND && i < appData.vJobStops.size(); ++i) {
				js = (JobStopItem)appData.vJobStops.elementAt(i);
				if (js.vStopIndex == appData.iStopIndex) {
					// Stops at the first piece that produces a result. A matching piece whose
					// status belongs to neither state (neither open nor this mode's status) is
					// passed over and the search continues.
					for (int j = 0; iResult == PIECE_NOT_FOUND && j < js.vPieces.size(); ++j) {
						piece = (PieceItem)js.vPieces.elementAt(j);
						if (piece.Reference.trim().equalsIgnoreCase(r)
							&& piece.PieceAction.equals(scanModePieceAction))
						{
							if (piece.PieceActionStatus.equals("")) {
								piece.setScanned(true, bFromBarcodeScanner);
								
								addToScanned(scannedBox, piece);
								
								// The container is recorded only on an exact piece match, not on a
								// container scan.
								setContainerReference(piece, cnr);
								
								createEvent(eventBox, js, piece);
								iResult = PROCESSED_PIECE;
								appData.bStopDataChanged = true;
							}
							else if (piece.PieceActionStatus.equals(scanModePieceActionStatus)) {
								iResult = PIECE_ALREADY_PROCESSED;
							}
						}
					}
				}
			}
			
			// Scan On mode: try prefix matching against pickup pieces
			if (scanMode == MODE_SCAN_ON && iResult == PIECE_NOT_FOUND) {
				// Only pickup pieces are compared here, using a shortened form of both strings
				// that depends on the piece's PieceFormatID; other format IDs never match.
				for (int i = 0; iResult == PIECE_NOT_FOUND && i < appData.vJobStops.size(); ++i) {
					js = (JobStopItem)appData.vJobStops.elementAt(i);
					if (js.vStopIndex == appData.iStopIndex) {
						
						for (int j = 0; iResult == PIECE_NOT_FOUND && j < js.vPieces.size(); ++j) {
							piece = (PieceItem)js.vPieces.elementAt(j);
							boolean bMatches = false;
							if (piece.PieceAction.equals("P")) {
								String sPieceRef = piece.Reference;
								String sBarcode = r;
								if (piece.PieceFormatID.equals("1")) {
									// Compare the parts before the first dash
									int iDashIdx = sPieceRef.indexOf("-");
									// Requiring the index to be greater than 0 means a leading
									// dash keeps the whole string. For example, "ABC12-3" and
									// "abc12-9" both reduce to "ABC12"/"abc12" and match.
									if (iDashIdx > 0)
										sPieceRef = sPieceRef.substring(0, iDashIdx);
									iDashIdx = sBarcode.indexOf("-");
									if (iDashIdx > 0)
										sBarcode = sBarcode.substring(0, iDashIdx);
									bMatches = sPieceRef.equalsIgnoreCase(sBarcode);
								}
								else if (piece.PieceFormatID.equals("3")) {
									// Compare the characters following an MQ/MS prefix
									if (sPieceRef.startsWith("MQ") || sPieceRef.startsWith("MS")) {
									    // For example, "MQ1234567X" becomes "1234567" (characters
									    // 2 to 8). A string shorter than 9 characters is compared
									    // whole, prefix included.
									    if (sPieceRef.length() >= 9)
										    sPieceRef = sPieceRef.substring(2, 9);
									}
									if (sBarcode.startsWith("MQ") || sBarcode.startsWith("MS")) {
									    if (sBarcode.length() >= 9)
										    sBarcode = sBarcode.substring(2, 9);
									}
									bMatches = sPieceRef.equalsIgnoreCase(sBarcode);
								}
							}
							if (bMatches) {
								boolean bShouldModifyPiece = false; 
								// Renaming is chosen only for an open piece that passes the
								// optional format pattern. A processed piece, or one that fails
								// the pattern, takes the copy path instead.
								if (piece.PieceActionStatus.equals("")) {
									// Optional piece format validation
									if (EcUtil.isNullEmpty(ParameterSet.get(ParameterSet.PieceFormatMatchRegExp)))
										bShouldModifyPiece = true;
									else {
										// A null pattern leaves bShouldModifyPiece false, so the
										// copy path is taken.
										IRegularExpression formatRegExp = ParameterSet.getCurrent().getPieceFormatRegExp();
										if (formatRegExp != null)
											bShouldModifyPiece = formatRegExp.match(piece.Reference) != null;
									}
								}
								if (bShouldModifyPiece) {
									// Rename the piece and its counterparts at the linked job stop
									String sOrgRef = piece.Reference;
									// The piece's JobStopIDs is compared as a single job stop ID,
									// and pieces there with the old reference are renamed too,
									// keeping both ends of the piece in step.
									piece.Reference = r;
									for (int k = 0; k < appData.vJobStops.size(); ++k) {
										JobStopItem linkedJs = (JobStopItem)appData.vJobStops.elementAt(k);
										if (linkedJs.JobStopID.equals(piece.JobStopIDs)) {
											for (int l = 0; l < linkedJs.vPieces.size(); ++l) {
												PieceItem linkedPiece = (PieceItem)linkedJs.vPieces.elementAt(l);
												if (linkedPiece.Reference.equals(sOrgRef))
													linkedPiece.Reference = r;  
											}
										}
									}
								}
								else {
									// Add a scanned copy of the piece to this job stop
									PieceItem orgPiece = piece;
									// The copy keeps orgPiece's other fields but gets the scanned
									// reference, format "2" and cleared status, scan time and send
									// status, so it starts as an open pickup piece.
									piece = orgPiece.clone(appData);
									piece.Reference = r;
									piece.PieceActionStatus = "";
									piece.PieceFormatID = "2";
									piece.PieceScanDateTime = "";
									piece.PieceSendStatus = "";
									js.vPieces.addElement(piece);
									
									// Add a delivery copy to every other job stop of the same job
									for (int k = 0; k < appData.vJobStops.size(); ++k) {
										JobStopItem otherJs = (JobStopItem)appData.vJobStops.elementAt(k);
										// Each other job stop of the same job gets a delivery copy
										// built from the original piece, so the new reference can
										// later be scanned off there.
										if (!otherJs.JobStopID.equals(js.JobStopID)
											&& otherJs.JobID.equals(js.JobID))
										{
											PieceItem dlPiece = orgPiece.clone(appData);
											dlPiece.Reference = r;
											dlPiece.PieceAction = "D";
											dlPiece.PieceActionStatus = ""; 
											dlPiece.PieceFormatID = "2";
											dlPiece.PieceScanDateTime = "";
											dlPiece.PieceSendStatus = "";
											otherJs.vPieces.addElement(dlPiece);
										}
									}
								}
								
								// Both paths leave an open pickup piece in piece, which is marked
								// scanned here; this stage does not call createEvent.
								if (piece.PieceAction.equals("P")) {
									if (piece.PieceActionStatus.equals("")) {
										piece.setScanned(true, bFromBarcodeScanner);
										addToScanned(scannedBox, piece);
										iResult = PROCESSED_PIECE;
									}
									else
										iResult = PIECE_ALREADY_PROCESSED;
								}
							}
						}
					}
				}
			}
			
			// Validate the format against the selected piece type
			if (iResult == PIECE_NOT_FOUND && pieceTypeBox != null) {
				// The selected index is used directly as an index into the parameter set's piece
				// type list, so the box must list the types in that order.
				int idx = pieceTypeBox.getSelectedIndex();
				if (idx >= 0) {
					try {
						IRegularExpression formatRegExp = ((PieceTypeItem)ParameterSet.getCurrent().getPieceTypes().elementAt(idx)).getFormatRegExp(app);
						if (formatRegExp != null) {
							// With a pattern, a non-matching reference becomes
							// PIECE_FORMAT_INVALID. A matching one stays PIECE_NOT_FOUND, so the
							// replacement stage below can still run. Without a pattern the result
							// is unchanged.
							iResult = PIECE_FORMAT_INVALID;
							if (formatRegExp.match(r) != null)
								iResult = PIECE_NOT_FOUND;
						}
					}
					catch (Exception e) {
						// Errors such as an index outside the piece type list are printed, and the
						// result keeps whatever value it held when the exception was raised.
						e.printStackTrace();
					}
				}
			}
			
			// Optionally match pieces named after the order number and give them the scanned reference
			if (iResult == PIECE_NOT_FOUND && ParameterSet.getInt(ParameterSet.ReplaceSystemGeneratedPiece) == 1) {
				for (int i = 0; iResult == PIECE_NOT_FOUND && i < appData.vJobStops.size(); ++i) {
					js = (JobStopItem)appData.vJobStops.elementAt(i);
					if (js.vStopIndex == appData.iStopIndex) {
						for (int j = 0; iResult == PIECE_NOT_FOUND && j < js.vPieces.size(); ++j) {
							piece = (PieceItem)js.vPieces.elementAt(j);
							String sOrgRef = piece.Reference;
							// For example, with OrderNumber "12345" the piece "12345-2" is renamed
							// to the scanned reference whatever its status. Only an open piece
							// becomes PROCESSED_PIECE; a renamed piece in any other state leaves
							// the search running.
							if (piece.Reference.startsWith(js.OrderNumber + "-") && piece.PieceAction.equals(scanModePieceAction)) {
								piece.Reference = r;
								for (int k = 0; k < appData.vJobStops.size(); ++k) {
									JobStopItem linkedJs = (JobStopItem)appData.vJobStops.elementAt(k);
									if (linkedJs.JobStopID.equals(piece.JobStopIDs)) {
										for (int l = 0; l < linkedJs.vPieces.size(); ++l) {
											PieceItem linkedPiece = (PieceItem)linkedJs.vPieces.elementAt(l);
											if (linkedPiece.Reference.equals(sOrgRef))
												linkedPiece.Reference = r;  
										}
									}
								}
								if (piece.PieceAction.equals(scanModePieceAction)) {
									if (piece.PieceActionStatus.equals("")) {
										piece.setScanned(true, bFromBarcodeScanner);
										addToScanned(scannedBox, piece);
										iResult = PROCESSED_PIECE;
									}
									else if (piece.PieceActionStatus.equals(scanModePieceActionStatus))
										iResult = PIECE_ALREADY_PROCESSED;
								}
							}
						}
					}
				}
			}
		}
		
		return iResult;
	}
	
	public void processScanOnOff(ITextField field, String cnr, boolean bFromBarcodeScanner, IChoiceBox scannedBox) {
		// The trimmed text and the scanner flag are copied into finals so the dialog listener can
		// use them after this method returns.
		final String sPieceReference = field.getText().trim();
		final boolean bFromBarcodeScanner2 = bFromBarcodeScanner;
		if (sPieceReference.length() > 0) {
			// Null event and piece type boxes mean that no events are created and no format check
			// happens from this entry point.
			switch (matchReference(sPieceReference, cnr, bFromBarcodeScanner, null, null, scannedBox)) {
				case PIECE_NOT_FOUND:
					// Governed by the prompt mode where the user may or may not want to add the piece
					switch (promptMode) {
					    case PROMPT_MODE_ADD:
					    case PROMPT_MODE_MATCH_ASK_ADD:
					    case PROMPT_MODE_MATCH_AUTO_ADD:
					    case PROMPT_MODE_MATCH_ALWAYS_ADD:
					    case PROMPT_MODE_MATCH:
							// Yes hands the reference and the scanner flag, as strings, to the
							// add-piece state along with the current modes. No leaves the text in
							// the field and returns to the menu only for manual entry, so a
							// scanner user stays on the scan screen.
							ITwoButtonAlertListener listener = new ITwoButtonAlertListener() {
								public void buttonOnePressed(Object data) {
									ui.setStateOutput(new String[] { sPieceReference, String.valueOf(bFromBarcodeScanner2) });
									int[] scanSettings = new int[] { scanMode, promptMode };
									app.transitionState(StateMachine.ADD_PIECE_STATE, scanSettings);
								}
								public void buttonTwoPressed(Object data) {
									if (!bFromBarcodeScanner2)
										app.transitionState(StateMachine.MENU_STATE);
								}
							};
							// For example, scan on builds "MobileNvcfgSoundScanOnPieceNotFound",
							// which is looked up in hNvConfig.
							String sSoundKey = "MobileNvcfgSoundScan" + (scanMode == MODE_SCAN_ON ? "On" : "Off") + "PieceNotFound";
							app.getDevice().playSound((String)appData.hNvConfig.get(sSoundKey), ApplicationData.ALERT_WARNING);
							
							String sMsg = "Do you want to add piece '" + sPieceReference + "' to this stop?";
							app.showDialog(ApplicationData.DIALOG_PIECE_NOT_FOUND, "Piece Not Found", sMsg, "Yes", "No", listener, null);
							break;
					    case PROMPT_MODE_MATCH_NEVER_ADD:
							String sSoundKey2 = "MobileNvcfgSoundScan" + (scanMode == MODE_SCAN_ON ? "On" : "Off") + "PieceNotFound";
							app.getDevice().playSound((String)appData.hNvConfig.get(sSoundKey2), ApplicationData.ALERT_WARNING);
							
							app.showOkDialog(ApplicationData.DIALOG_PIECE_NOT_FOUND, null, "Piece Not Found: '" + sPieceReference + "'");
							// Unlike the prompting modes, this mode clears the field straight away
							// because nothing further is asked.
							field.setText("");
					}
					break;
				case PROCESSED_PIECE:
					field.setText("");
					break;
				case PIECE_ALREADY_PROCESSED:
					String sSoundKey = "MobileNvcfgSoundScan" + (scanMode == MODE_SCAN_ON ? "On" : "Off") + "PieceAlreadyProcessed";
					app.getDevice().playSound((String)appData.hNvConfig.get(sSoundKey), ApplicationData.ALERT_INFO);
	
					app.showOkDialog(ApplicationData.DIALOG_PIECE_ALREADY_PROCESSED, null, "Piece already processed: '" + sPieceReference + "'");
					field.setText("");
					break;
				case NO_DUPLICATES:
					// Only used for Scan On
					if (scanMode == MODE_SCAN_ON)
					{
						app.showOkDialog(ApplicationData.DIALOG_PIECE_NO_DUPLICATES, null, "Piece already exists.  No duplicates are allowed");
						field.setText("");
					}
					break;
				case PIECE_FORMAT_INVALID:
				    app.showOkDialog(ApplicationData.DIALOG_PIECE_FORMAT_INVALID, null, "Invalid piece format for selected piece type");
				    field.setText("");
			}
		}
	}
	
	/** Adds a processed piece to the scanned list; does nothing unless overridden */
	public void addToScanned(IChoiceBox scannedBox, PieceItem piece) {
	}
	
	/** Checks whether all pieces of the current stop are scanned in the current mode */
	public void checkAllPiecesScanned() {
		// Only pieces whose action matches the mode are checked, and the loops stop at the first
		// one without this mode's status. A stop with no such pieces counts as all scanned.
		JobStopItem js = null;
		PieceItem piece = null;
		boolean bAllScanned = true;
		for (int i = 0; bAllScanned && i < appData.vJobStops.size(); ++i) {
			js = (JobStopItem)appData.vJobStops.elementAt(i);
			if (js.vStopIndex == appData.iStopIndex) {
				for (int j = 0; bAllScanned && j < js.vPieces.size(); ++j) {
					piece = (PieceItem)js.vPieces.elementAt(j);
					if (piece.PieceAction.equals(scanModePieceAction))
						bAllScanned = piece.PieceActionStatus.equals(scanModePieceActionStatus);
				}
			}
		}
		
		if (bAllScanned)
			app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
		else {
			// Show message box
			ITwoButtonAlertListener listener = new ITwoButtonAlertListener() {
				public void buttonOnePressed(Object data) {
					app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
				}
				public void buttonTwoPressed(Object data) {
				}
			};
			String sMsg = "Not all pieces are scanned " + (scanMode == MODE_SCAN_ON ? "on" : "off");
			String sTitle = scanMode == MODE_SCAN_ON ? "Scan On" : "Scan Off";
			app.showDialog(ApplicationData.DIALOG_NOT_ALL_PIECES_SCANNED, sTitle, sMsg, "OK", "Cancel", listener, null);
		}
	}
}
