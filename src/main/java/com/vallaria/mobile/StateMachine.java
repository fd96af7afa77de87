/*
 * Moves the app between screens by turning an integer state code into a class chosen per platform
 * by Factory, shutting down the calling state and then building and starting the new one. The
 * value returned by the old state's exitState is handed to the new state's enterState, so states
 * pass results forward. A Boolean class from the factory means a loop-back: the caller is exited
 * and deinitialized, but no instance is built and currentState is left as it was.
 */
package com.vallaria.mobile;

public class StateMachine
{
	/**
	 * Codes passed as newState to transitionState; Factory maps each one to a class for the
	 * current platform.
	 */
	public final static int UNKNOWN_STATE = -1;
	public final static int SHUTDOWN_STATE = 0;
	public final static int INITIAL_STATE = 1;
	public final static int LOGIN_STATE = 2;
	public final static int HTTP_STATE = 3;
	public final static int CHECK_SEND_DATA_STATE = 4;
	public final static int MENU_STATE = 5;
	public final static int LIST_MANIFESTS_STATE = 6;
	public final static int CREATE_MANIFEST_STATE = 7;
	public final static int CLOSE_MANIFEST_STATE = 8;
	public final static int ARRIVE_LOCATION_STATE = 9;
	public final static int DEPART_LOCATION_STATE = 10;
	public final static int LIST_STOPS_STATE = 11;
	public final static int LIST_STOP_DETAIL_STATE = 12;
	public final static int STOP_DETAIL_STATE = 13;
	public final static int SCAN_MATCH_STATE = 14;
	public final static int ADD_PIECE_STATE = 15;
	public final static int LIST_PIECES_STATE = 16;
	public final static int PIECE_DETAIL_STATE = 17;
	public final static int CHOOSE_STOP_COMPLETE_STATE = 18;
	public final static int POD_STATE = 19;
	public final static int LATE_REASON_STATE = 20;
	public final static int COD_STATE = 21;
	public final static int SIGNATURE_CAPTURE_STATE = 22;
	public final static int LIST_MESSAGES_STATE = 23;
	public final static int MESSAGE_DETAIL_STATE = 24;
	public final static int CREATE_EVENT_STATE = 25;
	public final static int SELF_ASSIGN_STATE = 26;
	public final static int GPS_INFO_STATE = 27;
	public final static int ACCEPT_REJECT_JOBS_STATE = 28;
	public final static int CHOOSE_REJECT_JOBS_STATE = 29;
	public final static int ADD_STOPS_STATE = 30;
	public final static int MESSAGE_SEND_STATE = 31;
	public final static int WEB_STATE = 32;
	
	protected IApplication app;
	/**
	 * Set only by the three-argument transitionState; null before the first transition.
	 */
	protected IState currentState;

	public StateMachine(IApplication app)
	{
		if (app == null)
			throw new IllegalArgumentException("app is null");
		this.app = app;
	}

	public IState getCurrentState()
	{
		return currentState;
	}

	protected Class getNewStateClass(int newState)
	{
		return Factory.getClassForState(app.getPlatform(), newState);
	}

	/**
	 * Uses the current state as the caller; before any transition that is null, so no exit hooks
	 * run.
	 */
	public void transitionState(int newState, Object data)
	{
		transitionState(currentState, newState, data);
	}

	public synchronized void transitionState(IState callingState, int newState, Object data)
	{
		// Set on every transition, before the target class is even checked.
		app.getData().bDeferMessageAlert = true;

		Class newStateClass = getNewStateClass(newState);

		if (newStateClass == Boolean.class)
		{
			// The "Boolean" class is used to simulate a loop-back transition to the current state.
			// In this case, simply call the current state's exitState() and deinitState() methods without
			// instantiating a new class.

			if (callingState != null)
			{
				callingState.exitState();
				callingState.deinitState();
			}
		}
		else if (EcUtil.classImplementsInterface(newStateClass, IState.class))
		{
			Object output = null;

			System.out.println("StateMachine.doTransition(): callingState=" + callingState + ", newStateClass=" +
				newStateClass.getName());

			if (callingState != null)
			{
				output = callingState.exitState();
				System.out.println("StateMachine.doTransition(): output=" + output);
				callingState.deinitState();
			}

			IState newStateInstance = null;
			if (newStateClass != null)
			{
				// If construction throws, the trace is printed and currentState becomes null after
				// the old state was already exited and deinitialized.
				try { newStateInstance = (IState)newStateClass.newInstance(); } catch (Exception ex) { ex.printStackTrace(); }
				this.currentState = newStateInstance;
				if (currentState != null)
				{
					// initState runs first with app, the code and the caller's data; enterState
					// then gets the old state's exit output.
					currentState.initState(app, newState, data);
					currentState.enterState(output);
				}
			}
		}
		else
		{
			// Thrown before any exit hook runs, so the calling state stays current.
			throw new IllegalArgumentException("newStateClass does not implement the IState interface");
		}
	}
}
