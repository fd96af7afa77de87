/*
 * Runs the app's scanning jobs once for each scanner mode, "dorretix" and "zenrirex", under
 * JUnit's Parameterized runner. Each test calls start with the barcodes it wants read. start
 * writes them one per line to a temporary file, sets the system properties scanner.mode and
 * scanner.barcodes to the mode and that file, and then logs in through the inherited drv1On9001.
 * Most tests drive screens with AppDriver, pressing PTT to scan, and then check the server's log
 * lines. A few call the two vendors' BarCodeReader classes directly instead, and the @After method
 * clears both properties after every test.
 */
package com.vallaria.mobile.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallaria.mobile.AppDriver;
import com.vallaria.mobile.DispatchTestBase;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.midp.ui.lcdui.CreateEventUI;
import com.vallaria.mobile.midp.ui.lcdui.DepartLocationUI;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.midp.ui.lcdui.MenuUI;
import com.vallaria.mobile.midp.ui.lcdui.PodUI;
import com.vallaria.mobile.midp.ui.lcdui.ScanOnOffUI;
import com.vallaria.mobile.midp.ui.lcdui.SelfAssignUI;
import com.vallaria.mobile.midp.ui.lcdui.StopListUI;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** The jobs that scan, each under both scanners of the stand-in (stubs/org/microemu/cldc/comm/Connection.java). */
@RunWith(Parameterized.class)
public class ScannerJobsTest extends DispatchTestBase
{
	/**
	 * The key code each scanning step sends with app.key. The tests expect every press to take the
	 * next barcode from the file, in the order given to start.
	 */
	private static final int PTT = -50;

	/**
	 * The name pattern "{0}" labels each run with its mode string, so a failure report shows which
	 * scanner it came from.
	 */
	@Parameters(name = "{0}")
	public static Object[] modes()
	{
		// Every test runs twice, once per mode. Tests whose scanners answer differently branch on
		// mode.
		return new Object[] { "dorretix", "zenrirex" };
	}

	/**
	 * Set by JUnit from modes() before each test, so start and the branches below see the current
	 * run's scanner.
	 */
	@Parameter
	public String mode;

	/**
	 * A fresh folder for each test, so one test's barcode file never feeds another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Logs DRV1 in with the scanner in this mode and the barcodes waiting, and chooses manifest 9001. */
	private AppDriver start(String... barcodes) throws Exception
	{
		// With no barcodes the file is empty. An empty string becomes an empty line, which the
		// second test uses as a read with nothing to scan.
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(barcodes));
		// Both properties are set before drv1On9001 runs, so anything started there can already
		// read them.
		System.setProperty("scanner.mode", mode);
		System.setProperty("scanner.barcodes", file.getPath());
		return drv1On9001();
	}

	@After
	public void noScanner()
	{
		// Without this, a later test, possibly in the other mode or another class, would start
		// with this test's scanner and barcode file.
		System.clearProperty("scanner.mode");
		System.clearProperty("scanner.barcodes");
	}

	@Test
	public void theMenuDisablesAndEnablesTheReaderAndATypedPieceNeedsNone() throws Exception
	{
		AppDriver app = start();
		IBarcodeReader reader = app.midlet.getDevice().getBarcodeReader();
		assertTrue(reader.isEnabled()); // P0=1: enabled when the menu first opens
		// The menu item toggles: once the reader is disabled, the same item reads Enable Barcode.
		app.select("Disable Barcode").on(MenuUI.class, "Enable Barcode");
		assertFalse(reader.isEnabled());
		// the reader off, the pieces screen has only the text field: a typed reference and Enter mark the piece by hand
		app.select("Stops").on(StopListUI.class, null).select("PA").on(MenuUI.class, "Scan On Match").select("Scan On Match");
		app.on(ScanOnOffUI.class, null).type("Piece:", "PC1001").press("Enter");
		// One item on the screen means the pieces screen shows no scan field while the reader is
		// off.
		assertEquals(1, app.waitFor(ScanOnOffUI.class).size()); // no scan field
		// Only one of the stop's two pieces is marked, so leaving warns; after OK the menu counts
		// 1/2.
		app.press("Back").on(EcAlertDialog.class, "Not all pieces are scanned on").press("OK");
		app.on(MenuUI.class, "Scan On Match (1/2)").press("Back").on(StopListUI.class, null).press("Back");
		app.on(MenuUI.class, "Enable Barcode").select("Enable Barcode").on(MenuUI.class, "Disable Barcode");
		assertTrue(reader.isEnabled());
		// "Update (0/" is waited for as the sign that the queued change has been sent.
		app.select("Update").on(MenuUI.class, "Update (0/");
		// The typed piece must reach the server with source=Man; the full server log is the
		// failure message.
		assertTrue(server.log().toString(), logged("jobstoppiece 5001 PC1001 P done").contains("source=Man"));
	}

	@Test
	public void scanOnMatchesPiecesAsksToAddAnUnknownOneAndReportsANoRead() throws Exception
	{
		// Read in order: PC1001 and PC1002 match pieces of the stop, XYZ999 matches none, and the
		// empty line is a read with no barcode.
		AppDriver app = start("PC1001", "XYZ999", "", "PC1002");
		app.select("Stops").on(StopListUI.class, null).select("PA").on(MenuUI.class, "Scan On Match").select("Scan On Match");
		app.on(ScanOnOffUI.class, null).key(PTT);
		// Answering No keeps XYZ999 off the stop, which is why the final assertion expects nothing
		// logged for it.
		app.key(PTT).on(EcAlertDialog.class, "Do you want to add piece 'XYZ999' to this stop?").press("No");
		// nothing to read: Dorretix sends the text NR (the driver turns on Transmit No Read), which the driver's
		// wrapper shows as not ready; Zenrirex answers with no barcode, and the app resets the scanner
		app.on(ScanOnOffUI.class, null).key(PTT);
		// Displayable.class is used because the mode decides which message appears, not one fixed
		// screen class.
		app.on(Displayable.class, mode.equals("dorretix") ? "Barcode scanner not ready" : "Barcode reader reset").press("OK");
		// The fourth press reads PC1002, so both pieces count and the menu shows 2/2.
		app.on(ScanOnOffUI.class, null).key(PTT).press("Back").on(MenuUI.class, "Scan On Match (2/2)");
		app.select("Update").on(MenuUI.class, "Update (0/");
		assertTrue(server.log().toString(), logged("jobstoppiece 5001 PC1001 P done").contains("source=Scan"));
		assertTrue(logged("jobstoppiece 5001 PC1002 P done").contains("source=Scan"));
		assertEquals("", logged("jobstoppiece 5001 XYZ999"));
	}

	@Test
	public void aBarcodeOf130CharactersIsReadWhole() throws Exception
	{
		// Dorretix: its packet's length byte is above 127; Zenrirex: its reply comes over the line in pieces
		StringBuilder code = new StringBuilder("PC");
		while (code.length() < 130)
			code.append(code.length() % 10);
		// The returned AppDriver is not needed: the drivers are called directly, bypassing the
		// app's fields.
		start(code.toString()); // longer than the app's fields take: the drivers read it
		if (mode.equals("dorretix"))
		{
			com.dorretix.bcscanner.BarCodeReader reader = new com.dorretix.bcscanner.BarCodeReader();
			// The reader must be enabled before startDecode and disabled afterwards; each step
			// must report success.
			assertTrue(reader.enable());
			assertEquals(code.toString(), reader.startDecode());
			assertTrue(reader.disable());
		}
		else
			assertEquals(code.toString(), com.zenrirex.j2me.ac25.BarCodeReader.scan().number);
	}

	@Test
	public void aCommandThatHasItsOwnReplyGetsIt() throws Exception
	{
		start();
		if (mode.equals("dorretix"))
		{
			com.dorretix.bcscanner.BarCodeReader reader = new com.dorretix.bcscanner.BarCodeReader();
			assertTrue(reader.enable());
			assertEquals("SIM0100 0 0 ", reader.getSoftwareRevision()); // the revision reply, not an ACK
			assertTrue(reader.disable());
		}
		else
			com.zenrirex.j2me.ac25.BarCodeReader.playMelody(); // answered 70, the melody's reply
	}

	@Test
	public void theOtherScannersDriverFailsPlainlyWhereItsPortIsRefused() throws Exception
	{
		start();
		if (mode.equals("zenrirex"))
			assertFalse(new com.dorretix.bcscanner.BarCodeReader().enable());
		else
			try
			{
				new com.zenrirex.j2me.ac25.BarCodeReader();
				// Expected to throw. fail is reached only if the refused port opens.
				com.zenrirex.j2me.ac25.BarCodeReader.openConn();
				fail("opened a refused port");
			}
			catch (Exception e)
			{
				// startsWith lets the exception message carry more text after the cause.
				assertTrue(e.getMessage(), e.getMessage().startsWith("no barcode scanner on comm:COM0")); // the cause
			}
	}

	@Test
	public void departLocationByScanClearsTheStopOnlyForItsOwnCode() throws Exception
	{
		AppDriver app = start("SHIP-A", "SHIP-C");
		app.select("Stops").on(StopListUI.class, null).select("PN").on(MenuUI.class, "Depart Location").select("Depart Location");
		// The first scan, SHIP-A, is reported as not found and leaves the depart screen open for
		// another scan.
		app.on(DepartLocationUI.class, null).key(PTT).on(EcAlertDialog.class, "Location Code 'SHIP-A' not found").press("OK");
		// For the second scan the app asks whether to clear anyway; Yes leads on to the
		// proof-of-delivery screen.
		app.on(DepartLocationUI.class, null).key(PTT).on(EcAlertDialog.class, "clear this stop anyway?").press("Yes");
		app.on(PodUI.class, null).type("Sign Name:", "Raj").press("Enter");
		// "Update (1/" shows the cleared stop is queued; Update sends it.
		app.on(MenuUI.class, "Update (1/").select("Update").on(MenuUI.class, "Update (0/");
		// The cleared stop must reach the server as completed, with departsource=Scan because its
		// code came from the scanner.
		assertTrue(server.log().toString(), logged("clearjobstop 5003 status=C").contains("departsource=Scan"));
	}

	@Test
	public void createEventByScanSendsTheScannedReference() throws Exception
	{
		AppDriver app = start("ORD1001");
		app.select("Create Event").on(CreateEventUI.class, null).key(PTT);
		// The scanned reference appears on the screen next to the event type.
		app.on(CreateEventUI.class, "Damaged piece - ORD1001").press("Done");
		app.on(MenuUI.class, "Update").select("Update").on(MenuUI.class, "Update (0/");
		// The event belongs to no job stop, so it is logged as "(no stop)". A non-empty result
		// means that line was logged.
		assertTrue(server.log().toString(), logged("addorderevent (no stop) type=Damaged piece ref=ORD1001").length() > 0);
	}

	@Test
	public void selfAssignByScanAddsTheJobToTheManifest() throws Exception
	{
		AppDriver app = start("J401");
		// The scan fills the reference for the self-assign event.
		app.select("Self Assign").on(SelfAssignUI.class, "Event: Self assign").key(PTT);
		app.on(SelfAssignUI.class, "Self assign - J401").press("Done");
		app.on(MenuUI.class, "Update").select("Update").on(MenuUI.class, "Stops (8/10)");
		// Both job stops of J401 must be reported as put on manifest 9001.
		assertTrue(server.log().toString(), logged("selfassign J401").contains("-> manifest 9001: job J401 stops 5101 5102"));
	}
}
