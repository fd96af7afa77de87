package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.AppDriver;
import com.vallaria.mobile.DispatchTestBase;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.midp.ui.lcdui.AcceptRejectJobsUI;
import com.vallaria.mobile.midp.ui.lcdui.AddPieceUI;
import com.vallaria.mobile.midp.ui.lcdui.AddStopsUI;
import com.vallaria.mobile.midp.ui.lcdui.ChooseRejectJobsUI;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.midp.ui.lcdui.MenuUI;
import com.vallaria.mobile.midp.ui.lcdui.PieceListUI;
import com.vallaria.mobile.midp.ui.lcdui.ScanOnOffUI;
import com.vallaria.mobile.midp.ui.lcdui.StopListUI;

import org.junit.Test;

/** Add piece, add stops, reject jobs at a stop, accept or reject new jobs. */
public class AddPieceStopsAcceptRejectJobsTest extends DispatchTestBase
{
	@Test
	public void scanOnAddListsTheNewPieceRefusesDuplicatesAndBadFormatsAndSendsIt() throws Exception
	{
		// DRV2 has new jobs at login, so the New Jobs list comes first and must be accepted before
		// the menu.
		AppDriver app = login("DRV2", "pass2").on(AcceptRejectJobsUI.class, "New Jobs").press("Accept");
		app.on(MenuUI.class, "Stops").select("Stops").on(StopListUI.class, "PA").select("PA");   // J311 pickup
		app.on(MenuUI.class, "Scan On Add").select("Scan On Add").on(AddPieceUI.class, "Pickup:J311");
		app.type("Piece:", "NEW1").press("Enter").on(AddPieceUI.class, "Scanned:NEW1");
		// Entering the same reference again is refused with an alert instead of being added twice.
		app.type("Piece:", "NEW1").press("Enter").on(EcAlertDialog.class, "Piece already processed: 'NEW1'").press("OK");
		app.on(AddPieceUI.class, null).choose("Piece Type:", "PALLET").type("Piece:", "BOX7").press("Enter");
		// With PALLET picked, BOX7 fails the format check, while PL7 next passes it.
		app.on(EcAlertDialog.class, "Invalid piece format for selected piece type").press("OK");
		app.on(AddPieceUI.class, null).type("Piece:", "PL7").press("Enter").on(AddPieceUI.class, "Scanned:PL7");
		// Leaving with pieces still not scanned raises a warning that needs only OK.
		app.press("Back").on(EcAlertDialog.class, "Not all pieces are scanned on").press("OK");
		app.on(MenuUI.class, "Scan On Match (2/3)");   // P5=0: sent at once, and back with the download
		String sent = logged("jobstoppiece");
		assertTrue(sent, sent.startsWith("jobstoppiece 5011 NEW1 P done source=Man (new piece) at "));
		assertTrue(sent, sent.contains("\njobstoppiece 5011 PL7 P done source=Man (new piece) at "));
		// Exactly two lines are logged: neither the refused duplicate nor the bad-format piece
		// sent anything.
		assertEquals(2, sent.split("\n").length);
	}

	@Test
	public void inAPickupModeThatAddsThePieceGoesToThePickupOfTheDeliveryShown() throws Exception
	{
		// restartServer replaces every occurrence of the text, so the searched text must appear
		// only where the change is meant.
		restartServer("15!1 ", "15!5 ");   // DRV1: Pickup Pieces opens AddPieceUI and adds at once
		AppDriver app = drv1AtStop("B*");   // Queen St Florist: J303 delivery, J304 pickup for 5000 Yonge St
		// Both the pickup job and the delivery address tie the screen to J304 before any piece is
		// typed.
		app.select("Pickup Pieces").on(AddPieceUI.class, "Pickup:J304").on(AddPieceUI.class, "Delivery:5000 Yonge St");
		app.type("Piece:", "NEWE").press("Enter").on(AddPieceUI.class, "Scanned:NEWE");
		app.press("Back").on(EcAlertDialog.class, "Not all pieces are scanned on").press("OK");
		// Here the added piece waits for Update: the count shows 0/1 until Update sends it.
		app.on(MenuUI.class, "Update (0/1)").select("Update").on(MenuUI.class, "Update (0/0)");
		assertTrue(logged("jobstoppiece"), logged("jobstoppiece").startsWith("jobstoppiece 5007 NEWE P done source=Man (new piece) at "));
	}

	@Test
	public void yesToAddAPieceNotFoundOpensAddPieceWithItsReference() throws Exception
	{
		AppDriver app = drv1AtStop("D*");   // Harbour Books
		app.select("Scan Off Match").on(ScanOnOffUI.class, null).type("Piece:", "NEWD").press("Enter");
		// Scanning off a reference not found at the stop offers to add it; Yes opens AddPieceUI
		// with the reference filled in.
		app.on(EcAlertDialog.class, "Do you want to add piece 'NEWD' to this stop?").press("Yes");
		app.on(AddPieceUI.class, "Piece:NEWD").press("Enter");
		app.on(MenuUI.class, "Update (0/1)").select("Update").on(MenuUI.class, "Update (0/0)");
		assertTrue(logged("jobstoppiece"), logged("jobstoppiece").startsWith("jobstoppiece 5002 NEWD D done source=Man (new piece) at "));
	}

	@Test
	public void orderNumberMatchingRenamesOnlyAPieceOfTheScanMode() throws Exception
	{
		// P79=1: a reference that matches no piece names the stop's piece that carries its job's order number
		restartServer("74!0", "74!0 79!1", "PC1004 |", "ORD1003-4 |", "PC1005 |", "ORD1003-5 |");
		AppDriver app = drv1AtStop("B*");   // Queen St Florist: J303 delivers ORD1003-4, J304 picks up ORD1003-5
		app.select("Scan On Match").on(ScanOnOffUI.class, null).type("Piece:", "NEWP").press("Enter");
		app.press("Back").on(MenuUI.class, "Scan On Match (1/1)").select("Pieces (").on(PieceListUI.class, "NEWP");
		assertTrue(app.text(), app.text().contains("ORD1003-4"));
	}

	@Test
	public void aScanScreenInAModeThatAddsAsksToAddAPieceNotFound() throws Exception
	{
		AppDriver app = drv1AtStop("PA");
		// Enters the scan state directly with a mode pair, skipping the menu, to test the
		// ask-to-add prompt on its own.
		app.midlet.transitionState(StateMachine.SCAN_MATCH_STATE, new int[] { ScanOnOffHandler.MODE_SCAN_ON, ScanOnOffHandler.PROMPT_MODE_MATCH_ASK_ADD });
		app.on(ScanOnOffUI.class, null).type("Piece:", "XX9").press("Enter");
		app.on(EcAlertDialog.class, "Do you want to add piece 'XX9' to this stop?").press("Yes").on(AddPieceUI.class, "Piece:XX9");
	}

	@Test
	public void addedShipToCodesGoOutWithTheUpdateAndComeBackAsStops() throws Exception
	{
		AppDriver app = drv1AtStop("PA");   // J301 pickup
		app.select("Add Stops").on(AddStopsUI.class, null).type("Ship To:", "SHIP-G").press("Enter");
		// Lower-case ship-g repeats SHIP-G and is not added again; the log below lists only SHIP-G
		// and SHIP-H.
		app.type("Ship To:", "ship-g").press("Enter").type("Ship To:", "SHIP-H").press("Enter").on(AddStopsUI.class, "Added:SHIP-H");
		app.type("Ship To:", "SHIP-E").press("Done");   // typed but not entered: not added
		app.on(MenuUI.class, "Add Stops").select("Update").on(MenuUI.class, "Update (0/0)");
		// Both entered codes go out in one line for J301 at job stop 5001, each paired with a new
		// job stop ID.
		assertEquals("addstop 5001 job J301: SHIP-G -> 5105 SHIP-H -> 5106\n", logged("addstop"));
		// After Back, the stop list shows addresses for the added stops.
		app.press("Back").on(StopListUI.class, "65 Front St W").on(StopListUI.class, "220 Yonge St");
	}

	@Test
	public void rejectingOneOfTheJobsAtAStopTakesOnlyThatJobOff() throws Exception
	{
		AppDriver app = drv1AtStop("D*");   // Harbour Books: J301 (A) and J302 (N)
		// Rows read job : stop type : status. Only J302 is ticked, so only its job stop ID goes
		// into stateOutput.
		app.select("Reject Job").on(ChooseRejectJobsUI.class, "J301 : D : A").tick("J302").press("Reject");
		app.on(MenuUI.class, "Stops (5/6)");
		// The server takes both of J302's job stops off the manifest, so its other address leaves
		// the stop list too.
		assertEquals("rejectjob 5004: job J302 off manifest 9001 stops 5003 5004\n", logged("rejectjob"));
		// J301's job stop 5002 at the same stop stays on manifest 9001.
		assertEquals("9001", server.jobStopManifest("5002"));
		String stops = AppDriver.text(app.select("Stops").waitFor(StopListUI.class, "25 Queens Quay W, DT (J301)"));
		assertFalse(stops, stops.contains("300 Bloor St W"));
	}

	@Test
	public void acceptingNewJobsAcknowledgesAndSendsThem() throws Exception
	{
		login("DRV2", "pass2").on(AcceptRejectJobsUI.class, "1 King St E, DT (J311)").press("Accept").on(MenuUI.class, "Stops (5/6)");
		// Both of DRV2's new job stops are set to status A, in order, and field 5 of the stored
		// job stop now reads A.
		assertEquals("clearjobstop 5011 status=A\nclearjobstop 5012 status=A\n", logged("clearjobstop"));
		assertEquals("A", server.jobStopField("5012", 5));
	}

	@Test
	public void rejectingNewJobsTakesThemOffTheManifest() throws Exception
	{
		// Reject sends both new job stop IDs joined by '!', taken from the handler's result that
		// AcceptRejectJobsUI passes on.
		login("DRV2", "pass2").on(AcceptRejectJobsUI.class, "New Jobs").press("Reject").on(MenuUI.class, "Stops (4/4)");
		assertEquals("rejectjob 5011!5012: job J311 off manifest 9002 stops 5011 5012\n", logged("rejectjob"));
		// After the reject, the server stores no manifest for job stop 5011.
		assertNull(server.jobStopManifest("5011"));
	}
}
