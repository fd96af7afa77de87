/*
 * Covers the menu's other screens for DRV1 on manifest 9001: messages, created events, self
 * assign, GPS, ready to leave and job rejection, plus a DRV2 self assign that is sent at once.
 * Tests chain AppDriver screens, then check what the app keeps in ApplicationData (aMessages,
 * vEvents, GPSCount) and what the server logged or now holds. restartServer is given a text and
 * its replacement, which changes the server's data for one test. The GPS test feeds fixes from a
 * temporary file named by the gps.fixes property, and it clears the property and deletes the file
 * in finally.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.AppDriver;
import com.vallaria.mobile.DispatchTestBase;
import com.vallaria.mobile.midp.GPS_JSR179;
import com.vallaria.mobile.midp.ui.lcdui.AcceptRejectJobsUI;
import com.vallaria.mobile.midp.ui.lcdui.CreateEventUI;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.midp.ui.lcdui.EcChoiceGroup;
import com.vallaria.mobile.midp.ui.lcdui.GpsInfoUI;
import com.vallaria.mobile.midp.ui.lcdui.MenuUI;
import com.vallaria.mobile.midp.ui.lcdui.MessageDetailUI;
import com.vallaria.mobile.midp.ui.lcdui.MessageListUI;
import com.vallaria.mobile.midp.ui.lcdui.MessageSendUI;
import com.vallaria.mobile.midp.ui.lcdui.SelfAssignUI;
import com.vallaria.mobile.midp.ui.lcdui.StopListUI;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.LocationProvider;

import org.junit.Test;

/** Messages, create event, self assign, GPS, ready to leave and reject job, from DRV1's menu on manifest 9001. */
public class OtherScreensJobsTest extends DispatchTestBase
{
	@Test
	public void messagesArePolledCountedReadAnsweredAndCleared() throws Exception
	{
		AppDriver app = drv1On9001();
		app.on(EcAlertDialog.class, "New Messages");   // the poll, 5 s after the menu
		// The alert counts one new job and two new texts.
		assertTrue(app.text().contains("1 New Job\n2 New Texts"));
		// After the poll, message 702 is U on the server.
		assertEquals("U", server.messageStatus(702));
		app.press("OK").on(MenuUI.class, null).select("Messages").on(MessageListUI.class, "Call dispatch");
		// The menu counts messages by status letter: two N, none U and none R.
		app.press("Back").on(MenuUI.class, "Messages (2N/0U/0R)").select("Messages");
		app.on(MessageListUI.class, null).select("N ").on(MessageDetailUI.class, "Call dispatch about ORD1003");
		// Opening the message marks it R, which the detail shows on its second line.
		assertTrue(app.text().startsWith("null\nR\n"));
		assertTrue(Arrays.asList(app.midlet.getData().aMessages).toString().contains("ORD1003 before the pickup|2"));   // type kept
		app.press("Reply").on(MessageSendUI.class, "Reply to Message 702").press("Send");   // empty: not sent
		app.on(MessageListUI.class, "R ").select("R ").on(MessageDetailUI.class, null).press("Reply");
		Form reply = app.waitFor(MessageSendUI.class);
		((TextField)reply.get(reply.size() - 1)).setString("On my way");   // the field under the message, same label
		// Send returns to the list, where the other N message, Good morning, is opened and then
		// deleted.
		app.press("Send").on(MessageListUI.class, null).select("N ").on(MessageDetailUI.class, "Good morning");
		app.press("Delete").on(MessageListUI.class, null);
		assertFalse(app.text().contains("Good morning"));
		// One message read and the other deleted leave the counts at 0N/0U/1R.
		app.press("Back").on(MenuUI.class, "Messages (0N/0U/1R)").select("Update").on(MenuUI.class, "Update (0/0)");
		// After the Update, the app still holds 702 as R in its message records.
		assertTrue(Arrays.asList(app.midlet.getData().aMessages).toString().contains("702|R|"));
		assertTrue(Arrays.asList(app.midlet.getData().aMessages).toString().contains("ORD1003 before the pickup|2"));   // kept by the Update
		// Exactly one reply was sent, so the earlier empty Send sent nothing.
		assertEquals("mobilemessage from DRV1: On my way (reply to 702)\n", logged("mobilemessage"));
		assertEquals("R", server.messageStatus(702));
		// Message 701 ends as X on the server after the Update.
		assertEquals("X", server.messageStatus(701));
	}

	@Test
	public void aMessageOfAnUnknownTypeLeavesTheOthersCounted() throws Exception
	{
		restartServer("| now-10 | 5 |", "| now-10 | x |");   // the newest message, first in the answer
		AppDriver app = drv1On9001();
		app.on(EcAlertDialog.class, "New Messages");   // the poll, 5 s after the menu
		// The two texts are still counted despite the message typed x.
		assertTrue(app.text().contains("2 New Texts"));
	}

	@Test
	public void aMessageWithNoTextCanBeAnswered() throws Exception
	{
		String last = "North York Labs is ready\n";
		// Message 704 is added after the last existing line, with type 2 and nothing after it, so
		// it has no text.
		restartServer(last, last + "message | 1001 | 704 | N | now-5 | 2 |\n");
		AppDriver app = drv1On9001();
		app.on(EcAlertDialog.class, "New Messages").press("OK").on(MenuUI.class, null).select("Messages");
		app.on(MessageListUI.class, null).select("N ").on(MessageDetailUI.class, null).press("Reply");
		// Reply still opens the send form for 704.
		app.on(MessageSendUI.class, "Reply to Message 704");
	}

	@Test
	public void aCreatedEventIsListedAndSentWithTheUpdate() throws Exception
	{
		AppDriver app = drv1On9001();
		app.select("Create Event").on(CreateEventUI.class, "Location: --None--");
		app.choose("Event: ", "Damaged piece").choose("Location: ", "North Hub").type("Reference:", "ORD1003");
		app.type("Note: ", "Box crushed").press("Enter").on(CreateEventUI.class, "Created Events: Damaged piece - ORD1003");
		app.press("Done").on(MenuUI.class, "Update").select("Update").on(MenuUI.class, "Stops");
		// No stop was selected, so the event goes out as (no stop), with its note prefixed by the
		// chosen location name.
		assertTrue(logged("addorderevent").startsWith("addorderevent (no stop) type=Damaged piece ref=ORD1003 note=North Hub - Box crushed at "));
	}

	@Test
	public void aRemovedEventIsNotSent() throws Exception
	{
		AppDriver app = drv1On9001();
		// Only a reference is typed, so the default event type, Damaged piece, is used.
		app.select("Create Event").on(CreateEventUI.class, null).type("Reference:", "ORD1001").press("Enter");
		app.on(CreateEventUI.class, "Created Events: Damaged piece - ORD1001");
		removeCreatedEvent(app);   // the entry just added
		// Done keeps the second event, which shows again when the screen is reopened.
		app.type("Reference:", "ORD1002").press("Enter").on(CreateEventUI.class, "- ORD1002").press("Done");
		app.on(MenuUI.class, "Create Event").select("Create Event").on(CreateEventUI.class, "- ORD1002");
		removeCreatedEvent(app);   // an entry of the list loaded again
		app.press("Done").on(MenuUI.class, "Update").select("Update").on(MenuUI.class, "Stops");
		// Both events were removed, so the Update sends no addorderevent.
		assertEquals("", logged("addorderevent"));
	}

	/** Removes the selected entry of the Create Event screen's list of created events, as its handler does. */
	private void removeCreatedEvent(AppDriver app) throws Exception
	{
		Form form = app.waitFor(CreateEventUI.class);
		// The list of created events is the form's last item.
		new CreateEventHandler(app.midlet).removeSelectedEvent((EcChoiceGroup)form.get(form.size() - 1));
		// Each call comes when the list holds one entry, so the removal must leave vEvents empty.
		assertEquals(0, app.midlet.getData().vEvents.size());
	}

	@Test
	public void anEventAtAStopWithTwoJobsAsksForTheJob() throws Exception
	{
		AppDriver app = drv1On9001();
		app.select("Stops").on(StopListUI.class, null).select("D*").on(MenuUI.class, "Create Event").select("Create Event");
		app.on(CreateEventUI.class, "Job: --None--").type("Note: ", "Dock closed").press("Enter");
		// With no job chosen, the event is refused.
		app.on(EcAlertDialog.class, "Please select the job that this event applies to").press("OK");
		app.on(CreateEventUI.class, "Note: Dock closed").choose("Job: ", "ORD1002").press("Enter");
		// Once ORD1002 is chosen the entry is added, with the stop's address before the note and
		// the stop id after it.
		app.on(CreateEventUI.class, "25 Queens Quay W - Dock closed - StopID:5004").press("Done");
		app.on(MenuUI.class, "Update").select("Update").on(MenuUI.class, "Stops");
		// The event is sent against stop 5004 and order ORD1002, with an empty reference.
		assertTrue(logged("addorderevent").startsWith("addorderevent 5004 order=ORD1002 type=Damaged piece ref= note="));
	}

	@Test
	public void aSelfAssignedJobArrivesWithTheNextDownload() throws Exception
	{
		AppDriver app = drv1On9001();
		app.select("Self Assign").on(SelfAssignUI.class, "Event: Self assign");   // param 54 = event type 20
		app.choose("Location: ", "Downtown Hub").choose("Event: ", "Self assign").type("Reference:", "J401");
		app.type("Note: ", "On the way").press("Enter").on(SelfAssignUI.class, "Self assign - Downtown Hub - J401 - On the way");
		// The new job's two stops arrive with the Update, so the counts rise from 6/8 to 8/10.
		app.press("Done").on(MenuUI.class, "Update").select("Update").on(MenuUI.class, "Stops (8/10)");
		assertTrue(logged("selfassign J401").contains("-> manifest 9001: job J401 stops 5101 5102"));
		assertEquals("9001", server.jobStopManifest("5101"));
	}

	@Test
	public void gpsPositionsReachTheServerAndShowInTheApp() throws Exception
	{
		File fixes = File.createTempFile("fixes", ".txt");
		// Two fixes, one per line, each written as latitude,longitude.
		Files.write(fixes.toPath(), "43.6453,-79.3806\n43.6480,-79.3850\n".getBytes());
		System.setProperty("gps.fixes", fixes.getPath());
		try
		{
			AppDriver app = drv1On9001();   // GPS starts with the manifest; the first fix is sent (param 4=1, 3/2=2)
			// Waits up to 15 s, checking every 50 ms, for the server to record a fix for 9001.
			long end = System.currentTimeMillis() + 15000;
			while (server.gpsFixCount("9001") == 0 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			// The fix 43.6453,-79.3806 goes out as N 43.6453 W 79.3806: the negative longitude
			// becomes W and its sign is dropped.
			assertTrue(logged("manifestmap").startsWith("manifestmap 9001 N 43.6453 W 79.3806 at "));
			app.select("GPS").on(GpsInfoUI.class, "Lat@=N 43.6453");
			// The GPS screen must count one fix, show an OK provider response, and show a GMT time
			// of two digits, two digits, four digits and then three two-digit fields.
			assertTrue(app.text().contains("GPSCount=1\n"));
			assertTrue(app.text().contains("ConnStatus=POSITION_RESPONSE_OK"));
			assertTrue(app.text().matches("(?s).*TimeGMT=\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d.*"));
			app.press("Back").on(MenuUI.class, "+DRV1 9001");
			// The menu's GPS row carries counts of 1 or 2 and 0 or 1, depending on how far the
			// feed has got, and a time stamp.
			assertTrue(app.text().matches("(?s).*\nGPS \\([12]/[01]\\) \\[\\d\\d/\\d\\d \\d\\d:\\d\\d\\].*"));
			// the provider goes out of service: the GPS takes a new one and its fixes keep coming
			GPS_JSR179 gps = (GPS_JSR179)app.midlet.getData().gps;
			// The private locationProvider field is read by reflection so the state callback gets
			// the provider the GPS actually holds.
			Field provider = GPS_JSR179.class.getDeclaredField("locationProvider");
			provider.setAccessible(true);
			// The count taken before the outage must rise within 15 s, which shows that fixes
			// resume.
			int count = app.midlet.getData().GPSCount;
			gps.providerStateChanged((LocationProvider)provider.get(gps), LocationProvider.OUT_OF_SERVICE);
			end = System.currentTimeMillis() + 15000;
			while (app.midlet.getData().GPSCount == count && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(app.midlet.getData().GPSCount > count);
		}
		finally
		{
			System.clearProperty("gps.fixes");
			fixes.delete();
		}
	}

	@Test
	public void readyToLeaveIsSent() throws Exception
	{
		AppDriver app = drv1On9001();
		app.select("Ready to Leave").on(EcAlertDialog.class, "Message Sent").press("OK").on(MenuUI.class, "Stops");
		assertEquals("readytoleave DRV1 manifest 9001\n", logged("readytoleave"));
	}

	@Test
	public void aRejectedJobLeavesTheStopList() throws Exception
	{
		AppDriver app = drv1On9001();
		app.select("Stops").on(StopListUI.class, "300 Bloor St W").select("PN").on(MenuUI.class, "Reject Job");
		// Rejecting J302 takes both its stops, 5003 and 5004, off the manifest, and the counts go
		// from 6/8 to 5/6.
		app.select("Reject Job").on(MenuUI.class, "Stops (5/6)").select("Stops").on(StopListUI.class, null);
		assertFalse(app.text().contains("300 Bloor St W"));
		assertTrue(logged("rejectjob").startsWith("rejectjob 5003: job J302 off manifest 9001 stops 5003 5004"));
		// Stop 5003 no longer belongs to any manifest on the server.
		assertNull(server.jobStopManifest("5003"));
	}

	@Test
	public void withAutoSendTheSelfAssignGoesOutOnDone() throws Exception
	{
		// DRV2: param 5=0 sends at once what Done leaves waiting; param 65=1 shows the job that arrives as a new job
		AppDriver app = login("DRV2", "pass2");
		app.on(AcceptRejectJobsUI.class, "(J311)").press("Accept").on(MenuUI.class, "Self Assign").select("Self Assign");
		app.on(SelfAssignUI.class, null).type("Reference:", "PC2002").press("Enter").press("Done");
		// With no Update, the self-assigned J402 appears on the new-jobs screen and its stop 5103
		// is on 9002.
		app.on(AcceptRejectJobsUI.class, "5000 Yonge St, NY (J402)");
		assertEquals("9002", server.jobStopManifest("5103"));
	}
}
