/*
 * Lifecycle contract for an application state: it is initialised with an id and a configuration,
 * entered and exited, then deinitialised, and it holds an output object.
 */
package com.vallaria.mobile;

public interface IState {

	public void initState(IApplication app, int stateID, Object stateConfig);
	public void enterState(Object previousState);
	public Object exitState();
	public void deinitState();
	public Object getStateOutput();
	public void setStateOutput(Object results);
	public boolean isActive();


}
