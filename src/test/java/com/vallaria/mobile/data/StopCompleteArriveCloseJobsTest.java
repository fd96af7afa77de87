/*
 * Tests completing stops with job choice, POD and COD, arriving by location code, and closing
 * manifest 9001. depart and tickJob drive the shared departure and job-choice screens.
 * allStopsDone and post act as dispatch: post sends raw updatedata commands over HTTP in the app's
 * own session, and allStopsDone uses it to complete every stop before an Update. Checks read the
 * server log, job stop fields and the open manifests listed under 1001.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.AppDriver;
import com.vallaria.mobile.DispatchTestBase;
import com.vallaria.mobile.midp.ui.lcdui.AcceptRejectJobsUI;
import com.vallaria.mobile.midp.ui.lcdui.ArriveLocationUI;
import com.vallaria.mobile.midp.ui.lcdui.ChooseStopCompleteUI;
import com.vallaria.mobile.midp.ui.lcdui.CloseManifestUI;
import com.vallaria.mobile.midp.ui.lcdui.CodUI;
import com.vallaria.mobile.midp.ui.lcdui.DepartLocationUI;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.midp.ui.lcdui.ManifestListUI;
import com.vallaria.mobile.midp.ui.lcdui.MenuUI;
import com.vallaria.mobile.midp.ui.lcdui.PodUI;
import com.vallaria.mobile.midp.ui.lcdui.StopListUI;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Completing a stop (jobs to complete, POD, COD), arriving at a location and closing the manifest */
public class StopCompleteArriveCloseJobsTest extends DispatchTestBase
{
	/** Departs the selected stop at the ship-to code (P50=1) and clears it with its pieces left. */
	private AppDriver depart(AppDriver app, String shipTo) throws Exception
	{
		app.on(DepartLocationUI.class, null).type("Location:", shipTo).press("Enter");
		return app.on(EcAlertDialog.class, "Not all pieces are completed").press("Yes");
	}

	/** Ticks the row of the job on the jobs-to-complete list. */
	private AppDriver tickJob(AppDriver app, String job) throws Exception
	{
		// Waits for the list to show the job, then ticks every row ending in the job in brackets,
		// for example "(J301)".
		for (String row : AppDriver.rows(app.waitFor(ChooseStopCompleteUI.class, "(" + job + ")")))
			if (row.endsWith("(" + job + ")"))
				app.tick(row);
		return app;
	}

	@Test
	public void completingAStopWithTwoJobsSendsOnlyTheChosenOne() throws Exception
	{
		AppDriver app = drv1On9001().select("Stops").on(StopListUI.class, "[2 jobs]").select("D*");
		app.on(MenuUI.class, "25 Queens Quay W").select("Depart Location");
		// Enter with nothing ticked is refused with a prompt to select jobs.
		app.on(ChooseStopCompleteUI.class, "(J302)").press("Enter");
		app.on(EcAlertDialog.class, "Select which jobs to complete").press("OK");
		tickJob(app, "J301").press("Enter");
		// Only J301 was ticked, so the POD signed by Ann closes that job's stop alone.
		depart(app, "SHIP-B").on(PodUI.class, null).type("Sign Name:", "Ann").press("Enter");
		app.on(MenuUI.class, "Update (1/").select("Update").on(MenuUI.class, "Update (0/");
		assertTrue(server.log().toString(), logged("clearjobstop 5002").contains("status=C pod=Ann"));
		// J302's stop, 5004, is not sent and stays N on the server.
		assertEquals("", logged("clearjobstop 5004"));
		assertEquals("N", server.jobStopField("5004", 5));
	}

	@Test
	public void theJobsButtonOfThePodChoosesMoreJobsAndKeepsThePodEntries() throws Exception
	{
		// DRV2: P44=2, the POD has a Select Jobs button; P5=0 sends at once
		AppDriver app = login("DRV2", "pass2");
		app.on(AcceptRejectJobsUI.class, "New Jobs").press("Accept");
		app.on(MenuUI.class, "Stops").select("Stops").on(StopListUI.class, "[2 jobs]").select("D*");
		app.on(MenuUI.class, "1 King St E").select("Depart Location");
		tickJob(app, "J312").press("Enter");
		depart(app, "SHIP-A").on(PodUI.class, null).type("Sign Name:", "Mia").activate("Select Jobs");
		// Select Jobs on the POD reopens the job list. J311 is added there, and Enter returns to
		// the POD.
		tickJob(app, "J311").press("Enter");
		// The typed signature is still there, and Enter sends at once, so the menu reads Stops
		// (4/4).
		app.on(PodUI.class, "Sign Name:Mia").press("Enter").on(MenuUI.class, "Stops (4/4)");
		assertTrue(server.log().toString(), logged("clearjobstop 5012").contains("status=C pod=Mia"));
		// Both chosen jobs' stops go out with the same signature.
		assertTrue(logged("clearjobstop 5014").contains("status=C pod=Mia"));
	}

	@Test
	public void aCodDeliveryShowsTheAmountAndSendsTheStatusWithThePod() throws Exception
	{
		AppDriver app = drv1On9001().select("Stops").on(StopListUI.class, "5000 Yonge St").select("DA");
		app.on(MenuUI.class, "5000 Yonge St").select("Depart Location");
		// The COD screen shows the amount, 45.00, and Received is chosen before the POD.
		depart(app, "SHIP-F").on(CodUI.class, "COD Amount:45.00").choose("COD Status:", "Received").press("Enter");
		app.on(PodUI.class, null).type("Sign Name:", "Lena").press("Enter");
		app.on(MenuUI.class, "Update (1/").select("Update").on(MenuUI.class, "Update (0/");
		assertTrue(server.log().toString(), logged("clearjobstop 5008").contains("pod=Lena"));
		// Stop 5008's field 50 reads 3 on the server once Received was sent.
		assertEquals("3", server.jobStopField("5008", 50));
	}

	@Test
	public void arrivingAtAShipToCodeSelectsTheStopAndSendsTheArrival() throws Exception
	{
		AppDriver app = drv1On9001().select("Arrive Location");
		app.on(ArriveLocationUI.class, null).type("Location:", "SHIP-X").press("Enter");
		app.on(EcAlertDialog.class, "Location Code 'SHIP-X' not found").press("OK");
		// The lower-case code matches stop 300 Bloor St W, which becomes the selected stop.
		app.on(ArriveLocationUI.class, null).type("Location:", "ship-c").press("Enter");
		app.on(MenuUI.class, "300 Bloor St W").select("Update").on(MenuUI.class, "Update (0/");
		// The arrival goes out as status A with an arrive time and source Man.
		assertTrue(server.log().toString(), logged("clearjobstop 5003 status=A arrive=").contains("arrivesource=Man"));
	}

	@Test
	public void arrivingAtAPieceReferenceSendsThatAPieceMatched() throws Exception
	{
		restartServer("19!1 ", "19!2 ");   // P19>1: a location code may also be a piece, order or agent reference
		AppDriver app = drv1On9001().select("Arrive Location");
		app.on(ArriveLocationUI.class, null).type("Location:", "PC1003").press("Enter");
		app.on(MenuUI.class, "300 Bloor St W").select("Update").on(MenuUI.class, "Update (0/");
		// A match on a piece reference is sent with source Man2 instead of Man.
		assertTrue(server.log().toString(), logged("clearjobstop 5003 status=A arrive=").contains("arrivesource=Man2"));
	}

	@Test
	public void closingTheManifestSendsTheMileageAndLeavesNoManifest() throws Exception
	{
		AppDriver app = allStopsDone();
		app.select("Close Manifest").on(CloseManifestUI.class, null).type("End Mileage:", "12400").press("Done");
		app.on(MenuUI.class, "Choose Manifest");
		assertTrue(server.log().toString(), logged("closemanifest 9001 closed, out of service ").contains("end mileage 12400"));
		// No open manifest remains under 1001, and 9001 is missing from the manifest list.
		assertEquals(0, server.openManifests("1001").size());
		app.select("Choose Manifest").on(ManifestListUI.class, "--New--");
		assertEquals(-1, app.text().indexOf("9001"));
	}

	@Test
	public void aManifestWithAStopReopenedByDispatchStaysOpen() throws Exception
	{
		AppDriver app = allStopsDone();
		// Dispatch sets stop 5001 back to A after every stop was completed.
		post(app, "|clearjobstop|5001!A");
		app.select("Close Manifest").on(CloseManifestUI.class, null).type("End Mileage:", "12400").press("Done");
		// The close is refused while a stop is open. The menu then shows only that stop, 1/1, and
		// 9001 stays open.
		app.on(EcAlertDialog.class, "Manifest not closed, there are more stops").press("OK");
		app.on(MenuUI.class, "Stops (1/1)");
		assertEquals("[9001]", server.openManifests("1001").toString());
	}

	/** DRV1 on the menu of manifest 9001 after dispatch completed all its job stops and the app updated. */
	private AppDriver allStopsDone() throws Exception
	{
		AppDriver app = drv1On9001();
		StringBuilder done = new StringBuilder();
		// Builds eight commands, "|clearjobstop|5001!C" through "|clearjobstop|5008!C".
		for (int id = 5001; id <= 5008; id++)
			done.append("|clearjobstop|").append(id).append("!C");
		post(app, done.toString());
		// The Update brings the completed stops in, after which the menu offers Close Manifest.
		return app.select("Update").on(MenuUI.class, "Close Manifest");
	}

	/** Sends updatedata sub-commands in the app's session, as dispatch would change the stops. */
	private void post(AppDriver app, String commands) throws Exception
	{
		URL url = new URL("http://localhost:" + server.getPort() + "/ecdemo/software/xml/mobile.asp");
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		c.setDoOutput(true);
		// The body is updatedata, then the app's UserGUID, then the commands, so the server
		// applies them in the app's session.
		c.getOutputStream().write(("updatedata|" + app.midlet.getData().UserGUID + commands).getBytes());
		// Any status other than 200 fails the test before the app is checked.
		assertEquals(200, c.getResponseCode());
	}
}
