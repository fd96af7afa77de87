package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.ui.IOneButtonAlertListener;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Form-based alert dialog with up to two buttons and an optional sound.
 */
public class EcAlertDialog extends Form implements CommandListener {
	private IApplication app;
	private int dialogID;
	private Object listener;
	private Object data;

	private String soundKey;
	/**
	 * The raw value is kept for device.playSound even when it falls outside the five alert
	 * constants.
	 */
	int fallback; // {AlertType.CONFIRMATION, AlertType.ALARM, etc}
	private AlertType alertType;
	int soundTimeout; // in secs

	private Timer beepTimer;

	private Command cmdButtonOne;
	private Command cmdButtonTwo;

	private Displayable previousDisplayable;

	/**
	 * Constructor
	 * @param app
	 * @param dialogID
	 * @param titleStr
	 * @param message
	 * @param buttonOneStr
	 * @param buttonTwoStr
	 * @param listener
	 * @param data
	 */
	public EcAlertDialog(IApplication app, int dialogID,
		String titleStr, String message, String buttonOneStr,
		String buttonTwoStr, String buttonThreeStr,
		Object listener, Object data) {
		// With no sound key, fallback -1 and timeout -1, alertType stays null, so playSound does
		// nothing.
		this(app, dialogID, titleStr, message, buttonOneStr, buttonTwoStr,
			buttonThreeStr, listener, data, null, -1, -1);
	}

	/**
	 * Constructor
	 * @param app
	 * @param dialogID
	 * @param titleStr
	 * @param message
	 * @param buttonOneStr
	 * @param buttonTwoStr
	 * @param listener
	 * @param data
	 * @param soundKey key in 'hNvConfig' of the sound/vibrate to play
	 * @param fallback [0 .. 4] for AlertType.INFO, ..., AlertType.ALARM
	 * @param timeoutSeconds <0 -- play once, 0 -- repeat until cancelled,
	 * 			else -- repeat for that many seconds
	 */
	public EcAlertDialog(IApplication app, int dialogID,
		String titleStr, String message, String buttonOneStr,
		String buttonTwoStr, String buttonThreeStr,
		Object listener, Object data,
		String soundKey, int fallback, int timeoutSeconds) {
		super(titleStr);

		// Add message text field
		append(message);

		this.app = app;
		this.dialogID = dialogID;
		this.listener = listener;
		this.data = data;
		this.soundKey = soundKey;

		this.soundTimeout = timeoutSeconds;
		setFallback(fallback);

		// A null label adds no command, so that button can never be pressed.
		if (buttonOneStr != null) {
			cmdButtonOne = new Command(buttonOneStr, Command.OK, 1);
			addCommand(cmdButtonOne);
		}

		if (buttonTwoStr != null) {
			cmdButtonTwo = new Command(buttonTwoStr, Command.CANCEL, 1);
			addCommand(cmdButtonTwo);
		}

		// Register as the listener
		setCommandListener(this);
	}

	/**
	 * Show the alert
	 */
	public void show() {
		Display display = Display.getDisplay((MIDlet) app);
		previousDisplayable = display.getCurrent();
		display.setCurrent(this);

		// Showing the new-messages dialog counts as seeing the messages, so the new flags are
		// cleared here.
		if (dialogID == ApplicationData.DIALOG_NEW_MESSAGES) {
			// Clear the new message items
			app.getData().messagedata.clearNewItems();
		}

		playSound();
	}

	/**
	 * Returns the data associated with the dialog
	 */
	public Object getData() {
		return this.data;
	}

	/**
	 * Returns null when data is not a Boolean, including when data is null.
	 */
	public Boolean getBooleanData() {
		Boolean returnBooleanBool = null;
		if (data instanceof Boolean) {
			returnBooleanBool = (Boolean) data;
		}
		return returnBooleanBool;
	}

	/**
	 * Map [0 .. 4] to AlertType.INFO, ..., AlertType.ALARM
	 * @param fallback
	 */
	private void setFallback(int fallback) {
		this.fallback = fallback;
		alertType = null;
		// Any value outside the five constants leaves alertType null. Sound then plays only if a
		// soundKey was given.
		switch (fallback) {
			case ApplicationData.ALERT_INFO :
				alertType = AlertType.INFO;
				break;
			case ApplicationData.ALERT_CONFIRMATION :
				alertType = AlertType.CONFIRMATION;
				break;
			case ApplicationData.ALERT_WARNING :
				alertType = AlertType.WARNING;
				break;
			case ApplicationData.ALERT_ERROR :
				alertType = AlertType.ERROR;
				break;
			case ApplicationData.ALERT_ALARM :
				alertType = AlertType.ALARM;
				break;
			default :
				alertType = null;
				break;
		}
	}

	/**
	 * Hanldes 'Button' clicks
	 * {@link CommandListener}
	 * @param cmd
	 * @param disp
	 */
	public void commandAction(Command cmd, Displayable disp) {
		Display display = Display.getDisplay((MIDlet)app);
		// Return to the current state's screen
		IState currentState = app.getCurrentState();
		// When the current state is not a Displayable, the dialog stays on screen.
		if ((currentState != null) && (currentState instanceof Displayable)) {
			display.setCurrent((Displayable) currentState);
		}

        if (listener != null) {
			// The listener runs after the screen switch, so any screen it sets itself takes
			// effect.
			if (cmd == this.cmdButtonOne) {
				if (listener instanceof IOneButtonAlertListener) {
					((IOneButtonAlertListener) listener).buttonOnePressed(data);
				}
			}
			else if (cmd == this.cmdButtonTwo) {
				// A listener that implements only IOneButtonAlertListener ignores button two, and
				// the reverse holds for button one.
				if (listener instanceof ITwoButtonAlertListener) {
					((ITwoButtonAlertListener) listener).buttonTwoPressed(data);
				}
			}
		}

		// The sound is stopped only after the listener returns. If the listener throws, the sound
		// keeps repeating.
		cancelSound();
	}

	/**
	 * Play the alert sound
	 */
	public void playSound() {
		if ((soundKey != null) || (alertType != null)) {
			final IDevice device = app.getDevice();
			// soundFile is null when there is no soundKey. The device call then has only the
			// fallback to go on.
			final String soundFile = (soundKey == null) ? null : (String) app.getData().hNvConfig.get(soundKey);

			// A negative timeout plays the sound once and creates no timer.
			if (soundTimeout < 0) {
				//--Play once
				device.playSound(soundFile, fallback);
			}
			else {
				//--Play repeatedly for set time
				final Timer timer = new Timer(); 	// To facilitate cancelling
				// The timer is kept so that cancelSound, called from commandAction, can stop the
				// repeats.
				beepTimer = timer;
				// Ticks fire every 5 s starting at 0, on the timer's own thread rather than the UI
				// thread.
				timer.schedule(
					new TimerTask() {
						private int iteration = 0;
						public void run() {
							// Cancel if timeout reached
							if ((soundTimeout != 0) &&
								(iteration * 5 > soundTimeout)) {
								timer.cancel();
							}
							else {
								// Play the sound
								device.playSound(soundFile, fallback);
							}
							iteration++;
						}
					},
					0, 5000);	// Every 5 seconds
			}
		}

	}

	/**
	 * Cancel the alert sound
	 */
	public void cancelSound() {
		if (beepTimer != null) {
			beepTimer.cancel();
			beepTimer = null;
		}
	}
}
