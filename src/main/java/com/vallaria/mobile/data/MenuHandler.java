/*
 * Builds the title and the main-menu list for a driver's manifest screen, and acts on the item the
 * user picks. getMenuItems picks one of three menus from the app state (no manifest, manifest with
 * no stop selected, or a stop selected). Each menu reads appData and ParameterSet flags, rewrites
 * the display text of shared static EcListItem objects and adds them to a new Vector.
 * selectMenuItem matches the picked object by identity against those same static items and moves
 * the state machine. onBackPressed steps back up the same three levels, asking in a dialog before
 * it drops the login or the manifest.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;
import com.vallaria.mobile.ui.IUI;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Works through the app and appData fields of DataHandler; every menu decision below reads
 * ParameterSet integer flags.
 */
public class MenuHandler extends DataHandler
{
	/**
	 * Plain string items serve as both label and key: selectMenuItem compares with ==, so the
	 * caller must hand back the same constant instance that was added to the list.
	 */
	public static final String MENUITEM_REJECT_JOB = "Reject Job";
	public static final String MENUITEM_SELF_ASSIGN = "Self Assign";
	public static final String MENUITEM_ENABLE_BARCODE = "Enable Barcode";
	public static final String MENUITEM_DISABLE_BARCODE = "Disable Barcode";
	public static final String MENUITEM_CHOOSE_MANIFEST = "Choose Manifest";
	public static final String MENUITEM_ADD_STOPS = "Add Stops";
	public static final String MENUITEM_ARRIVE_LOCATION = "Arrive Location";
	public static final String MENUITEM_CLOSE_MANIFEST = "Close Manifest";
	public static final String MENUITEM_QUIT = "Quit";
	public static final String MENUITEM_LOGOFF = "Log Off";
	public static final String MENUITEM_READY_TO_LEAVE = "Ready to Leave";
	public static final String MENUITEM_SCAN_ON_ADD = "Scan On Add";
	public static final String MENUITEM_SCAN_OFF_ADD = "Scan Off Add";
	public static final String MENUITEM_CREATE_EVENT = "Create Event";
	public static final String MENUITEM_ACK_STOP = "Ack Stop";
	public static final String MENUITEM_STOP_DETAIL = "Stop Detail";
	public static final String MENUITEM_MAPS = "Maps";
	
	/**
	 * Static and shared by all instances, so each menu build overwrites the text slots left by the
	 * previous one. The array length fixes the slots, e.g. six for next stop: label, name,
	 * address, city, phone, route.
	 */
	public static final EcListItem MENUITEM_STOPS = new EcListItem(new String[] { "Stops","" }, -1, null);
	public static final EcListItem MENUITEM_NEXT_STOP = new EcListItem(new String[] { "Next Stop:\n","","","","","" }, -1, null);
	
	public static final EcListItem MENUITEM_MESSAGES = new EcListItem(new String[] { "Messages","" }, -1, null);

	public static final EcListItem MENUITEM_PIECES = new EcListItem(new String[] { "Pieces","" }, -1, null);
	public static final EcListItem MENUITEM_PIECES_MISSING = new EcListItem(new String[] { "Pieces Missing","" }, -1, null);
	public static final EcListItem MENUITEM_GPS = new EcListItem(new String[] { "GPS","","" }, -1, null);
	public static final EcListItem MENUITEM_UPDATE = new EcListItem(new String[] { "Update","","","" }, -1, null);
	/**
	 * Built from a single string; stopSelectedMenu rewrites text[0] after clearing, so its label
	 * can change between builds.
	 */
	public static final EcListItem MENUITEM_STOP_COMPLETE = new EcListItem("Stop Complete/Enter POD", -1, null);

	// Used for pickup/deliver pieces menu items. intData holds the scan mode passed on to the pieces screen.
	public static final EcListItem MENUITEM_PICKUP_PIECES = new EcListItem(new String[] { "Pickup Pieces","" }, -1, null);
	public static final EcListItem MENUITEM_DELIVER_PIECES = new EcListItem(new String[] { "Deliver Pieces","" }, -1, null);
		
	protected IUI ui;

	public MenuHandler(IApplication app, IUI ui)
	{
		super(app);
		this.ui = ui;
	}

/**
 * Returns "" until a user GUID is set, so the title is blank on the login side. Example: driver
 * "D12" with manifest "M7" and no stop selected gives "D12 M7 (MMDD of the manifest date)". With a
 * stop selected the stop address replaces it, and a good GPS fix adds a leading "+".
 */
public String getTitle() {

	String title = "";
	if (appData.UserGUID.length() > 0) {
		
		title = appData.DriverCode;
			
		// If Manifest selected show stop address or manifest ID and date
		if (appData.ManifestID != null && appData.ManifestID.length() > 0) {

			// Runs before isStopSelected so the selection test works on a checked stop index.
			appData.checkStopValid(true);
			
			if (appData.isStopSelected()) {

				title = appData.getSelectedStop().getAddress();
				
			} else {

				title += " "+appData.ManifestID+" ("+EcUtil.MMDD(appData.ManifestDate)+")";
			}
		}

		if (appData.GPSOK())
			title = "+"+title;
	}

	return title;
}

/**
 * Always returns a new Vector, empty when no user is logged in. Any exception is printed and the
 * items added before it are still returned, so the screen gets a partial menu instead of an error.
 */
public Vector getMenuItems()
{
	Vector items = new Vector();

	try {
		
	if (appData.UserGUID != null && appData.UserGUID.length() > 0) {

		// If No Manifest Selected
		if (appData.ManifestID == null || appData.ManifestID.length() == 0) {
			manifestNotSelectedMenu(items);
		}
		else {

			// Force check stop index selected
			appData.checkStopValid(true);

			// The Update item heads both manifest menus; its text is refreshed just before it is
			// added.
			setUpdateMenuItem();
			items.addElement(MENUITEM_UPDATE);
			
			// If no stop selected
			if (appData.iStopIndex == ApplicationData.NO_STOP_SELECTED) {
				stopNotSelectedMenu(items);
			}
			else {
				stopSelectedMenu(items);
			}
		} // else
		
	} // If (UserGUID...
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return items;
}

/**
 * Fills the Update item slots. Slot 1 gets "!" while a send error string is stored, slot 2 gets
 * the counts of unsent job stops and pieces, and slot 3 gets the last stop fetch time.
 */
protected void setUpdateMenuItem()
{
	// Clearing first stops stale text on the shared item, e.g. an old "!" vanishes once
	// sendHttpException is empty again.
	MENUITEM_UPDATE.clearText(false);

	if (appData.sendHttpException.length() > 0) {
		MENUITEM_UPDATE.text[1] = "!";
	}
	
	// UpdateMode 0 leaves slot 2 blank; any other value shows the counts.
	switch (ParameterSet.getInt(ParameterSet.UpdateMode))
	{
	case 0:
		break;
		
	default:
		{
			int jobStopCount = 0;
			int pieceCount = 0;
			// Pieces are counted in every job stop whatever the job stop's own SendStatus.
			// Example: job stop A (send C, two C pieces) and B (send N, one C piece) give "(1/3)".
			for (int i = 0; i < appData.vJobStops.size(); i++) {
				JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(i);

				// Count job stops with send status C.
				if (jobStop.SendStatus.equals("C")) {					
					jobStopCount++;
				}

				// Count pieces with send status C inside the above job stop.
				for (int j = 0; j < jobStop.vPieces.size(); j++) {
					PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(j);
		
					if (piece.PieceSendStatus.equals("C")) {
						pieceCount++;
					}
				}
			}
			MENUITEM_UPDATE.text[2] = "("+String.valueOf(jobStopCount)+"/"+String.valueOf(pieceCount)+")";
		}
		break;
	}

	// The fetch time is shown only once a fetch has been recorded.
	if (appData.LastDateTimeGetStopsByManifest.length() > 0) {
		
		MENUITEM_UPDATE.text[3] = "("+EcUtil.MMDDHHNN(appData.LastDateTimeGetStopsByManifest)+")";
	}	
}

/**
 * Not read-only: every build of this menu deletes the stored stops and empties the pending
 * completed list, so nothing from a prior manifest survives.
 */
private void manifestNotSelectedMenu(Vector items)
{
	app.deletePersistenceStore(ApplicationData.PERSISTENCE_STORE_STOPS);
	
	// Clear any send pending stops
	appData.vJobStopsToSetCompleted.removeAllElements();

	items.addElement(MENUITEM_CHOOSE_MANIFEST);

	if (ParameterSet.getInt(ParameterSet.MenuCreateEvents)==1 && ParameterSet.getCurrent().hasDriverCreateableEvents()) {

		items.addElement(MENUITEM_CREATE_EVENT);
		
		// Here Update appears only inside the create-event branch, and with cleared text (no
		// counts, no time).
		switch (ParameterSet.getInt(ParameterSet.UpdateMode))
		{
		case 0:
			break;
			
		default:
		{
			MENUITEM_UPDATE.clearText(false);
			items.addElement(MENUITEM_UPDATE);
		}
		break;
		}
	}
	

	items.addElement(MENUITEM_LOGOFF);

	// Quit is offered on any non-MIDP platform, or on MIDP only when the Flash parameter is 1.
	if (app.getPlatform() != IApplication.MIDP || ParameterSet.getInt(ParameterSet.Flash)==1) {
		items.addElement(MENUITEM_QUIT);
	}
}

/**
 * Menu for an open manifest with no stop chosen; like the no-manifest menu it clears pending
 * completions on each build.
 */
private void stopNotSelectedMenu(Vector items)
{
	// Clear any send pending stops
	appData.vJobStopsToSetCompleted.removeAllElements();

	// Arrive Location and Stops are shown only when the manifest has stops.
	if (appData.vStops.size() > 0) {

		if (ParameterSet.getInt(ParameterSet.MenuArriveLocation) >= 1) {

			items.addElement(MENUITEM_ARRIVE_LOCATION);
		}

		// Show Stops menu with remaining stops/job stops
		MENUITEM_STOPS.clearText(true);

		// In on-demand mode the item is labelled "Jobs" and carries no counts.
		if (ParameterSet.getInt(ParameterSet.OnDemandJobs) == 1) {

			MENUITEM_STOPS.text[0] = "Jobs";
		}
		else {

			// A stop is complete when none of its job stops has a status other than "C"; a stop
			// with no job stops counts as complete. Example: 3 stops with job stops (0,C), (0,N),
			// (1,C), (2,Q): only stop 1 is complete, giving "(2/2)".
			int numStopsCompleted = 0;
			for (int i = 0; i < appData.vStops.size(); i++) {
				boolean stopComplete = true;
				for (int j = 0; j < appData.vJobStops.size(); j++) {
					JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
					if (jobStop.vStopIndex == i && !jobStop.JobStopStatus.equals("C")) {
						stopComplete = false;
						break;
					}
				}
				if (stopComplete) numStopsCompleted++;
	
			}
			
			int numJobStopsCompleted = 0;
			for (int i = 0; i < appData.vJobStops.size(); i++) {
				JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
				if (jobStop.JobStopStatus.equals("C")) numJobStopsCompleted++;
			}
			
			MENUITEM_STOPS.text[0] = "Stops";
			MENUITEM_STOPS.text[1] = "("+(appData.vStops.size()-numStopsCompleted)+"/"+(appData.vJobStops.size()-numJobStopsCompleted)+")";
		}
		items.addElement(MENUITEM_STOPS);
	}

	// If a barcode reader is present and barcode is enabled in the parameters
	if (app.getPlatform() == IApplication.MIDP)
	{
		IDevice device = app.getDevice();

		if (ParameterSet.getInt(ParameterSet.UseBarCode) == 1 && device.hasBarcodeReader()) {

			if (device.getBarcodeReader().isEnabled())
				items.addElement(MENUITEM_DISABLE_BARCODE);
			else
				items.addElement(MENUITEM_ENABLE_BARCODE);
		}
	}
	
	if (ParameterSet.getInt(ParameterSet.MenuOutService)==1) {
		
		items.addElement(MENUITEM_READY_TO_LEAVE);
	}
	
	// If allow Messages
	if (ParameterSet.getInt(ParameterSet.MenuMessages)>=3) {
		
		int iMsgCountNew = 0;
		int iMsgCountUnRead = 0;
		int iMsgCountRead = 0;
		if (appData.aMessages != null) {
			for (int i = 0; i < appData.aMessages.length; i++) {
				String vsMsg = appData.aMessages[i];
				if (vsMsg.length() > 0) {
					final String[] saMsgItem = EcUtil.sSplit(vsMsg, "|");
					if (saMsgItem[1].equals("N")) iMsgCountNew++;
					else if (saMsgItem[1].equals("U")) iMsgCountUnRead++;
					else if (saMsgItem[1].equalsIgnoreCase("R")) iMsgCountRead++;
				}
			}
		}
		
		MENUITEM_MESSAGES.clearText(false);
		MENUITEM_MESSAGES.text[1] = "("+iMsgCountNew+"N/"+iMsgCountUnRead+"U/"+iMsgCountRead+"R)";		
		items.addElement(MENUITEM_MESSAGES);
	}
	
	if (ParameterSet.getInt(ParameterSet.MenuCreateEvents)==1 && ParameterSet.getCurrent().hasDriverCreateableEvents()) {

		items.addElement(MENUITEM_CREATE_EVENT);
	}

	if (ParameterSet.getInt(ParameterSet.MenuSelfAssign) == 1) {

		items.addElement(MENUITEM_SELF_ASSIGN);
	}
	
	// If close manifest allowed then show it once all stops are complete
	if (ParameterSet.getInt(ParameterSet.MenuCloseManifest) == 1) {

		if (appData.vStops.size() == 0)
			items.addElement(MENUITEM_CLOSE_MANIFEST);
		else {
			
			int numStopsCompleted = 0;
			for (int i = 0; i < appData.vStops.size(); i++) {
				boolean stopComplete = true;
				for (int j = 0; j < appData.vJobStops.size(); j++) {
					JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
					if (jobStop.vStopIndex == i && !jobStop.JobStopStatus.equals("C")) {
						stopComplete = false;
						break;
					}
				}
				if (stopComplete) numStopsCompleted++;
	
			}
			
			if (appData.vStops.size() == numStopsCompleted)
				items.addElement(MENUITEM_CLOSE_MANIFEST);
		}
	}

	if (app.getPlatform() != IApplication.MIDP || ParameterSet.getInt(ParameterSet.Flash)==1) {
		items.addElement(MENUITEM_QUIT);
	}

	//************************************************
	//	next stop
	//************************************************
	
	if (ParameterSet.getInt(ParameterSet.MenuNextStop)==1) {

		StopItem nextStop = null;
		JobStopItem nextJobStop = null;
		int nextStopIndex = -1;
		
		for (int i = 0; i < appData.vStops.size(); i++) {
			for (int j = 0; j < appData.vJobStops.size(); j++) {
				nextJobStop = (JobStopItem)appData.vJobStops.elementAt(j);
				if (nextJobStop.vStopIndex == i && !nextJobStop.JobStopStatus.equals("C")) {
					nextStop = (StopItem)appData.vStops.elementAt(i);
					nextStopIndex = i;
					break;
				}
			}
			if (nextStop != null) break;
		}
		if (nextStop != null) {
			MENUITEM_NEXT_STOP.clearText(false);
			MENUITEM_NEXT_STOP.text[1] = nextStop.getName()+"\n";
			MENUITEM_NEXT_STOP.text[2] = nextStop.getAddress()+"\n";
			MENUITEM_NEXT_STOP.text[3] = nextStop.getCity()+"\n";
			MENUITEM_NEXT_STOP.text[4] = nextJobStop.Phone;
			// The route is added only when the job is found; the newline after the phone is added
			// only then, so the phone line ends just before the route.
			JobInfo nextJob = appData.getJob(nextJobStop.JobID); // Get JobInfo so we can get Route
			if (nextJob != null) {
				if (!EcUtil.isNullEmpty(MENUITEM_NEXT_STOP.text[4]))
					MENUITEM_NEXT_STOP.text[4] = MENUITEM_NEXT_STOP.text[4]+"\n";
				MENUITEM_NEXT_STOP.text[5] = nextJob.RouteNumber;
			}
			// Holds the stop index; selectMenuItem hands it to selectStop.
			MENUITEM_NEXT_STOP.intData = nextStopIndex;
			
			items.addElement(MENUITEM_NEXT_STOP);
		}
	}
	
	//************************************************
	//	GPS
	//************************************************
	
	if (ParameterSet.getInt(ParameterSet.MenuGPSData) == 1) {

		// Slot 1 shows "(GPSCount/stored fixes)" only when GPSCount is above zero; slot 2 shows
		// the last fix time in brackets.
		MENUITEM_GPS.clearText(false);
		if (appData.GPSCount > 0)
			MENUITEM_GPS.text[1] = "("+appData.GPSCount+"/"+appData.vGPS.size()+")";
		
		if (appData.LastDateTimeGPS.length() > 0) {
			
			MENUITEM_GPS.text[2] = "["+EcUtil.MMDDHHNN(appData.LastDateTimeGPS)+"]";
		}	

		items.addElement(MENUITEM_GPS);
	}

	// A plain String, none of the static items, so selecting it makes selectMenuItem return false.
	if (ApplicationData.bDebugMemory) {
		Runtime r = Runtime.getRuntime();
		items.addElement(String.valueOf(r.freeMemory())+'/'+String.valueOf(r.totalMemory())+" (Mem Free/Total)");
	}
}

/**
 * Menu for the chosen stop: actions, then pickup and delivery counts built in one pass over the
 * stop's job stops and pieces.
 */
private void stopSelectedMenu(Vector items)
{
	StopItem stop = appData.getSelectedStop();

	if (ParameterSet.getInt(ParameterSet.MenuInService) == 1) {

		items.addElement(MENUITEM_REJECT_JOB);
	}

	// Set when any job stop at this stop has status "N" or "Q"; the break keeps it to a single Ack
	// item. It also hides Stop Complete for on-demand jobs below.
	boolean bAcknowledgable = false;
	
	for (int j = 0; j < appData.vJobStops.size(); j++) {

		JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);

		if (jobStop.vStopIndex == appData.iStopIndex) {

			// Is stop acknowledgable?
			if (jobStop.JobStopStatus.equals("N") ||
				jobStop.JobStopStatus.equals("Q"))
			{
				bAcknowledgable = true;

				items.addElement(MENUITEM_ACK_STOP);
				break;
			}
		}
	}

	// If allowed show stop details menu
	if (ParameterSet.getInt(ParameterSet.MenuStopDetail) == 1) {

		items.addElement(MENUITEM_STOP_DETAIL);
	}

	// If allowed show map/route menu
	if (app.getPlatform() == IApplication.ANDROID && ParameterSet.getInt(ParameterSet.MenuMaps) == 2 && appData.mapAddressOK(stop)) {

		items.addElement(MENUITEM_MAPS);
	}

	//******************************************************************************
	// Piece counts
	//******************************************************************************

	int pickupPieceCount = 0;
	// Each "NoContainers" counter treats a container as one unit: loose pieces count singly and a
	// container counts once, at its first piece or in the container pass below.
	int pickupPieceCountNoContainers = 0;
	int pickupPieceCountDone = 0;
	int pickupPieceCountDoneNoContainers = 0;
	
	int deliverPieceCount = 0;
	int deliverPieceCountNoContainers = 0;
	int deliverPieceCountDone = 0;
	int deliverPieceCountDoneNoContainers = 0;
	
	int piecesMissingCount = 0;
	int piecesMissingCountNoContainers = 0;

	int jobStopCount = 0;
	
	// Keyed by action plus reference, e.g. "P:[BOX1]", so one reference picked up and delivered
	// makes two entries. A value starts TRUE and becomes FALSE for good once any piece in it is
	// not completed.
	Hashtable containers = new Hashtable();
	String stopType = "";
	// Counts are worked out only when a scan prompt mode or the Pieces menu is on. Every use of
	// the counts and stopType below sits behind one of those same flags, so they never read the
	// zero defaults.
	boolean bCalcContainers = (ParameterSet.getInt(ParameterSet.ScanOnPromptMode)>0 || ParameterSet.getInt(ParameterSet.ScanOffPromptMode)>0 || ParameterSet.getInt(ParameterSet.MenuPieces)==1);
	
	if (bCalcContainers)
	{
		// Get pickup/deliver pieces break down, also get all job stops for selected stop
		for (int j = 0; j < appData.vJobStops.size(); j++) {

			JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);

			if (jobStop.vStopIndex != appData.iStopIndex)
				continue;

			// Count job stops at this stop
			jobStopCount++;

			// Merges the stop's job stop types: the first type is kept, and any "B" or a mix of
			// "P" and "D" turns it into "B". Example: P then D gives "B".
			if (stopType.length() == 0)
				stopType = jobStop.StopType;
			else if (jobStop.StopType.equals("B"))
				stopType = "B";
			else if (jobStop.StopType.equals("P") && stopType.equals("D"))
				stopType = "B";
			else if (jobStop.StopType.equals("D") && stopType.equals("P"))
				stopType = "B";

			// Step thru pieces
			for (int i = 0; i < jobStop.vPieces.size(); i++) {

				PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(i);
				
				boolean bAlreadyInContainers = false;
				boolean bHaveContainer = (piece.ContainerReference.trim().length() > 0);
				
				if (bHaveContainer) {
				
					String vsContainerData = piece.PieceAction + ":["+piece.ContainerReference+"]";
		
					if (containers.containsKey(vsContainerData)) {
			
						bAlreadyInContainers = true;
					}
					else {
						// put TRUE runs only for a new key, so a later completed piece cannot undo
						// an earlier FALSE.
						containers.put(vsContainerData, Boolean.TRUE); // Default completed, may get changed below
					}
					
					// If pending
					if (!piece.isCompleted()) {
						
						containers.put(vsContainerData, Boolean.FALSE);
					}
				}
				
				if (piece.PieceAction.equals("P")) { // Pickup

					pickupPieceCount++;

					if (!bAlreadyInContainers) {
						pickupPieceCountNoContainers++;
					}

					// Picked up
					if (piece.PieceActionStatus.equals("+")) {
	
						pickupPieceCountDone++;

						if (!bHaveContainer) {
							pickupPieceCountDoneNoContainers++;
						}
					}
					else if (!piece.PieceActionStatus.equals("C")) {
						piecesMissingCount++;

						if (!bHaveContainer) {
							piecesMissingCountNoContainers++;
						}
					}
				}
				else if (piece.PieceAction.equals("D")) { // Deliver

					deliverPieceCount++;

					if (!bAlreadyInContainers) {
						deliverPieceCountNoContainers++;
					}

					// Delivered
					if (piece.PieceActionStatus.equals("-")) {
	
						deliverPieceCountDone++;

						if (!bHaveContainer) {
							deliverPieceCountDoneNoContainers++;
						}
					}
					else if (!piece.PieceActionStatus.equals("C")) {

						piecesMissingCount++;

						if (!bHaveContainer) {
							piecesMissingCountNoContainers++;
						}
					}
				}
			}
		}
		
		// Add containers to above numbers
		Enumeration e = containers.keys();
		while (e.hasMoreElements()) {
			final String vsContainerData = e.nextElement().toString();
			final Boolean vbValue = (Boolean)containers.get(vsContainerData);
			if (vbValue != null) {
				if (vbValue.booleanValue()) { // Completed
					
					if (vsContainerData.startsWith("P:[")) {
						pickupPieceCountDoneNoContainers++;
					}
					else if (vsContainerData.startsWith("D:[")) {
						deliverPieceCountDoneNoContainers++;
					}
				}
				else { // Not completed missing
					piecesMissingCountNoContainers++;
				}
			}
		}
	}

	//******************************************************************************

	// Deliver pieces menu option
	if (ParameterSet.getInt(ParameterSet.ScanOffPromptMode) > 0) {

		boolean bDoIt = false;
		// MenuScanOff: 0 always shows the item, 1 never, 2 when the stop has deliveries, 3 when
		// the stop type is D or B; other values hide it.
		switch (ParameterSet.getInt(ParameterSet.MenuScanOff))
		{
			case 0: bDoIt = true; break;
			case 1: bDoIt = false; break;
			case 2: bDoIt = (deliverPieceCount > 0); break;
			case 3: bDoIt = (stopType.equals("D") || stopType.equals("B")); break;
		}
		
		if (bDoIt) {

			MENUITEM_DELIVER_PIECES.clearText(true);
			
			MENUITEM_DELIVER_PIECES.text[0] = "Deliver Pieces";

			// Example: 4 deliveries, 3 done, two of them in one completed container, gives "(3/4
			// [2/3])". The bracket part appears whenever any container, pickup or delivery, was
			// seen.
			MENUITEM_DELIVER_PIECES.text[1] = "("+String.valueOf(deliverPieceCountDone)+"/"+String.valueOf(deliverPieceCount);
			if (containers.size() > 0) {
				MENUITEM_DELIVER_PIECES.text[1] = MENUITEM_DELIVER_PIECES.text[1] + " ["+String.valueOf(deliverPieceCountDoneNoContainers)+"/"+String.valueOf(deliverPieceCountNoContainers)+"]";
			}
			MENUITEM_DELIVER_PIECES.text[1] = MENUITEM_DELIVER_PIECES.text[1] + ")";
			
			// Select the scan mode passed on to the pieces screen
			switch (ParameterSet.getInt(ParameterSet.ScanOffPromptMode))
			{
				case 1:
				case 2:
					MENUITEM_DELIVER_PIECES.text[0] = "Scan Off Match";
					MENUITEM_DELIVER_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH;
					break;
					
				case 3:
					MENUITEM_DELIVER_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_ASK_ADD;
					break;
					
				case 4:
					MENUITEM_DELIVER_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_AUTO_ADD;
					break;
					
				case 5:
					MENUITEM_DELIVER_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_ALWAYS_ADD;
					break;
					
				case 6:
					MENUITEM_DELIVER_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_NEVER_ADD;
					break;

				default:
					MENUITEM_DELIVER_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_ASK_ADD;
					break;
			}
	
			items.addElement(MENUITEM_DELIVER_PIECES);
	
			// Show Scan Off Add menu only in scan mode 2, if shown for existing deliveries or a single job stop
			if (ParameterSet.getInt(ParameterSet.ScanOffPromptMode) == 2 &&
					(ParameterSet.getInt(ParameterSet.MenuScanOff) == 2 ||
					jobStopCount == 1)) {
	
				items.addElement(MENUITEM_SCAN_OFF_ADD);
			}
		}
	}

	// Pickup pieces menu option
	if (ParameterSet.getInt(ParameterSet.ScanOnPromptMode) > 0) {

		boolean bDoIt = false;
		switch (ParameterSet.getInt(ParameterSet.MenuScanOn))
		{
			case 0: bDoIt = true; break;
			case 1: bDoIt = false; break;
			case 2: bDoIt = (pickupPieceCount > 0); break;
			case 3: bDoIt = (stopType.equals("P") || stopType.equals("B")); break;
		}
		
		if (bDoIt) {

			MENUITEM_PICKUP_PIECES.clearText(true);

			MENUITEM_PICKUP_PIECES.text[0] = "Pickup Pieces";

			MENUITEM_PICKUP_PIECES.text[1] = "("+String.valueOf(pickupPieceCountDone)+"/"+String.valueOf(pickupPieceCount);
			if (containers.size() > 0) {
				MENUITEM_PICKUP_PIECES.text[1] = MENUITEM_PICKUP_PIECES.text[1] + " ["+String.valueOf(pickupPieceCountDoneNoContainers)+"/"+String.valueOf(pickupPieceCountNoContainers)+"]";
			}
			MENUITEM_PICKUP_PIECES.text[1] = MENUITEM_PICKUP_PIECES.text[1] + ")";

			// Select the scan mode passed on to the pieces screen
			switch (ParameterSet.getInt(ParameterSet.ScanOnPromptMode))
			{
				case 1:
				case 2:
					MENUITEM_PICKUP_PIECES.text[0] = "Scan On Match";
					MENUITEM_PICKUP_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH;
					break;
					
				case 3:
					MENUITEM_PICKUP_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_ASK_ADD;
					break;
					
				case 4:
					MENUITEM_PICKUP_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_AUTO_ADD;
					break;
					
				case 5:
					MENUITEM_PICKUP_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_ALWAYS_ADD;
					break;
					
				case 6:
					MENUITEM_PICKUP_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_NEVER_ADD;
					break;

				default:
					MENUITEM_PICKUP_PIECES.intData = ScanOnOffHandler.PROMPT_MODE_MATCH_ASK_ADD;
					break;
			}
	
			items.addElement(MENUITEM_PICKUP_PIECES);
	
			// Show Scan On Add menu only in scan mode 2
			if (ParameterSet.getInt(ParameterSet.ScanOnPromptMode) == 2) {
	
				items.addElement(MENUITEM_SCAN_ON_ADD);
			}
		}
	}
	
	if (ParameterSet.getInt(ParameterSet.MenuAddStop) == 1) {

		items.addElement(MENUITEM_ADD_STOPS);
	}

	MENUITEM_STOP_COMPLETE.clearText(true);

	MENUITEM_STOP_COMPLETE.text[0] = "Stop Complete/Enter POD";

	// For an on-demand job the item is hidden while a job stop here can still be acknowledged. Its
	// label is "Delivered" when the first job stop has status C and "Picked Up" otherwise, and
	// stays the default when there is no first job stop.
	JobInfo job = appData.getOnDemandJob(); // On Demand job, if any
	if (job != null) {
		if (!bAcknowledgable) {

			JobStopInfo js = job.getFirstJobStop(appData);
			if (js != null) {
				MENUITEM_STOP_COMPLETE.text[0] = (js.JobStopStatus.equals("C")) ? "Delivered" : "Picked Up";
			}
			items.addElement(MENUITEM_STOP_COMPLETE);
		}
	}
	else {

		// The item is added in both branches; only the label differs.
		if (ParameterSet.getInt(ParameterSet.MenuDepartLocation) == 1) {
	
			MENUITEM_STOP_COMPLETE.text[0] = "Depart Location";
			items.addElement(MENUITEM_STOP_COMPLETE);
		}
		else {
			items.addElement(MENUITEM_STOP_COMPLETE);
		}
	}

	// Example: 3 pickups in 2 units and 1 loose delivery give "(3[2]/1[1])"; missing counts follow
	// the same pattern, e.g. "(2[1])".
	if (ParameterSet.getInt(ParameterSet.MenuPieces)==1 && (pickupPieceCount + deliverPieceCount) > 0) {
		
		MENUITEM_PIECES.clearText(false);

		MENUITEM_PIECES.text[1] = "("+String.valueOf(pickupPieceCount);
		if (containers.size() > 0) {
			MENUITEM_PIECES.text[1] = MENUITEM_PIECES.text[1] + "["+String.valueOf(pickupPieceCountNoContainers)+"]";
		}
		MENUITEM_PIECES.text[1] = MENUITEM_PIECES.text[1] + "/"+String.valueOf(deliverPieceCount);
		if (containers.size() > 0) {
			MENUITEM_PIECES.text[1] = MENUITEM_PIECES.text[1] + "["+String.valueOf(deliverPieceCountNoContainers)+"]";
		}
		MENUITEM_PIECES.text[1] = MENUITEM_PIECES.text[1] + ")";
		items.addElement(MENUITEM_PIECES);

		MENUITEM_PIECES_MISSING.clearText(false);

		MENUITEM_PIECES_MISSING.text[1] = "("+String.valueOf(piecesMissingCount);
		if (containers.size() > 0) {
			MENUITEM_PIECES_MISSING.text[1] = MENUITEM_PIECES_MISSING.text[1] + "["+String.valueOf(piecesMissingCountNoContainers)+"]";
		}
		MENUITEM_PIECES_MISSING.text[1] = MENUITEM_PIECES_MISSING.text[1] + ")";

		items.addElement(MENUITEM_PIECES_MISSING);
	}

	if (ParameterSet.getInt(ParameterSet.MenuCreateEvents)==1 && ParameterSet.getCurrent().hasDriverCreateableEvents()) {

		items.addElement(MENUITEM_CREATE_EVENT);
	}
	
	if (ApplicationData.bDebugMemory) {
		Runtime r = Runtime.getRuntime();
		items.addElement(String.valueOf(r.freeMemory())+'/'+String.valueOf(r.totalMemory())+" (Mem Free/Total)");
	}

	// containers is local to this call, so clearing it only frees its entries early.
	containers.clear();
}

/**
 * bButtonOneIsYes says which dialog button means yes; the labels and the listener both swap with
 * it, so the choice is right on either layout.
 */
public void onBackPressed(final boolean bButtonOneIsYes)
{
	// If no manifest selected, then ask about logging off
	if (appData.ManifestID.length() == 0) {
		
		final ITwoButtonAlertListener theListener = new ITwoButtonAlertListener() {

			public void buttonOnePressed(Object caller) {
				if (bButtonOneIsYes)
					yes();
				else
					no();
			}

			public void buttonTwoPressed(Object caller) {
				if (bButtonOneIsYes)
					no();
				else
					yes();
			}

			// Logs off for good: clears the login and messages, saves state, deletes the stop and
			// job stores and returns to login.
			private void yes()
			{
				appData.UserGUID = "";
				appData.aMessages = new String[0];
				appData.saveAppState();
				
				app.deletePersistenceStore(ApplicationData.PERSISTENCE_STORE_STOPS);
				app.deletePersistenceStore(ApplicationData.PERSISTENCE_STORE_JOBS);
				
				app.transitionState(StateMachine.LOGIN_STATE);
			}
			
			// Only MIDP redraws the menu on no; on other platforms dismissing the dialog leaves
			// the screen as it was.
			private void no()
			{
				if (app.getPlatform() == IApplication.MIDP) {
					app.transitionState(StateMachine.MENU_STATE);
				}
			}
		};
		
		String yesButtonText = (bButtonOneIsYes) ? "Yes" : "No";
		String noButtonText = (bButtonOneIsYes) ? "No" : "Yes";
		
		app.showDialog(ApplicationData.DIALOG_CONFIRM_LOGOFF, null, "Do you want to Log Off?", yesButtonText, noButtonText, theListener, null);
	}

	// Else if no stop selected then ask about choosing different manifest
	else if (appData.iStopIndex == ApplicationData.NO_STOP_SELECTED) {

		final ITwoButtonAlertListener theListener = new ITwoButtonAlertListener() {

			public void buttonOnePressed(Object caller) {
				if (bButtonOneIsYes)
					yes();
				else
					no();
			}

			public void buttonTwoPressed(Object caller) {
				if (bButtonOneIsYes)
					no();
				else
					yes();
			}

			// Stops GPS, drops the manifest and pending transfers, saves, deletes the stores and
			// returns to the menu, which now builds the no-manifest menu.
			private void yes()
			{
				app.getDevice().getGPS().stop();

				appData.ManifestID = "";
				appData.hPendingTransfers.clear();
				appData.saveAppState();

				app.deletePersistenceStore(ApplicationData.PERSISTENCE_STORE_STOPS);
				app.deletePersistenceStore(ApplicationData.PERSISTENCE_STORE_JOBS);

				app.transitionState(StateMachine.MENU_STATE);
			}
			
			private void no()
			{
				if (app.getPlatform() == IApplication.MIDP) {
					app.transitionState(StateMachine.MENU_STATE);
				}
			}
		};
		
		String yesButtonText = (bButtonOneIsYes) ? "OK" : "Cancel";
		String noButtonText = (bButtonOneIsYes) ? "Cancel" : "OK";
		
		app.showDialog(ApplicationData.DIALOG_LOSE_MANIFEST, null, "Manifest Information will be lost", yesButtonText, noButtonText, theListener, null);
	}
	else {

		// With a stop selected, back goes to the stop list when stop details are on in the menu.
		// Otherwise it reopens the stop; on MIDP a stop with several job stops gets the job stop
		// list.
		if (ParameterSet.getInt(ParameterSet.MenuStopDetail) == 1) {

			app.transitionState(StateMachine.LIST_STOPS_STATE);
		}
		else if (appData.isStopSelected()) {

			if (app.getPlatform() == IApplication.MIDP) {
			
				StopItem si = appData.getSelectedStop();
				if (si != null && si.numJobStops > 1)
					app.transitionState(StateMachine.LIST_STOP_DETAIL_STATE);
				else
					app.transitionState(StateMachine.STOP_DETAIL_STATE);
			}
			else {
					app.transitionState(StateMachine.STOP_DETAIL_STATE);
					
			} // else
		} // else If appData.isStopSelected()
	}
}

/**
 * Returns false for any object that is none of the static items (such as the debug memory line),
 * so the caller can handle it.
 */
public boolean selectMenuItem(IState currentState, Object item)
{
	boolean processed = true;
	System.out.println("MenuHandler.selectMenuItem(): Menu selection="+item);
	
	//************************************************
	//	quit/log off
	//************************************************
	if (item == MENUITEM_LOGOFF) {
		
		// Unlike back-press log off, this keeps the stored stops and jobs.
		final ITwoButtonAlertListener theListener = new ITwoButtonAlertListener() {

			public void buttonOnePressed(Object caller) {
				appData.UserGUID = "";
				appData.aMessages = new String[0];
				appData.saveAppState();
				app.transitionState(StateMachine.LOGIN_STATE);
			}

			public void buttonTwoPressed(Object caller) {
				if (app.getPlatform() == IApplication.MIDP) {
					app.transitionState(StateMachine.MENU_STATE);
				}
			}
		};
		app.showDialog(ApplicationData.DIALOG_CONFIRM_LOGOFF, null, "Do you want to Log Off?", "Yes", "No", theListener, null);
	}
	else if (item == MENUITEM_QUIT) {
		// The app exits first, then the shutdown state is entered.
		app.exit();
		app.transitionState(StateMachine.SHUTDOWN_STATE);
	}
	else if (item == MENUITEM_UPDATE) {

		app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_SEND_DATA));
	}
	else if (item == MENUITEM_CHOOSE_MANIFEST) {

		app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_GET_MANIFESTS));
	}
	else if (item == MENUITEM_STOPS) {

		app.transitionState(StateMachine.LIST_STOPS_STATE);
	}
	else if (item == MENUITEM_STOP_DETAIL) {

		if (appData.isStopSelected()) {

			if (app.getPlatform() == IApplication.MIDP) {
			
				StopItem si = appData.getSelectedStop();
				if (si.numJobStops > 1)
					app.transitionState(StateMachine.LIST_STOP_DETAIL_STATE);
				else
					app.transitionState(StateMachine.STOP_DETAIL_STATE);
			}
			else {
					app.transitionState(StateMachine.STOP_DETAIL_STATE);
			}
		}
		else {

			app.transitionState(StateMachine.MENU_STATE);
		}
	}
	else if (item == MENUITEM_PICKUP_PIECES) {
			
		// intData is what the last menu build stored. MATCH and NEVER_ADD open the scan match
		// screen and all other modes the add piece screen; loadParams carries the scan direction
		// and the prompt mode.
		int intData = MENUITEM_PICKUP_PIECES.intData;
		int theNextState = StateMachine.ADD_PIECE_STATE;

		switch (intData)
		{
		case ScanOnOffHandler.PROMPT_MODE_MATCH:
		case ScanOnOffHandler.PROMPT_MODE_MATCH_NEVER_ADD:
			theNextState = StateMachine.SCAN_MATCH_STATE;
			break;
		default:
			break;
		}

		final int[] loadParams = { ScanOnOffHandler.MODE_SCAN_ON, intData };
		app.transitionState(theNextState, loadParams);
	}
	else if (item == MENUITEM_SCAN_ON_ADD) {

		// Add mode always opens the add piece screen, whatever prompt mode the menu stored.
		final int[] loadParams = { ScanOnOffHandler.MODE_SCAN_ON, ScanOnOffHandler.PROMPT_MODE_ADD };
		app.transitionState(StateMachine.ADD_PIECE_STATE, loadParams);
	}
	else if (item == MENUITEM_DELIVER_PIECES) {

		int intData = MENUITEM_DELIVER_PIECES.intData;
		int theNextState = StateMachine.ADD_PIECE_STATE;
		
		switch (intData)
		{
		case ScanOnOffHandler.PROMPT_MODE_MATCH:
		case ScanOnOffHandler.PROMPT_MODE_MATCH_NEVER_ADD:
			theNextState = StateMachine.SCAN_MATCH_STATE;
			break;
		default:
			break;
		}

		final int[] loadParams = { ScanOnOffHandler.MODE_SCAN_OFF, intData };
		app.transitionState(theNextState, loadParams);
	}
	else if (item == MENUITEM_SCAN_OFF_ADD) {

		final int[] loadParams = { ScanOnOffHandler.MODE_SCAN_OFF, ScanOnOffHandler.PROMPT_MODE_ADD };			
		app.transitionState(StateMachine.ADD_PIECE_STATE, loadParams);
	}
	else if (item == MENUITEM_ACK_STOP) {
			
		// Acknowledging is left to appData; this handler does not change state itself.
		appData.processAckStop();
	}
	else if (item == MENUITEM_STOP_COMPLETE) {

		appData.checkChooseStopComplete();
	}
	else if (item == MENUITEM_PIECES) {
			
		app.transitionState(StateMachine.LIST_PIECES_STATE, new Integer(PieceListHandler.ALL_PIECES));
	}
	else if (item == MENUITEM_PIECES_MISSING) {

		app.transitionState(StateMachine.LIST_PIECES_STATE, new Integer(PieceListHandler.MISSING_PIECES));
	}
	else if (item == MENUITEM_NEXT_STOP) {

		// The index was stored in intData by the last next-stop lookup.
		appData.selectStop(((EcListItem)item).intData);
	}
	else if (item == MENUITEM_MESSAGES) {
			
		app.transitionState(StateMachine.LIST_MESSAGES_STATE);
	}
	else if (item == MENUITEM_ARRIVE_LOCATION) {
			
		app.transitionState(StateMachine.ARRIVE_LOCATION_STATE);
	}
	else if (item == MENUITEM_CREATE_EVENT) {
			
		app.transitionState(StateMachine.CREATE_EVENT_STATE);
	}
	else if (item == MENUITEM_SELF_ASSIGN) {
			
		app.transitionState(StateMachine.SELF_ASSIGN_STATE);
	}
	else if (item == MENUITEM_ADD_STOPS) {
			
		app.transitionState(StateMachine.ADD_STOPS_STATE);
	}
	else if (item == MENUITEM_CLOSE_MANIFEST) {
			
		app.transitionState(StateMachine.CLOSE_MANIFEST_STATE);
	}
	else if (item == MENUITEM_READY_TO_LEAVE) {
			
		// Android confirms in a dialog first; other platforms send Ready to Leave at once.
		if (app.getPlatform() == IApplication.ANDROID) {

			final ITwoButtonAlertListener theListener = new ITwoButtonAlertListener() {
	
				public void buttonOnePressed(Object caller) {
					
					app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_READY_TO_LEAVE));
				}
	
				public void buttonTwoPressed(Object caller) {
					// Nothing to do
				}
			};
			
			app.showDialog(13, null, "Ready to Leave?", "Yes", "No", theListener, null);
		}
		else {
				
			app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_READY_TO_LEAVE));
		}
	}
	else if (item == MENUITEM_REJECT_JOB) {
			
		if (app.getPlatform() == IApplication.ANDROID) {

			final ITwoButtonAlertListener theListener = new ITwoButtonAlertListener() {

				// A stop with one job stop is rejected at once over HTTP; several lead to a screen
				// for choosing jobs; nothing happens when no stop is selected.
				public void buttonOnePressed(Object caller) {
					StopItem st = appData.getSelectedStop();
					if (st != null) {
						if (st.numJobStops == 1)
							app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_REJECT_JOB));
						else
							app.transitionState(StateMachine.CHOOSE_REJECT_JOBS_STATE);
					}
				}

				public void buttonTwoPressed(Object caller) {
					// Nothing to do
				}
			};
			
			app.showDialog(13, null, "Reject Job?", "Yes", "No", theListener, null);
		}
		else {
			StopItem st = appData.getSelectedStop();
			if (st != null) {
				if (st.numJobStops == 1)
					app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_REJECT_JOB));
				else
					app.transitionState(StateMachine.CHOOSE_REJECT_JOBS_STATE);
			}
			}
	}
	else if (item == MENUITEM_GPS) {

		app.transitionState(StateMachine.GPS_INFO_STATE);
	}
	else if (item == MENUITEM_ENABLE_BARCODE) {
		// Only MIDP acts; an enable failure is printed and the menu is still rebuilt.
		if (app.getPlatform() == IApplication.MIDP) {
			try {
				app.getDevice().getBarcodeReader().enable();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			app.transitionState(StateMachine.MENU_STATE);	// show the menu again, with the item for the reader's new state
		}
	}
	else if (item == MENUITEM_DISABLE_BARCODE) {
		if (app.getPlatform() == IApplication.MIDP) {
			try {
				// Like enable, a failure is printed and the menu is still rebuilt.
				app.getDevice().getBarcodeReader().disable();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			app.transitionState(StateMachine.MENU_STATE);	// show the menu again, with the item for the reader's new state
		}
	}
	else
	{
			// No known item matched, so the caller is told the selection was not handled.
			processed = false;
	}

	return processed;
}

} // End Class
