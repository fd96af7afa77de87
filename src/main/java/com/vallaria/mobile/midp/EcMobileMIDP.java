/*
 * MIDlet entry point. It builds the shared application data, state machine and device, and sends
 * every state transition to the state machine. Opened RMS-backed persistence stores are cached by
 * name. Every dialog and alert ends up in one full showDialog overload that builds an
 * EcAlertDialog. startApp clears the suspend flag and enters the initial state, pauseApp sets the
 * suspend flag, and exit stops background work, optionally saves data, and then ends the MIDlet.
 */
package com.vallaria.mobile.midp;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.ui.IOneButtonAlertListener;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class EcMobileMIDP extends MIDlet implements IApplication {

	/**
	 * Maps each store name to its PersistenceStoreRMS. An entry is removed when that store is
	 * deleted, and the whole map is cleared in exit.
	 */
	private Hashtable hPersistenceStores; //open stores

	/**
	 * exit sets this at its start; nothing in this class reads it.
	 */
	boolean bExit = false;
	private ApplicationData appData;
	private StateMachine stateMachine;
	private MIDPDevice device;


	public EcMobileMIDP() {
		super();
		hPersistenceStores = new Hashtable();
		appData = new ApplicationData(this);
		stateMachine = new StateMachine(this);
		device = new MIDPDevice(this);
		// The static link is set in the constructor, so it is already in place before startApp
		// runs.
		ParameterSet.app = this;
	}

	public int getPlatform() {return MIDP;}

	public ApplicationData getData() { return appData; }

	public IDevice getDevice() { return this.device; }

	public IState getCurrentState() { return stateMachine.getCurrentState(); }

	public void transitionState(int stateID) {
		stateMachine.transitionState(stateID, null);
	}

	public void transitionState(int stateID, Object data) {
		stateMachine.transitionState(stateID, data);
	}

	public void transitionState(IState callingState, int stateID) {
		stateMachine.transitionState(callingState, stateID, null);
	}

	public void transitionState(IState callingState, int stateID, Object data) {
		stateMachine.transitionState(callingState, stateID, data);
	}

	public boolean persistenceStoreExists(String name) {
		return PersistenceStoreRMS.exists(name);
	}

	/**
	 * A cached store object is reused, so repeated opens of one name share a single instance, but
	 * open is still called on every request.
	 */
	public IPersistenceStore openPersistenceStore(String name, int accessMode, boolean bCreateIfMissing) {
		PersistenceStoreRMS store =
			(PersistenceStoreRMS) hPersistenceStores.get(name);
		if (store == null) {
			store = new PersistenceStoreRMS(name);
			hPersistenceStores.put(name, store);
		}

		// The appState, paramSet and defaults stores use the three-argument open with a final
		// true; every other name uses the two-argument form.
		if (name == "appState") {
			store.open(accessMode, false, true);
		} else if (name == "paramSet") {
			store.open(accessMode, false, true);
		} else if (name == "defaults") {
			store.open(accessMode, false, true);
	 	} else {
			store.open(accessMode, false);
	 	}
		return store;
	}

	/**
	 * A cached store is deleted through its own object and then dropped from the cache. An
	 * uncached name is deleted straight from RMS. A missing store still counts as deleted, and any
	 * other exception leaves the result false.
	 */
	public boolean deletePersistenceStore(String name) {
		boolean bDeleted = false;
		IPersistenceStore store =
			(IPersistenceStore) hPersistenceStores.get(name);
		if (store != null) {
			store.delete();
			hPersistenceStores.remove(name);
			bDeleted = true;
		} else {
			try {
				RecordStore.deleteRecordStore(name);
				bDeleted = true;
			} catch (RecordStoreNotFoundException e) {// Do nothing, record store didn't exist
				bDeleted = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bDeleted;
	}

	public String[] listPersistenceStoreNames(String prefix) {
		return PersistenceStoreRMS.listStoreNames(this, prefix);
	}

	public void initSounds() {}

	protected void startApp() throws MIDletStateChangeException {
		System.out.println("startApp");
		// Zero marks the app as running; pauseApp sets it to 1.
		appData.InSuspend = 0;
		// The message poller's first-poll flag is reset each time the app starts, including on
		// resume.
		if (appData.messagedata != null)
			appData.messagedata.bFirstPoll = true;
		// Every start, resumeApp included, goes back to the initial state rather than the state
		// the app was in.
		transitionState(StateMachine.INITIAL_STATE);
	}

	/**
	 * Resuming is just a rerun of startApp, with its exception printed and not passed on.
	 */
	public void resumeApp() {
		try {
			startApp();
		} catch(javax.microedition.midlet.MIDletStateChangeException x) {
			x.printStackTrace();
		}
	}

	protected void pauseApp() {
		System.out.println("pauseApp");
		appData.InSuspend = 1;
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

	/**
	 * GPS and message polling are stopped and cleared before anything is saved, so the background
	 * updates have ended when state is written.
	 */
	public void exit() {
		bExit = true;

		//close polling, GPS
		if (appData.gps != null) {
			appData.gps.stop();
			appData.gps = null;
		}
		if (appData.messagedata != null) {
			appData.messagedata.stop();
			appData.messagedata = null;
		}

		// Data is saved only when the Flash parameter equals 1; otherwise the stored data is left
		// untouched.
		if (ParameterSet.getInt(ParameterSet.Flash) == 1) { //save app data before closing
			//Save data to storage
			appData.saveAppState();

			if (appData.ManifestID.length() > 0) {
				appData.saveAllStops();
				appData.saveJobs();
			} else {
				// no manifest assigned: drop stored stops and jobs
				deletePersistenceStore("stops");
				deletePersistenceStore("jobs");
			}
			appData.saveUserPrefs();
		}
		// Emptying the cache means any later open creates a fresh store object.
		hPersistenceStores.clear();

		try {
			// destroyApp does nothing here, so notifyDestroyed is the call that tells the platform
			// the MIDlet has ended.
			destroyApp(true);
			notifyDestroyed();
		} catch (javax.microedition.midlet.MIDletStateChangeException x) {
			x.printStackTrace();
		}
	}

	public void showOkDialog(int category, String title, String message) {
		showDialog(category, title, message, "OK", null, null, null);
	}

	public void showOkDialog(int category, String title, String message, IOneButtonAlertListener listener) {
		showDialog(category, title, message, "OK", null, listener, null);
	}

	/**
	 * The shorter overloads fill in the missing arguments: null for the second cancel label and
	 * the sound key, and -1 for the fallback and the timeout.
	 */
	public void showDialog(int category, String title, String message, String okButtonLabel, String cancelButtonLabel, Object listener, Object data) {
		showDialog(category, title, message, okButtonLabel, cancelButtonLabel, null, listener, data, null, -1, -1);
	}

	public void showDialog(int category, String title, String message, String okButtonLabel, String cancelButtonLabel, String cancelButtonLabel2, Object listener, Object data) {
		showDialog(category, title, message, okButtonLabel, cancelButtonLabel, cancelButtonLabel2, listener, data, null, -1, -1);
	}

	public void showDialog(int category, String title, String message, String okButtonLabel, String cancelButtonLabel, String cancelButtonLabel2, Object listener, Object data, String soundKey, int fallback, int timeoutSeconds) {
		boolean showDialog = true;

		//skip message alert if configured
		if (category == ApplicationData.DIALOG_NEW_MESSAGES) {
			// When alerts are deferred, no dialog appears and the new items stay unacknowledged.
			// When the dialog does appear, the items are acknowledged before it is shown.
			showDialog = !appData.bDeferMessageAlert;
			if (showDialog)
				appData.messagedata.ackNewItems();
		}

		if (showDialog)
			new EcAlertDialog(this, category, title, message, okButtonLabel, cancelButtonLabel, cancelButtonLabel2, listener, data, soundKey, fallback, timeoutSeconds).show();
	}

	public void showAlert(int category, String title, String message) {
		showOkDialog(category, title, message);
	}

	/**
	 * Unlike showAlert, this overload also passes a sound key, a fallback and a timeout to the
	 * dialog.
	 */
	public void showAlertAlarm(int category, String title, String message, String soundKey, int fallback, int timeoutSeconds) {
		showDialog(category, title, message, "OK", null, null, null, null, soundKey, fallback, timeoutSeconds);
	}

	public void setWaitCursor(boolean waitCursor) {}
}
