package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IUI;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * This class is intended to be the base class for form-based
 * view/state with common InitState/EnterState/ExitState and
 * DeInitState functionality implemented.
 */
public abstract class FormState extends Form
		implements CommandListener, IUI {
	protected IApplication app;
	protected int stateID;
	protected Object stateConfig;
	protected Object stateInput;
	protected Object stateOutput;
	protected boolean bActive = false;

	public FormState() {
		super(null);
	}

	public void initState(IApplication app, int stateID, Object stateConfig) {
		// Validate
		if (app == null) {
			throw new IllegalArgumentException("app is null");
		}

		this.app = app;
		this.stateID = stateID;
		this.stateConfig = stateConfig;

		createDataHandler();
		createUI();
	}

	public void enterState(Object stateInput) {
		this.stateInput = stateInput;
		app.getData().setDeferMessageAlert(stateID);
		showUI(true);
		this.bActive = true;
	}

	public Object exitState() {
		this.bActive = false;
		showUI(false);
		return stateOutput;
	}

	public void deinitState() {
		destroyUI();
	}

	public boolean isActive() {
		return this.bActive;
	}

	public Object getStateOutput() {
		return stateOutput;
	}

	public void setStateOutput(Object stateOutput) {
		this.stateOutput = stateOutput;
	}

	/**
	 * Hook, to allow data handler to be created/loaded.
	 */
	protected void createDataHandler() {
	}

	/**
	 * Build the UI based using the data
	 * handler loaded above.
	 */
	abstract protected void createUI();

	/**
	 * Show and/or hide the UI.
	 */
	protected void showUI(boolean visible) {
		if (visible) {
			Display.getDisplay((MIDlet)app).setCurrent(this);
		}
	}

	/**
	 * Destroy the form UI
	 */
	protected void destroyUI() {
	}

	/**
	 * Handle commands associated with the state
	 */
	public void commandAction(Command cmd, Displayable disp) {
	}
}
