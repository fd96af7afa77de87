/*
 * When the alert's single button is pressed, moves the given handler's application to the menu
 * state, whatever result is passed.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.IOneButtonAlertListener;

class StopListHandlerClosure implements IOneButtonAlertListener {

	StopListHandlerClosure(StopListHandler sListHandler)
	{ handler = sListHandler; }
	private final StopListHandler handler;

	public void buttonOnePressed(Object result) // argument ignored
	{ handler.app.transitionState(StateMachine.MENU_STATE); }

}
