package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.data.HttpHandler;

import java.util.Timer;

import javax.microedition.lcdui.Gauge;

/**
 * Progress form shown while an HttpHandler runs the request chosen by the Integer mode passed as
 * this state's config.
 */
public class HttpUI extends FormState
{
	private HttpHandler  dataHandler;
	private Timer        timer;

	private Gauge        httpProgressBar;  // progress bar
	private int          iCount = 0;
	private int          mode = HttpHandler.MODE_UNDEFINED;

	// ********************************************************************************
	// * FUNCTION:       createDataHandler()
	// * DESCRIPTION:    create the data handler.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createDataHandler()
	{
		// The handler is built once and takes the mode as it is at that moment, so mode must be
		// set before this runs; later mode changes do not reach an existing handler.
		if (dataHandler == null)
		{
			// create the default data handler
			dataHandler = new HttpHandler(this.app, mode, this);
		}

		// transfer this UI
		dataHandler.ui = this;
	}

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void createUI()
	{
		// create a gauge for the progress bar; request "indefinite" mode
		httpProgressBar = new Gauge("Downloading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		// An indefinite, continuously running gauge needs no progress updates while the request
		// runs.
		this.append(httpProgressBar);
	}

	// ********************************************************************************
	// * FUNCTION:       initState(IApplication app, int stateID, Object config)
	// * DESCRIPTION:    initialize the state including the UI and data.
	// * ARGUMENTS:      app      - framework object
	// *                 stateID  - the ID for this state/UI
	// *                 config   - for this UI, an Integer mode
	// * RETURNS:        n/a
	// ********************************************************************************
	public void initState(IApplication app, int stateID, Object config)	// throws IllegalArgumentException
	{
		// mode must be defined
		if (config == null) throw new IllegalArgumentException("stateConfig is null");
		// mode is assigned before super.initState so it is already set if the base class creates
		// the handler there.
		if (!(config instanceof Integer)) throw new IllegalArgumentException("stateConfig is not an Integer");
		mode = ((Integer) config).intValue();
		System.out.println ("HttpUI.initState(): mode="+mode);
		super.initState(app, stateID, config);
	}

	// ********************************************************************************
	// * FUNCTION:       enterState(Object stateInput)
	// * DESCRIPTION:    enter the state and execute the start command.
	// ********************************************************************************
	public void enterState(Object stateInput)	// throws IllegalArgumentException
	{
		// create the UI
		super.enterState(stateInput);

		// update the progress bar label
		String cmdName = null;
		// Any mode not listed falls back to the generic "Downloading" label.
		switch (mode)
		{
		case HttpHandler.MODE_GET_MANIFESTS:	cmdName = "Getting Manifests";	break;
		case HttpHandler.MODE_CREATE_MANIFEST: 	cmdName = "Creating Manifest"; 		break;
		case HttpHandler.MODE_GET_STOPS: 	cmdName = "Getting Stops"; 			break;
		case HttpHandler.MODE_CLOSE_MANIFEST:	cmdName = "Closing Manifest";		break;
		case HttpHandler.MODE_LOGIN:	 	cmdName = "Logging In"; 	break;
		case HttpHandler.MODE_SEND_DATA:		cmdName = "Updating Data"; 	break;
		case HttpHandler.MODE_READY_TO_LEAVE:	cmdName = "Sending Message"; 	break;
		case HttpHandler.MODE_REJECT_JOB:	cmdName = "Rejecting Job"; 	break;
		default:                          cmdName = "Downloading";        break;
		}
		// The ellipsis is added here, so the case labels carry none.
		httpProgressBar.setLabel(cmdName + "...");

		// start a new http command
		if (dataHandler.getHttpState() == HttpHandler.HTTP_STATE_NOT_STARTED)
		{
			// A request starts only while the handler is still NOT_STARTED, so re-entering during
			// or after a request does not send it again. stateInput is handed to the handler
			// unchanged.
			dataHandler.startHttp(stateInput);
		}
	}

	// ********************************************************************************
	// * FUNCTION:       showUI(boolean bShow)
	// * DESCRIPTION:    show the UI elements.
	// * ARGUMENTS:      bShow - true = show; false = hide
	// * RETURN:         none
	// ********************************************************************************
	protected void showUI(boolean bShow)
	{
		super.showUI(bShow);

		// stop the timer when hiding
		if (!bShow && timer != null)
		{
			// A cancelled java.util.Timer cannot schedule again, so the field is cleared and not
			// kept.
			timer.cancel();
			timer = null;
		}
	}

	// ********************************************************************************
	// * FUNCTION:       destroyUI()
	// * DESCRIPTION:    destroy the UI elements and data.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	protected void destroyUI()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
}
