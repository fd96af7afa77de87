/*
 * Drives the app from login through manifest choice, creation, update and log-off, and also checks
 * a few data classes directly. Each test chains AppDriver calls. on(...) names the screen class
 * expected next and a text it must show, or null for any text. select, press, type and choose then
 * act on that screen. The app and the test server come from DispatchTestBase helpers such as login
 * and drv1On9001. Results are checked on the screen, in the app's ApplicationData, and in what
 * logged and server report.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallaria.mobile.AppDriver;
import com.vallaria.mobile.DispatchTestBase;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.midp.PersistenceStoreRMS;
import com.vallaria.mobile.midp.ui.lcdui.AcceptRejectJobsUI;
import com.vallaria.mobile.midp.ui.lcdui.CreateManifestUI;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.midp.ui.lcdui.LoginUI;
import com.vallaria.mobile.midp.ui.lcdui.ManifestListUI;
import com.vallaria.mobile.midp.ui.lcdui.MenuUI;
import com.vallaria.mobile.midp.ui.lcdui.StopListUI;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class LoginManifestJobsTest extends DispatchTestBase
{
	@Test
	public void logInOpensTheMenuOrWithAutoSelectTheManifest() throws Exception
	{
		// Unlike DRV2 below, DRV1's login stops on the menu offering Choose Manifest, and the
		// server must have logged the successful login.
		login("DRV1", "pass1").on(MenuUI.class, "Choose Manifest");
		assertTrue(logged("login DRV1 ok").length() > 0);
		// DRV2 has P74=1: its only manifest is chosen and downloaded right after login, and (P65=1) its new jobs shown
		login("DRV2", "pass2").on(AcceptRejectJobsUI.class, "New Jobs");
		// The stops download names 9002, so the auto-chosen manifest was fetched without any menu
		// selection.
		assertTrue(logged("getstopsbymanifestdelta").contains("9002"));
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception
	{
		AppDriver app = login("DRV1", "nope");
		app.on(EcAlertDialog.class, "Invalid login").press("OK").on(LoginUI.class, null);
		// Pressing Login again reaches the empty-UserName check, so the failed attempt has left
		// that field empty.
		app.press("Login").on(EcAlertDialog.class, "Please enter a UserName");
	}

	@Test
	public void thePasswordIsMaskedInBothLoginModes() throws Exception
	{
		AppDriver app = started(AppDriver.startClean());
		LoginUI login = app.waitFor(LoginUI.class);
		TextField password = (TextField)login.get(1);
		// Constraints mix an input type with modifier flags, so only the PASSWORD bit is masked
		// out: with ANY|PASSWORD the value is 0x10000, and 0x10000 & 0x10000 gives PASSWORD back.
		assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
		app.choose("Login mode:", "Alpha-numeric");
		// The mode switch may set new constraints on the same field object, so the flag is checked
		// again afterwards.
		assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
	}

	@Test
	public void aStoreReadsBackEachRecordAsWritten() throws Exception
	{
		started(AppDriver.startClean());
		PersistenceStoreRMS store = new PersistenceStoreRMS("records");
		char[] big = new char[2000];
		Arrays.fill(big, 'a');
		store.open(IPersistenceStore.WRITE, true);
		assertTrue(store.save(new Vector()));   // nothing to write is no failure
		// Three records go in, in this order: an empty string, 2000 'a's and "last". Each read
		// below must return the next one in that order, the empty one included.
		store.writeStringRecord(null, "");
		store.writeStringRecord(null, new String(big));
		store.writeStringRecord(null, "last");
		assertTrue(store.close());
		store.open(IPersistenceStore.READ, true);
		assertEquals("", store.readStringRecord(null, "none"));
		assertEquals(2000, store.readStringRecord(null, "none").length());   // larger than the read buffer
		assertEquals("last", store.readStringRecord(null, "none"));
		store.open(IPersistenceStore.READ, true);   // again, without closing: reads from the first record
		assertEquals("", store.readStringRecord(null, "none"));
		store.close();
	}

	@Test
	public void chooseAManifestDownloadsItsStops() throws Exception
	{
		AppDriver app = login("DRV1", "pass1");
		app.on(MenuUI.class, null).select("Choose Manifest");
		app.on(ManifestListUI.class, "9001").select("9001");
		app.on(MenuUI.class, "Stops (6/8)");
		assertTrue(logged("getstopsbymanifestdelta").contains("9001"));
	}

	@Test
	public void aShortStopsAnswerFailsAndTheNextUpdateDownloadsAllStops() throws Exception
	{
		AppDriver app = drv1On9001();
		ApplicationData data = app.midlet.getData();
		data.GetStopsByManifestFlag = 0;   // a first pass, as after choosing the manifest
		try
		{
			data.getStopsByManifest("x");   // no dictionary and no stops
			fail("a short answer was taken as read");
		}
		catch (RuntimeException expected)
		{
		}
		// The failed pass must not stick. Update downloads every stop again, and the menu shows
		// Stops (6/8), the same counts as right after choosing 9001.
		app.select("Update").on(MenuUI.class, "Stops (6/8)");
	}

	@Test
	public void aManifestListedAfterAnEmptyRecordIsTheOneChosen() throws Exception
	{
		AppDriver app = login("DRV1", "pass1");
		app.on(MenuUI.class, null).select("Choose Manifest").on(ManifestListUI.class, "9001");
		ApplicationData data = app.midlet.getData();
		data.aManifest = new String[] { "", data.aManifest[0] };   // the server's list began with an empty record
		// Picking 9001 must set ManifestID to 9001, not to the empty record now at index 0.
		app.select("9001").on(MenuUI.class, "Stops (6/8)");
		assertEquals("9001", data.ManifestID);
	}

	@Test
	public void aJobWithNoStopsKeepsItsRouteNumberWhenSavedAndRead()
	{
		// The record has nine '!'-separated fields ending in R12. It is parsed, written back with
		// getPersistenceString and parsed again, and the route number must survive that round
		// trip.
		JobInfo job = new JobInfo(new JobInfo("301!J301!1!A!77!ORD1001!1!0!R12").getPersistenceString());
		assertEquals("R12", job.RouteNumber);
	}

	@Test
	public void dictionaryTextEndingInALongDelimiterLosesAllOfIt()
	{
		// SERVICE is cleared before and after, so entries from other tests neither shift the index
		// nor leak out.
		Dictionary.getInstance().clear(Dictionary.SERVICE);
		// With the two-character delimiter, the text holds RUSH at index 0 and REGULAR at index 1,
		// and the trailing "::" must not take REGULAR with it.
		Dictionary.getInstance().add(Dictionary.SERVICE, "RUSH::REGULAR::", "::");
		assertEquals("REGULAR", Dictionary.getInstance().get(Dictionary.SERVICE, 1));
		Dictionary.getInstance().clear(Dictionary.SERVICE);
	}

	@Test
	public void aStopWithNoSequenceSortsTheSameWayBothWays()
	{
		StringBuilder record = new StringBuilder("5001");
		// The loop appends 41 '|' with a 3 after the last one, so the record is "5001", 41
		// separators, then 3.
		for (int i = 1; i < 42; i++)
			record.append(i == 41 ? "|3" : "|");
		// unnumbered takes the same separators without that final 3, via substring from 4 to
		// length-1, so the records differ only in that last field and in the leading id.
		JobStopItem numbered = new JobStopItem(null, record.toString()), unnumbered = new JobStopItem(null, "5002" + record.substring(4, record.length() - 1));
		// compareTo must be antisymmetric: a.compareTo(b) must equal -b.compareTo(a) when one of
		// the pair lacks the value.
		assertEquals(-numbered.compareTo(unnumbered), unnumbered.compareTo(numbered));
	}

	@Test
	public void createAManifestSelectsItAndDownloadsItsStops() throws Exception
	{
		AppDriver app = login("DRV1", "pass1");
		app.on(MenuUI.class, null).select("Choose Manifest");
		app.on(ManifestListUI.class, "--New--").select("--New--");
		app.on(CreateManifestUI.class, "StartZone:DT").type("Start Mileage:", "12345").press("Done");
		// The created manifest, 9003, is selected at once and shown next to DRV1 on the menu.
		app.on(MenuUI.class, "DRV1 9003");
		// Two open manifests are now listed under 1001, the new one included, and the create
		// request carried the typed mileage.
		assertEquals(2, server.openManifests("1001").size());
		assertTrue(logged("createmanifest").contains("12345"));
	}

	@Test
	public void anAcknowledgedStopGoesOutWithTheUpdate() throws Exception
	{
		AppDriver app = drv1AtStop("PN").on(MenuUI.class, "Ack Stop").select("Ack Stop");
		// Update's first count drops from 1 to 0 once the queued acknowledgement is sent. The
		// prefix match ignores the second count.
		app.on(MenuUI.class, "Update (1/").select("Update").on(MenuUI.class, "Update (0/");
		// The full server log is the failure message, so a miss shows everything that was sent.
		assertTrue(server.log().toString(), logged("clearjobstop 5003").contains("status=A"));
		assertEquals("A", server.jobStopField("5003", 5));
		app.select("Stops").on(StopListUI.class, "300 Bloor St W");
		// (?s) lets . cross line breaks. The stop's row must now start with PA after a line break,
		// and no PN may remain anywhere.
		assertTrue(app.text(), app.text().matches("(?s).*\nPA [^\n]*300 Bloor St W.*"));
		assertEquals(-1, app.text().indexOf("PN"));
	}

	@Test
	public void logOffGoesBackToLoginAndQuitResumesAtTheMenu() throws Exception
	{
		AppDriver app = drv1On9001();
		app.select("Quit");
		// start(), unlike startClean(), keeps stored state, so the app resumes on manifest 9001's
		// menu with the stop list still there.
		app = started(AppDriver.start());
		app.on(MenuUI.class, "DRV1 9001").select("Stops").on(StopListUI.class, "\nPN ");   // J302's new pickup
		// Back from the manifest's menu warns that manifest information will be lost, and OK drops
		// the manifest, leaving the plain menu.
		app.press("Back").on(MenuUI.class, null).press("Back");
		app.on(EcAlertDialog.class, "Manifest Information will be lost").press("OK");
		app.on(MenuUI.class, "Choose Manifest").select("Log Off");
		// After Log Off is confirmed the login form shows DRV1 as user name, and a further restart
		// still opens there with the name filled in.
		app.on(EcAlertDialog.class, "Do you want to Log Off?").press("Yes").on(LoginUI.class, "UserName:DRV1");
		started(AppDriver.start()).on(LoginUI.class, "UserName:DRV1");
	}
}
