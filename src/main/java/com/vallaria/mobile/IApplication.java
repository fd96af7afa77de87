/*
 * Contract each platform host implements for the shared code: platform ID, shared data, device
 * access, named persistence stores, state transitions and dialogs.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.ui.IOneButtonAlertListener;

public interface IApplication {

	/**
	 * Factory switches on these values to pick platform packages and class-name suffixes.
	 */
	public static final int MIDP            = 0,
	                        ANDROID         = 1,
	                        WINDOWS_MOBILE  = 2,
	                        BLACKBERRY      = 3;

	public int getPlatform();
	public ApplicationData getData();
	public IDevice getDevice();

	public boolean persistenceStoreExists(String name);
	public IPersistenceStore openPersistenceStore(String name, int accessMode, boolean bCreate);
	public boolean deletePersistenceStore(String name);
	public String[] listPersistenceStoreNames(String filter);

	public void initSounds();

	public void transitionState(int stateID);
	public void transitionState(int stateID, Object config);
	public void transitionState(IState from, int stateID);
	/**
	 * The states in this document pass themselves as from. CheckSendDataState uses config to carry
	 * an Integer mode, HttpHandler.MODE_SEND_DATA, to the HTTP state.
	 */
	public void transitionState(IState from, int stateID, Object config);
	public IState getCurrentState();

	public void resumeApp();
	public void exit();

	public void showAlertAlarm(int type, String title, String message, String soundKey, int alertType, int timeoutSeconds);
	public void showOkDialog(int type, String title, String message);
	public void showOkDialog(int type, String title, String message, IOneButtonAlertListener listener);
	public void showDialog(int type, String title, String message, String button1, String button2, Object listener, Object data);
	public void showDialog(int type, String title, String message, String button1, String button2, String button3, Object listener, Object data);

	public void setWaitCursor(boolean bWait);
}
