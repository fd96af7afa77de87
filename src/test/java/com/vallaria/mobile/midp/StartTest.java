/*
 * Starts the app clean through AppDriver and checks that its login screen's text holds every
 * expected label, together with the shown website, server and URL values.
 */
package com.vallaria.mobile.midp;

import static org.junit.Assert.assertTrue;

import com.vallaria.mobile.AppDriver;
import com.vallaria.mobile.midp.ui.lcdui.LoginUI;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theHostStartsTheAppOnItsLoginScreen() throws Exception
	{
		AppDriver app = AppDriver.startClean();
		String screen = AppDriver.text(app.waitFor(LoginUI.class));
		for (String label : new String[] { "UserName:", "Password:", "WebSite:ecdemo", "Server:localhost:8088",
			"URL:http://localhost:8088/ecdemo/software/xml/mobile.asp", "Login mode:" })
			assertTrue(screen, screen.contains(label));
	}
}
