/*
 * Collects the start zone, zip and mileage for a new manifest, with zone and zip prefilled from
 * ApplicationData. On showing, focus goes to the first empty field among zone and zip, or to
 * mileage when both are filled. Done writes all three values back into ApplicationData and then
 * enters the HTTP state in create-manifest mode, while Back returns to the manifest list.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.HttpHandler;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CreateManifestUI extends FormState {
	private TextField tfStartZone;
	private TextField tfStartZip;
	private TextField tfStartMileage;

	private Command cmBACK = new Command("Back", Command.BACK, 1);
	private Command cmOK = new Command("Done", Command.OK, 1);

	protected void createUI() {
		ApplicationData appData = app.getData();

		setTitle("Create Manifest");
		tfStartZone = new TextField("StartZone:", appData.DriverStartZone,
			10, TextField.NON_PREDICTIVE);
		tfStartZip = new TextField("StartZip:", appData.DriverStartZip,
			10, TextField.NON_PREDICTIVE);
		// Mileage starts empty on every build and accepts at most 10 digits under the NUMERIC
		// constraint.
		tfStartMileage = new TextField("Start Mileage:", "",
			10, TextField.NUMERIC);

		tfStartZone.setString(appData.DriverStartZone);
		tfStartZip.setString(appData.DriverStartZip);

		append(tfStartZone);
		append(tfStartZip);
		append(tfStartMileage);

		addCommand(cmBACK);
		addCommand(cmOK);
		setCommandListener(this);
	}

	protected void showUI(boolean visible) {
		if (visible) {
			Display display = Display.getDisplay((MIDlet) app);
			// Example: zone "12" and zip "" puts focus on the zip field; focus is set before
			// super.showUI makes the form current.
			if (tfStartZone.getString().length() == 0) {
				display.setCurrentItem(tfStartZone);
			}

			else if (tfStartZip.getString().length() == 0) {
				display.setCurrentItem(tfStartZip);
			}
			else {
				display.setCurrentItem(tfStartMileage);
			}
		}

		super.showUI(visible);
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmBACK) {
			app.transitionState(StateMachine.LIST_MANIFESTS_STATE);
		}
		else if (cmd == cmOK) {
			ApplicationData appData = app.getData();
			// The values are stored before the transition because only the mode Integer is passed
			// as state input.
			appData.DriverStartZone = tfStartZone.getString();
			appData.DriverStartZip = tfStartZip.getString();
			appData.DriverStartMileage = tfStartMileage.getString();
			app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_CREATE_MANIFEST));
		}
	}
}
