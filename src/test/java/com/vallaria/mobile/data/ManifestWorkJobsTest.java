/*
 * Works manifest 9001 as DRV1 through stop detail, acknowledgement, pieces, scanning, departure,
 * late reason and POD, plus one DRV2 stop that is sent at once. Most tests start with drv1AtStop,
 * given the prefix of the stop-list row to open. They then chain AppDriver screens and check the
 * screen text, the selected stop in ApplicationData, and the server. Changes queue on the device.
 * The menu's Update (x/y) counts queued stop changes first and piece scans second, and both drop
 * to zero once Update sends them.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.AppDriver;
import com.vallaria.mobile.DispatchTestBase;
import com.vallaria.mobile.midp.ui.lcdui.AcceptRejectJobsUI;
import com.vallaria.mobile.midp.ui.lcdui.DepartLocationUI;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.midp.ui.lcdui.LateReasonUI;
import com.vallaria.mobile.midp.ui.lcdui.MenuUI;
import com.vallaria.mobile.midp.ui.lcdui.PieceDetailUI;
import com.vallaria.mobile.midp.ui.lcdui.PieceListUI;
import com.vallaria.mobile.midp.ui.lcdui.PodUI;
import com.vallaria.mobile.midp.ui.lcdui.ScanOnOffUI;
import com.vallaria.mobile.midp.ui.lcdui.StopDetailListUI;
import com.vallaria.mobile.midp.ui.lcdui.StopDetailUI;
import com.vallaria.mobile.midp.ui.lcdui.StopListUI;

import org.junit.Test;

/** Working manifest 9001 (DRV1) on the stop, piece, POD, late-reason and depart screens. */
public class ManifestWorkJobsTest extends DispatchTestBase
{
	@Test
	public void browseTheStopsAndTheirJobs() throws Exception
	{
		AppDriver app = drv1AtStop("D*");   // Harbour Books: J301 and J302
		// Ticking J302 on the stop's job list and pressing Select opens that job's detail, and
		// each of the six strings below must appear in it.
		app.select("Stop Detail").on(StopDetailListUI.class, "J302 : D : N").tick("J302").press("Select");
		String detail = AppDriver.text(app.waitFor(StopDetailUI.class, "J302 : D : N"));
		for (String shown : new String[] { "J302 : D : N", "Films: keep flat", "Harbour Books", "25 Queens Quay W", "Toronto, M5J2N1", "Ann" })
			assertTrue(detail, detail.contains(shown));
		app.press("Back").on(MenuUI.class, "Stop Detail").press("Back").on(StopListUI.class, null);
		// Next Stop moves on to the following stop, 1 King St E.
		app.press("Back").on(MenuUI.class, "Next Stop").select("Next Stop").on(MenuUI.class, "1 King St E");
		// That stop shows only J301, so Stop Detail opens the job's detail at once, with no job
		// list.
		app.select("Stop Detail").on(StopDetailUI.class, "J301 : P : A").press("Back").on(MenuUI.class, "Stop Detail");
		app.press("Back").on(StopListUI.class, null).press("Back").on(MenuUI.class, "Next Stop").press("Back");
		// Leaving the manifest's menu drops the manifest once the warning is accepted.
		app.on(EcAlertDialog.class, "Manifest Information will be lost").press("OK").on(MenuUI.class, "Choose Manifest");
	}

	@Test
	public void ackStopAcknowledgesOnlyItsNewJobs() throws Exception
	{
		AppDriver app = drv1AtStop("D*");   // J301 (A) and J302 (N)
		// Only J302 is new, so the acknowledgement queues exactly one stop change.
		app.select("Ack Stop").on(MenuUI.class, "Update (1/0)").select("Update").on(MenuUI.class, "Update (0/0)");
		// The clearjobstop lines amount to exactly one line, for 5004. J301's stop, already A, is
		// not sent again.
		assertEquals("clearjobstop 5004 status=A\n", logged("clearjobstop"));
		assertEquals("A", server.jobStopField("5004", 5));
		app.select("Stops").on(StopListUI.class, "D*").select("D*").on(MenuUI.class, "Stop Detail");
		// With no new job left, the stop's menu no longer offers Ack Stop.
		assertFalse(app.text().contains("Ack Stop"));
	}

	@Test
	public void piecesAndMissingPieces() throws Exception
	{
		AppDriver app = drv1AtStop("PA");   // Bob's Deli: PC1001, PC1002 to pick up
		// Pieces (2/0) means two pieces at the stop and none done yet, and PC1001 is opened.
		app.select("Pieces (2/0)").on(PieceListUI.class, "PC1002").select("PC1001");
		app.on(PieceDetailUI.class, "Status: Not Done").on(PieceDetailUI.class, "Linked: Delivery: 25 Queens Quay W");
		// Done changes the piece's status, and its row in the list changes with it.
		app.press("Done").on(PieceDetailUI.class, "Status: Done").press("Back").on(PieceListUI.class, "PC1001 BOX P + C");
		// Only undone pieces count as missing, so PC1002 is listed and PC1001 is not.
		app.press("Back").on(MenuUI.class, null).select("Pieces Missing (1)").on(PieceListUI.class, "PC1002");
		assertFalse(app.text().contains("PC1001"));
	}

	@Test
	public void typedPiecesAreScannedOnAndGoOutWithTheUpdate() throws Exception
	{
		AppDriver app = drv1AtStop("PA");
		// Lower-case input still matches PC1001, which is sent in upper case.
		app.select("Scan On Match (0/2)").on(ScanOnOffUI.class, "Piece:").type("Piece:", "pc1001").press("Enter");
		// After a match the field is cleared, so the screen shows only the address and the empty
		// Piece label.
		assertEquals("1 King St E\nPiece:\n", app.text());
		app.type("Piece:", "XX9").press("Enter").on(EcAlertDialog.class, "Do you want to add piece 'XX9' to this stop?");
		// Refusing to add XX9 leaves one of the two pieces scanned on.
		app.press("No").on(MenuUI.class, "Scan On Match (1/2)").select("Scan On Match").on(ScanOnOffUI.class, null);
		app.press("Back").on(EcAlertDialog.class, "Not all pieces are scanned on").press("OK");
		app.on(MenuUI.class, "Update (0/1)").select("Update").on(MenuUI.class, "Update (0/0)");
		assertTrue(logged("jobstoppiece"), logged("jobstoppiece").startsWith("jobstoppiece 5001 PC1001 P done source=Man at "));
		// Only one jobstoppiece line was sent, so the refused XX9 never went out.
		assertEquals(1, logged("jobstoppiece").split("\n").length);
	}

	@Test
	public void aLateStopIsCompletedWithLateReasonAndPod() throws Exception
	{
		AppDriver app = drv1AtStop("PA");   // J301 pickup, 60 minutes old, late after 15
		app.select("Depart Location").on(DepartLocationUI.class, null).type("Location:", "SHIP-A").press("Enter");
		app.on(EcAlertDialog.class, "Not all pieces are completed").press("Yes");
		app.on(LateReasonUI.class, "Late Reason:Late - Traffic").type("Note:", "Traffic jam").press("Enter");
		// An empty signature is refused before the other entries are checked.
		app.on(PodUI.class, "Sign Name:").press("Enter").on(EcAlertDialog.class, "No POD Entered").press("OK");
		app.on(PodUI.class, null).type("Sign Name:", "Bob Smith").type("Pieces:", "-").press("Enter");
		app.on(EcAlertDialog.class, "Pieces is not a valid number").press("OK");
		app.on(PodUI.class, null).type("Pieces:", "3").type("Weight:", "5.5").type("Wait Time:", "5").press("Enter");
		app.on(MenuUI.class, "Update (1/0)").select("Update").on(MenuUI.class, "Update (0/0)");
		String sent = logged("clearjobstop 5001");
		// The note sent joins the stop's address, the typed note and the stop id with ' - '.
		for (String field : new String[] { "status=C pod=Bob Smith at ", " wait=5 ", " pieces=3 weight=5.5 late=Late - Traffic note=1 King St E - Traffic jam - StopID:5001 departsource=Man" })
			assertTrue(sent, sent.contains(field));
		assertEquals("C", server.jobStopField("5001", 5));
		// Completing 5001 lowers both stop counts by one, from 6/8 to 5/7.
		app.on(MenuUI.class, "Stops (5/7)");
	}

	@Test
	public void departLocationTakesOnlyTheStopsShipToCode() throws Exception
	{
		AppDriver app = drv1AtStop("PN");   // Maple Dental, SHIP-C
		app.select("Depart Location").on(DepartLocationUI.class, null).type("Location:", "SHIP-Z").press("Enter");
		// An unknown code is refused and the field is cleared, as the next check of the screen
		// text shows.
		app.on(EcAlertDialog.class, "Location Code 'SHIP-Z' not found").press("OK").on(DepartLocationUI.class, null);
		assertEquals("Depart Location\nLocation:\n", app.text());
		// Enter with no code offers to clear the stop anyway. No keeps the stop open, and its
		// depart time stays empty.
		app.press("Enter").on(EcAlertDialog.class, "Do you want to clear this stop anyway?").press("No").on(MenuUI.class, "Depart Location");
		assertEquals("", app.midlet.getData().getSelectedStop().DepartDateTime);
		// The code matches case-insensitively, and the depart time is set before the pieces
		// question appears.
		app.select("Depart Location").on(DepartLocationUI.class, null).type("Location:", "ship-c").press("Enter");
		app.on(EcAlertDialog.class, "Not all pieces are completed");
		assertTrue(app.midlet.getData().getSelectedStop().DepartDateTime.length() > 0);
	}

	@Test
	public void withAutoSendAStopThatIsNotLateGoesStraightToPodAndOutAtOnce() throws Exception
	{
		AppDriver app = login("DRV2", "pass2").on(AcceptRejectJobsUI.class, "New Jobs").press("Accept");
		app.on(MenuUI.class, "Stops (5/6)").select("Stops").on(StopListUI.class, "PA").select("PA");   // J311 pickup
		app.on(MenuUI.class, null).select("Depart Location").on(DepartLocationUI.class, null).type("Location:", "SHIP-F").press("Enter");
		app.on(EcAlertDialog.class, "Not all pieces are completed").press("Yes");
		// No late-reason screen appears, and the clear reaches the server with no Update. The menu
		// drops to Stops (4/5) and stop 5011 is C.
		app.on(PodUI.class, null).type("Sign Name:", "Mia").press("Enter").on(MenuUI.class, "Stops (4/5)");
		assertTrue(logged("clearjobstop 5011"), logged("clearjobstop 5011").contains("status=C pod=Mia at "));
		assertEquals("C", server.jobStopField("5011", 5));
	}
}
