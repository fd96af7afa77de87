/*
 * Decides where the state machine goes after this state is entered. With no user GUID it goes to
 * login. Otherwise it saves application state where allowed and starts the GPS, message and
 * barcode checks. It then moves to the HTTP state in send-data mode when a send is pending, or to
 * the menu.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.HttpHandler;
import com.vallaria.mobile.data.ParameterSet;

public class CheckSendDataState implements IState {

	protected IApplication app;
	protected int          stateID;
	protected Object       stateConfig, stateOutput;
	protected boolean      bActive=false;

	public CheckSendDataState() {
	}

	public void initState(IApplication app, int stateID, Object config) {
		if (app == null)
			throw new IllegalArgumentException("app is null");
		this.app         = app;
		this.stateID     = stateID;
		this.stateConfig = config;
	}

	public void enterState(Object config) {
		ApplicationData   appData  = null;

		bActive = true;
		appData = app.getData();
		app.getDevice();
		// Cleared on every entry, so exitState returns null unless setStateOutput is called while
		// the state is active.
		stateOutput = null;

		if ((appData.UserGUID != null) && (appData.UserGUID.length() != 0)) {
			// Read before saveAppState and saveChangedStops run, so the send decision uses the
			// flag's value from entry time.
			boolean           bStopDataChanged = appData.bStopDataChanged;
			
			// Platforms other than MIDP always save here; MIDP saves only when the Flash parameter
			// equals 1.
			if ((app.getPlatform() != IApplication.MIDP) || (ParameterSet.getInt(ParameterSet.Flash) == 1)) {
				// on MIDP only save AppState when the option is set
				appData.saveAppState();
				if (appData.bStopDataChanged)
					appData.saveChangedStops();
			}

			appData.checkStartGps();
			appData.checkStartMessages();
			appData.checkCreateBarcode();

			// Mode 0 sets the send flag from pending changes. Mode 2 adds nothing but still
			// honours a bSendData already true. Any other mode goes straight to the menu without
			// sending.
			switch (ParameterSet.getInt(ParameterSet.UpdateMode)) {
				case 0:
					if ((appData.ManifestID != null) && (appData.ManifestID.length() > 0) &&
						bStopDataChanged) {
						appData.bSendData = true;
					}
					if ((appData.vEvents.size() > 0) || (appData.vSelfAssign.size() > 0)) {
						appData.bSendData = true;
					}
					if ((appData.messagedata != null) &&
						appData.messagedata.bMessageStatusChanged) {
						appData.bSendData = true;
					}
					break;

				case 2:
					break;

				default:
					app.transitionState(this, StateMachine.MENU_STATE);
					return;
			}

			if (appData.bSendData) {
				app.transitionState(this, StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_SEND_DATA));
			}
			else {
				app.transitionState(this, StateMachine.MENU_STATE);
			}
		}
		else {
			app.transitionState(this, StateMachine.LOGIN_STATE);
		}
	}

	public Object exitState() {
		bActive = false;
		return stateOutput;
	}

	public void deinitState() {
	}

	public boolean isActive() {
		return bActive;
	}

	public Object getStateOutput() {
		return stateOutput;
	}

	public void setStateOutput(Object output) {
		stateOutput = output;
	}

}
