/*
 * Takes the end mileage and closes the manifest. Done stores the current time, formatted by
 * EcUtil, and the mileage as typed into the application data. It then opens the HTTP state in
 * close-manifest mode. Back returns to the menu and stores nothing.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.HttpHandler;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class CloseManifestUI extends FormState {
	private TextField tfEndMileage;

	private Command cmBACK = new Command("Back", Command.BACK, 1);
	private Command cmOK = new Command("Done", Command.OK, 1);

	protected void createUI() {
		setTitle("Close Manifest");
		tfEndMileage = new TextField("End Mileage:", "",
			10, TextField.NUMERIC);

		append(tfEndMileage);

		addCommand(cmBACK);
		addCommand(cmOK);
		setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmBACK) {
			app.transitionState(StateMachine.MENU_STATE);
		}
		else if (cmd == cmOK) {
			// sent by HttpHandler.processCloseManifest
			ApplicationData appData = app.getData();
			appData.ManifestOutServiceDateTime = EcUtil.getDateTimeStr(new Date());
			appData.ManifestEndMileage = tfEndMileage.getString();
			app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_CLOSE_MANIFEST));
		}
	}
}
