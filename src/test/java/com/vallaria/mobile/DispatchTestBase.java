package com.vallaria.mobile;

import com.vallaria.mobile.midp.ui.lcdui.ManifestListUI;
import com.vallaria.mobile.midp.ui.lcdui.MenuUI;
import com.vallaria.mobile.midp.ui.lcdui.StopListUI;

import dispatchserver.DispatchServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/** Test helper: a dispatch-server stand-in with the shipped data, started in-process on a free port for each test. */
public abstract class DispatchTestBase
{
	protected DispatchServer server;
	private final List<AppDriver> apps = new ArrayList<AppDriver>();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 takes a free port; the app is given it through getPort.
		server = DispatchServer.start(0, "stubs/dispatchserver/dispatch-data.txt");
	}

	@After
	public void stopServer()
	{
		// Apps are closed first, so their GPS and message poll stop before the server does.
		for (AppDriver app : apps)
			app.close();
		server.stop();
	}

	/** Restarts the stand-in on its shipped data with each text replaced by the one after it. */
	protected void restartServer(String... textAndReplacement) throws Exception
	{
		server.stop();
		// The copy is deleted when the JVM exits.
		Path file = Files.createTempFile("dispatch-data", ".txt");
		file.toFile().deleteOnExit();
		String data = new String(Files.readAllBytes(Paths.get("stubs/dispatchserver/dispatch-data.txt")));
		// Pairs are applied in order, each to the result of the ones before; an odd last text is
		// ignored.
		for (int i = 0; i + 1 < textAndReplacement.length; i += 2)
			data = data.replace(textAndReplacement[i], textAndReplacement[i + 1]);
		Files.write(file, data.getBytes());
		server = DispatchServer.start(0, file.toString());
	}

	/** Starts the app with no stored state and logs in; returns once the screen after login is current. */
	protected AppDriver login(String user, String password) throws Exception
	{
		return started(AppDriver.startClean()).login(user, password, server.getPort());
	}

	/** DRV1 logged in with manifest 9001 chosen, on the menu. */
	protected AppDriver drv1On9001() throws Exception
	{
		AppDriver app = login("DRV1", "pass1");
		// Every step waits for its screen first, since screens change on the app's own threads.
		app.on(MenuUI.class, null).select("Choose Manifest").on(ManifestListUI.class, "9001").select("9001");
		return app.on(MenuUI.class, "Stops");
	}

	/** DRV1 on manifest 9001 with the stop whose list row starts with the text selected, on the menu. */
	protected AppDriver drv1AtStop(String row) throws Exception
	{
		return drv1On9001().select("Stops").on(StopListUI.class, row).select(row).on(MenuUI.class, "Stop Detail");
	}

	/** Keeps the app to close after the test. */
	protected AppDriver started(AppDriver app)
	{
		apps.add(app);
		return app;
	}

	/** The server's log lines that start with the text, joined by new lines. */
	protected String logged(String start)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : server.log())
			if (line.startsWith(start))
				sb.append(line).append('\n');
		return sb.toString();
	}
}
