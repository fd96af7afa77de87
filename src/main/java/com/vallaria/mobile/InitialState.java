/*
 * First state entered. When no user GUID is held, it restores saved application state. If no URL
 * was restored, it reads values from a "defaults" store and then deletes that store. A version
 * change or any restore error clears the GUID. It then loads non-volatile config and resets
 * suspend and message-poll flags. It goes to login when the GUID is empty, otherwise to the menu.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;

public class InitialState implements IState {

	protected IApplication app;
	protected int          stateID;
	protected boolean      bActive=false;

	public InitialState() {
	}

	public void initState(IApplication app, int stateID, Object stateConfig) {
		if (app == null)
			throw new IllegalArgumentException("app is null");
		this.app     = app;
		this.stateID = stateID;
	}

	public void enterState(Object previousState) {
		ApplicationData appData = null;

		bActive = true;
		// Assigned before any of the data loading below runs.
		ParameterSet.app = app;
		appData = app.getData();

		// A GUID already held means the data is live in memory, so the restore, stops and jobs
		// loading is skipped.
		if (appData.UserGUID.length() == 0) {
			try {
				appData.getAppState();
				String oldVersion = appData.getPreviousVersion();

				// The defaults store is consulted only when the restored state has no server URL.
				if ((appData.URL == null) || (appData.URL.length() == 0)) {
					appData.UserGUID = "";
					if (app.persistenceStoreExists("defaults")) {
						IPersistenceStore store=app.openPersistenceStore("defaults", IPersistenceStore.READ, true);

						if (store != null) {
							try {
								int platform = app.getPlatform();

								if (platform == IApplication.MIDP) {
									// only read on MIDP
									store.readStringRecord("UserGUID", "");
									store.readStringRecord("DriverID", "");
								}
								appData.DriverCode = store.readStringRecord("DriverCode", "");
								if (platform == IApplication.MIDP) {
									// only read on MIDP
									store.readStringRecord("ManifestID", "");
									store.readStringRecord("ManifestDate", "");
									store.readStringRecord("ManifestOutServiceDateTime", "");
									store.readStringRecord("ManifestEndMileage", "");
									store.readIntRecord("StopIndex", -1);
								}
								appData.URL     = store.readStringRecord("URL", "");
								appData.WebSite = store.readStringRecord("WebSite", "");
								oldVersion = store.readStringRecord("EC_VERSION", "");
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
							finally {
								try {
									store.delete();
								}
								catch (Exception ex2) {
									ex2.printStackTrace();
								}
							}
						}
					}
				}
				// oldVersion comes from the saved state, or from the store's EC_VERSION when that
				// was read; any mismatch clears the GUID so login runs.
				if (!ApplicationData.getVersion().equals(oldVersion)) {
					System.out.println("New version detected: " + ApplicationData.getVersion()
						+ " (old version: " + oldVersion + ")");
					System.out.println("Forcing login to read any new config params from server");
					appData.UserGUID = "";
				}

			}
			catch (Exception ex) {  // any failure to parse suspendable state == force login
				ex.printStackTrace();
				System.out.println("Error reading saved appState or config; Forcing login");
				appData.UserGUID = "";
			}
			// Runs even after a failed restore, so stops and jobs are always loaded on this path.
			appData.getStops();   // Get stops vector
			appData.getJobs();    // Get jobs vector
		}

		appData.getNvConfig();
		appData.InSuspend = 0;

		if (appData.messagedata != null) {
			appData.messagedata.bFirstPoll = true;
		}

		if (appData.UserGUID.length() == 0) {
			// The stop selection is cleared before going to login.
			appData.setSelectedStop(ApplicationData.NO_STOP_SELECTED);
			app.transitionState(this, StateMachine.LOGIN_STATE);
		}
		else
			app.transitionState(this, StateMachine.MENU_STATE);
	}

	public Object exitState() {
		bActive = false;
		return null;
	}

	public void deinitState() {
	}

	public boolean isActive() {
		return bActive;
	}

	public Object getStateOutput() {
		return null;
	}

	public void setStateOutput(Object results) {
	}

}
