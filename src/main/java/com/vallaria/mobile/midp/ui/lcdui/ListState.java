package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IUI;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class ListState extends EcList implements IUI
{
	protected IApplication app;
	protected int   stateID;
	protected Object  stateConfig;   // user-defined data passed to the init routine
	protected Object  stateInput;    // user-defined data passed to the enter routine
	protected Object  stateOutput;   // user-defined data passed to the exit routine
	protected boolean bActive = false;

	public ListState()
	{
		this(Choice.IMPLICIT);
	}
	public ListState(int listtype)	// throws IllegalArgumentException
	{
		super(null, listtype);
	}

	// ********************************************************************************
	// * FUNCTION:       initState(IApplication app, int stateID, Object stateConfig)
	// * DESCRIPTION:    initialize the state including the UI and data.
	// * ARGUMENTS:      app         - framework object
	// *                 stateID     - the ID for this state/UI
	// *                 stateConfig - user-defined configuration for this state
	// * RETURNS:        n/a
	// ********************************************************************************
	public void initState(IApplication app, int stateID, Object stateConfig)	// throws IllegalArgumentException
	{
		// save info
		if (app == null) throw new IllegalArgumentException("app is null");
		this.app  = app;
		this.stateID = stateID;
		this.stateConfig = stateConfig;

		// create the data handler
		createDataHandler();

		// create the UI
		createUI();
	}

	// ********************************************************************************
	// * FUNCTION:       enterState(Object stateInput)
	// * DESCRIPTION:    enter the state and show the UI.
	// * ARGUMENTS:      stateInput - user-defined input for this state
	// * RETURN:         none
	// ********************************************************************************
	public void enterState(Object stateInput)	// throws IllegalArgumentException
	{
		this.stateInput  = stateInput;

		this.app.getData().setDeferMessageAlert(this.stateID);

		// show the UI
		showUI(true);
		bActive = true;
	}

	// ********************************************************************************
	// * FUNCTION:       exitState()
	// * DESCRIPTION:    exit the state and hide the UI.
	// * ARGUMENTS:      none
	// * RETURN:         object to "pass" to the next state and call its enterState()
	// ********************************************************************************
	public Object exitState()
	{
		// hide the UI
		bActive = false;
		showUI(false);
		return stateOutput;
	}

	// ********************************************************************************
	// * FUNCTION:       deinitState()
	// * DESCRIPTION:    uninitialize the state and destroy the UI and data.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	public void deinitState()
	{
		// destroy the UI and data handler
		destroyUI();
	}

	// ********************************************************************************
	// * FUNCTION:       isActive()
	// * DESCRIPTION:    return true if the UI is active.
	// * ARGUMENTS:      none
	// * RETURN:         boolean
	// ********************************************************************************
	public boolean isActive()
	{
		return bActive;
	}

	// ********************************************************************************
	// * FUNCTION:       getStateOutput()
	// * DESCRIPTION:    return the state output data.
	// * ARGUMENTS:      none
	// * RETURN:         Object
	// ********************************************************************************
	public Object getStateOutput()
	{
		return stateOutput;
	}

	// ********************************************************************************
	// * FUNCTION:       setStateOutput(Object stateOutput)
	// * DESCRIPTION:    set the state output data.
	// * ARGUMENTS:      stateOutput - the state output data
	// * RETURN:         none
	// ********************************************************************************
	public void setStateOutput(Object stateOutput)
	{
		this.stateOutput = stateOutput;
	}

	// ********************************************************************************
	// * FUNCTION:       createDataHandler()
	// * DESCRIPTION:    create the data handler.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createDataHandler()
	{
	}

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements and data.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected abstract void createUI();

	// ********************************************************************************
	// * FUNCTION:       showUI(boolean bShow)
	// * DESCRIPTION:    show or hide the UI.
	// * ARGUMENTS:      bShow - true = show; false = hide
	// * RETURN:         none
	// ********************************************************************************
	protected void showUI(boolean bShow)
	{
		if (bShow)
		{
			Display.getDisplay((MIDlet)this.app).setCurrent(this);
		}
	}

	protected void destroyUI()
	{
	}
}
