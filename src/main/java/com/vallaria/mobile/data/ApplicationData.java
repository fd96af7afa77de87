/*
 * Holds the mobile client's shared working data and drives the stop workflow. A server response
 * parsed by getStopsByManifest, or records loaded by getStops, fill vJobStops, which is kept
 * sorted, and vJobInfo. consolidateStops then rebuilds vStops and gives each job stop a
 * vStopIndex. iStopIndex selects one vStops entry, and setSelectedStop also switches the current
 * ParameterSet. Completing a stop is a chain of numbered steps in processStopComplete, where each
 * step either moves the app to another state or calls the next step. Cached JobStopEnumerator
 * instances walk the job stops involved, and each caller must release one so it can be reused.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.IOneButtonAlertListener;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Created with the application and passed around as its data object; most fields are public and
 * are read and written directly by other classes as well as by the methods here.
 */
public class ApplicationData
{
	/**
	 * Returned by getVersion and written under "EC_VERSION" by saveAppState. The next getAppState
	 * reads it back into ecVersionPrevious, so the two can be compared after an upgrade.
	 */
	private static final String EC_VERSION = "1206121745";
	public static final boolean USE_TRANSFER_QUEUE = false;
	
	
	/**
	 * Used in the sendMessage request together with the platform name in brackets, for example
	 * "ecMobile [Android]".
	 */
	public static final String APP_NAME = "ecMobile";
	
	/**
	 * iStopIndex holds this value when nothing is selected; most checks treat any negative index
	 * as no selection.
	 */
	public static final int	NO_STOP_SELECTED		= -1;
	
    public static final String SELECTION_NONE = "--None--";
    public static final String SELECTION_NEW = "--New--";
    public static final String SELECTION_OTHER = "--Other--";
	

	/**
	 * Alert levels; checkShowMessageAlert passes ALERT_INFO to showAlertAlarm.
	 */
	public static final int	ALERT_NONE				= -1;
	public static final int	ALERT_INFO				= 0;
	public static final int	ALERT_CONFIRMATION		= 1;

	public static final int	ALERT_WARNING			= 2;
	public static final int	ALERT_ERROR				= 3;
	public static final int	ALERT_ALARM				= 4;

	/**
	 * Dialog identifiers, passed as the first argument of showDialog, showOkDialog and
	 * showAlertAlarm; each value from 0 to 36 is used once.
	 */
	public static final int DIALOG_LOCATION_NOT_FOUND = 0;
	public static final int DIALOG_NO_JOBSTOPS_SELECTED = 1;
	public static final int DIALOG_SELECT_JOB = 2;
	public static final int DIALOG_HTTP_FAIL = 3;
	public static final int DIALOG_MANIFEST_NOT_CLOSED = 4;
	public static final int DIALOG_READY_TO_LEAVE = 5;
	public static final int DIALOG_REJECT_JOB = 6;	
	public static final int DIALOG_ENTER_USERNAME = 7;
	public static final int DIALOG_ENTER_PASSWORD = 8;
	public static final int DIALOG_ENTER_WEBSITE = 9;
	public static final int DIALOG_ENTER_SERVER = 10;
	public static final int DIALOG_LOGIN_INVALID = 11;
	public static final int DIALOG_LOSE_MANIFEST = 12;
	public static final int DIALOG_CONFIRM_LOGOFF = 13;
	public static final int DIALOG_STOP_NOT_EXIST = 14;
	public static final int DIALOG_ABANDON_POD = 15;
	public static final int DIALOG_NO_POD_ENTERED = 16;
	public static final int DIALOG_PIECES_NOT_NUMBER = 17;
	public static final int DIALOG_WEIGHT_NOT_NUMBER = 18;
	public static final int DIALOG_ASK_ADD_PIECE = 19;
	public static final int DIALOG_PIECE_NOT_FOUND = 20;
    public static final int DIALOG_REQUIRES_RETURN = 21;
    public static final int DIALOG_PIECE_ALREADY_PROCESSED = 22;
    public static final int DIALOG_PIECE_FORMAT_INVALID = 23;
    public static final int DIALOG_PIECE_NO_DUPLICATES = 24;
    public static final int DIALOG_NOT_ALL_PIECES_SCANNED = 25;
    public static final int DIALOG_DIFF_DL_STOP_SELECTED = 26;
    public static final int DIALOG_NO_MATCHING_SHIPTO = 27;
    public static final int DIALOG_EDIT = 28;
    public static final int DIALOG_CANNOT_OVERRIDE_CONTAINER = 29;
    public static final int DIALOG_CONFIRM_CLEAR_STOP = 30;
    public static final int DIALOG_CONFIRM_CLEAR_STOP_DEPART = 31;
    public static final int DIALOG_SHOW_NOTES = 32;
    public static final int DIALOG_NEW_MESSAGES = 33;
    public static final int DIALOG_BARCODE_ERROR = 34;
    public static final int DIALOG_ACTIVITY_NOT_FOUND = 35;
    public static final int DIALOG_PENDING_TRANSFERS = 36;
    
    /**
     * One more than the highest dialog identifier (36), so it must be raised whenever a dialog
     * constant is added.
     */
    public static final int NUM_DIALOGS = 37;
    
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_MAP = 1;
	public static final int MAP_TYPE_DIRECTIONS = 2;
	public static final int MAP_TYPE_NAVIGATION = 3;
	
	/**
	 * ARGB colours with a full alpha byte. Green marks pickups and times still ahead, red marks
	 * drops and times already passed, and yellow marks stops with both.
	 */
	public static final int JOB_COLOR_BLUE  = 0xFF8888FF;
    public static final int JOB_COLOR_GREEN = 0xFF22DD22;
    public static final int JOB_COLOR_RED = 0xFFFF2222;
    public static final int JOB_COLOR_YELLOW = 0xFFDDDD22;

	/**
	 * Store names handed to app.openPersistenceStore; the load and save pairs below must use the
	 * same name for one store.
	 */
	public static final String PERSISTENCE_STORE_APP_STATE = "appState";
	public static final String PERSISTENCE_STORE_JOBS = "jobs";
	public static final String PERSISTENCE_STORE_STOPS = "stops";
	public static final String PERSISTENCE_STORE_USER_PREFS = "userprefs";
	public static final String PERSISTENCE_STORE_PARAM_SET = "paramSet";

	/**
	 * The values rise with severity, so a single numeric threshold selects one level and
	 * everything more severe.
	 */
	public static final int SEVERITY_INFO = 1;
	public static final int SEVERITY_DEBUG = 100;
	public static final int SEVERITY_WARNING = 200;
	public static final int SEVERITY_ERROR = 300;
	public static final int SEVERITY_CRITICAL = 1000;

	// Application
	public IApplication app = null;
	/**
	 * When true, runGC prints memory figures and the collection time around each collection.
	 */
	public static boolean bDebugMemory = false;
	// debugging
	private static int historySize = 50; 
	/**
	 * Slot that logHistory writes next; once the buffer has wrapped it is also the oldest entry.
	 */
	private int historyPointer = 0;
	/**
	 * Also serves as the lock shared by logHistory and printHistory.
	 */
	private String[] history = new String[historySize];
	
	/**
	 * checkSuspend treats the value 1 as suspended and waits for it to change; code elsewhere sets
	 * it.
	 */
	public int InSuspend = 0;
	/**
	 * Set to true when a completion or acknowledgement should be sent, depending on the UpdateMode
	 * parameter.
	 */
	public boolean bSendData = false;

	/**
	 * Version read from app state by getAppState, so it is the version that last saved the state;
	 * empty on a first run.
	 */
	private String ecVersionPrevious = "";
	// User data
	public String[] aMessages;
	/**
	 * Job stops parsed from the server, kept sorted by findJobStopInsertIndex as
	 * getStopsByManifest inserts them. Each one's vStopIndex points into vStops.
	 */
	public String[] aManifest;
	/**
	 * When this table is not empty, getStops leaves no stop selected after loading.
	 */
	public Hashtable hPendingTransfers;
	/**
	 * Job records, found by JobID through getJob.
	 */
	public Vector vJobInfo;
	/**
	 * Rebuilt from vJobStops by consolidateStops each time job stops change; iStopIndex indexes
	 * it.
	 */
	public Vector vStops;
	public Vector vJobStops;
	/**
	 * Holds EcListItem entries from ChooseStopCompleteHandler. Each entry's intData indexes
	 * vJobStops, and bChecked marks the job stops that completion will process.
	 */
	public Vector vJobStopsToSetCompleted;

	public Vector vEvents;
	public Vector vSelfAssign;
	
	String addStops = "";
	public String sMessagesToSend = "";
	
	/**
	 * Built by getNvConfig; checkShowMessageAlert calls containsKey on it, so getNvConfig must run
	 * first.
	 */
	public Hashtable hNvConfig;

	// Keep enumerators in the app data so they can be reused.
	private JobStopEnumerator jobStopsEnum;
	private JobStopEnumerator jobStopsToSetCompletedEnum;

	/**
	 * When 0, the next getStopsByManifest clears the dictionary, job stops and jobs before
	 * merging; it is then set to 1. A failed parse sets it back to 0.
	 */
	int	GetStopsByManifestFlag = 0;
	
	// Control Flags
	public boolean bProvisionDevice = false;
	/**
	 * Set by every method here that changes job stop status or times; cleared after saveAllStops
	 * succeeds and after getStops loads.
	 */
	public boolean bStopDataChanged = false;

	// GPS variables
	public Vector vGPS;
	public int GPSCount = 0;

	// Global variables
	public String UserName = "";
	public String Password = "";
	public String UserGUID = "";
	public String ManifestID = "";
	public String ManifestDate = "";
	public String ManifestOutServiceDateTime = "";
	public String ManifestEndMileage = "";
	/**
	 * Index into vStops, not vJobStops; NO_STOP_SELECTED when nothing is selected.
	 */
	public int iStopIndex = NO_STOP_SELECTED;
	public String JobStopID = "";
	public String PieceIndex = "";
	public String URL = "";
	public String WebSite = "";
	public String DriverCode = "";
	public String DriverID = "";
	
	// User preferences
	private boolean bOKSendData = true;
	
	public int UserPrefLoginAlphaNumeric = 0;
	
	public String LastDateTimeGetStopsByManifest = "";
	public String LastDateTimeGPS = "";
	public String GPSDebug = "";
	public String GPSDebugPrev = "";
	
	public String DriverStartZone = "", DriverStartZip = "", DriverStartMileage = "";

	/**
	 * Obtained from the device on the first checkStartGps whose conditions hold, and then kept.
	 */
	public IGPS gps = null;
	public MessageItem messagedata = null;
	/**
	 * Set by setDeferMessageAlert; while true, checkShowMessageAlert shows nothing.
	 */
	public boolean bDeferMessageAlert = false;
	/**
	 * Cleared by checkCreateBarcode after its first attempt to enable the reader, so the attempt
	 * is made once per instance.
	 */
	public boolean bFirstTimeBarCodeReader = true;
	public String sendHttpException = "";
	
	public Runtime rtime; // debug

	// Lifecycle
	public ApplicationData(IApplication apparg)
	{
		// The application is required because every persistence, dialog and state call below goes
		// through it.
		if (apparg == null)
			throw new IllegalArgumentException("app is null");
		
		app = apparg;
	
		hPendingTransfers = new Hashtable();

		// User data
		vJobInfo = new Vector();
		vStops = new Vector();
		vJobStops = new Vector();
		vJobStopsToSetCompleted = new Vector();
		vEvents = new Vector();
		vSelfAssign = new Vector();
		vGPS = new Vector();
		
		// Called last because it needs app for the platform check and for opening the store.
		getUserPrefs();
	}
	
	// Application
	public static String getVersion()
	{
		return EC_VERSION;
	}
	public String getPreviousVersion()
	{
		return ecVersionPrevious;
	}
	
	// debug function
	public void logHistory(String entry)
	{
		// Each entry also records the calling thread, and the lock lets several threads log
		// without losing writes.
		synchronized(history)
		{
			history[historyPointer] = entry + ", thread=" + Thread.currentThread().toString();
			// Advances and wraps the pointer; for example, after writing slot 49 the pointer
			// becomes 50 % 50 = 0.
			historyPointer = ++historyPointer % historySize;
		}
	}
	
	// debug function
	public String printHistory()
	{
		// Builds a newline-separated dump from oldest to newest without clearing the buffer.
		StringBuffer historyString;
		synchronized(history)
		{
			// Starts at historySize so that there is one character per line break, then adds each
			// entry's length to get the buffer capacity.
			int bufferLen = historySize;
			for (int i = 0; i < historySize; i++)
			if (history[i] != null)
				bufferLen += history[i].length();
			historyString = new StringBuffer(bufferLen);
			// Starting at the next write slot lists the oldest entry first once the buffer has
			// wrapped; before that, those slots are null and skipped.
			int pointer = historyPointer;
			for (int i = 0; i < historySize; i++)
			{
				if (history[pointer] != null)
				{
					historyString.append(history[pointer]);
					historyString.append("\n");
				}
				pointer++;
				pointer %= historySize;
			}
		}
		return historyString.toString();
	}
	
	public static void runGC()
	{
		// Static, so it can be called without an instance; the collection itself runs in both
		// branches.
		Runtime runtime = Runtime.getRuntime();
		if (bDebugMemory)
		{
			long totalMemory = runtime.totalMemory();
			long freeMemoryBefore = runtime.freeMemory();
			long timeBefore = System.currentTimeMillis();
			runtime.gc();
			long timeAfter = System.currentTimeMillis();
			long freeMemoryAfter = runtime.freeMemory();
			System.out.println("ecMobile.runGC(): totalMemory=" + totalMemory + ", freeMemoryBefore=" + freeMemoryBefore + 
					", freeMemoryAfter=" + freeMemoryAfter + ", delta=" + (freeMemoryAfter - freeMemoryBefore) +
					", memoryUsed=" + (totalMemory - freeMemoryAfter) + " gc duration=" + (timeAfter - timeBefore));
		}
		else
		{
			runtime.gc();
		}
	}
	
	public String getPlatformName()
	{
		// Maps the platform code from app to a readable name; any other code gives "Unknown".
		// sendMessage includes this name.
		String platformName = "Unknown";
        switch(app.getPlatform())
        {
	        case IApplication.ANDROID:
	        	platformName = "Android";
	        	break;
	        case IApplication.BLACKBERRY:
	        	platformName = "BlackBerry";
	        	break;	
	        case IApplication.WINDOWS_MOBILE:
	        	platformName = "WindowsMobile";
	        	break;	
	        case IApplication.MIDP:
	        	platformName = "MIDP";
	        	break;	
        }
        return platformName;
	}
	
	public JobInfo getJob(String jobID)
	{
		// Linear search that returns the first job whose JobID equals the argument, or null when
		// none matches.
		JobInfo jobInfo = null;
		for (int job = 0; job < vJobInfo.size(); job++)
		{
			JobInfo jobInfoTem = (JobInfo)vJobInfo.elementAt(job);
			if (jobInfoTem.JobID.equals(jobID))
			{
				jobInfo = jobInfoTem;
				break;
			}
		}
		return jobInfo;
	}
	
	public JobInfo getOnDemandJob()
	{
		// Uses the currently selected stop.
		return getOnDemandJob(iStopIndex);
	}
	
	public JobInfo getOnDemandJob(int iStopIndex)
	{
		JobInfo jobInfoOnDemand = null;
		// A stop is checked only when the OnDemandJobs parameter is 1 and the index lies within
		// vStops; otherwise the result is null.
		if (ParameterSet.getInt(ParameterSet.OnDemandJobs) == 1 && 0 <= iStopIndex && iStopIndex < vStops.size())
		{
			// Counts job stops rather than distinct jobs, and stops counting at 2 because a second
			// job stop already rules the stop out.
			int numJobsAtStop = 0;
			JobInfo jobInfoTempLast = null;
			// first get jobInfo
			for (int jobstop = 0; jobstop < vJobStops.size(); jobstop++)
			{
				JobStopItem jobStopItem = (JobStopItem)vJobStops.elementAt(jobstop);
				if (jobStopItem.vStopIndex == iStopIndex)
				{
					jobInfoTempLast = getJob(jobStopItem.JobID);
					if (++numJobsAtStop > 1)
						break;
				}
			}
			// If more than one job at this stop, cannot be on demand
			if (numJobsAtStop == 1 && jobInfoTempLast != null)
			{
				// Returns the job only when it has exactly two job stops. For example, stop 3 with
				// one job stop belonging to a job whose numJobStops is 2 returns that job; a
				// second job stop at stop 3 gives null.
				if (jobInfoTempLast.numJobStops == 2)
					jobInfoOnDemand = jobInfoTempLast;
			}
		}
		return jobInfoOnDemand;
	}
	

	public String getOnDemandJobStatus()
	{
		// Uses the currently selected stop.
		return getOnDemandJobStatus(iStopIndex);
	}
	
	public String getOnDemandJobStatus(int iStopIndex)
	{
		// Returns an empty string when the stop has no on-demand job. Otherwise the status
		// combines the pickup (first) and delivery (last) job stops; for example, first "C" and
		// last "A" gives "P".
		String onDemandStatus = "";
		JobInfo jobInfoOnDemand = getOnDemandJob(iStopIndex);
		if (jobInfoOnDemand != null)
		{
			JobStopInfo jobStopFirst = jobInfoOnDemand.getFirstJobStop(this);
			JobStopInfo jobStopLast = jobInfoOnDemand.getLastJobStop(this);
		
			// If queued (P or D)
			if (jobStopFirst.JobStopStatus.equals("Q") || jobStopLast.JobStopStatus.equals("Q"))
				onDemandStatus = "Q";
			// If both completed (P and D)
			else if (jobStopFirst.JobStopStatus.equals("C") && jobStopLast.JobStopStatus.equals("C"))
				onDemandStatus = "D";
			// If first completed (P)
			else if (jobStopFirst.JobStopStatus.equals("C"))
				onDemandStatus = "P";
			// else status of the first job stop
			else
				onDemandStatus = jobStopFirst.JobStopStatus;
		}
		return onDemandStatus;	
	}
	
	public int getJobColor(JobStopItem jobStopItem, JobInfo onDemandJob, int defaultColor)
	{
		String jobType = "";
		// An on-demand job takes precedence over the job stop's own type: it shows as a pickup
		// until its first job stop is completed, then as a drop.
		if (onDemandJob != null)
		{
			JobStopInfo jobStopFirst = onDemandJob.getFirstJobStop(app.getData());
			jobType = "P";
			if (jobStopFirst.JobStopStatus.equals("C"))
				jobType = "D";
		}
		else if (jobStopItem != null)
		{
			jobType = jobStopItem.StopType;
		}
		
		return getJobColor(jobType, defaultColor);
	}
	
	public int getJobColor(String jobType, int defaultColor)
	{
		// Only "P", "D" and "B" are mapped; null or any other type keeps defaultColor.
		int jobColor = defaultColor;
		if (jobType != null)
		{
			if (jobType.equals("P"))  // Pick
				jobColor = JOB_COLOR_GREEN;
			else if (jobType.equals("D"))  // Drop
				jobColor = JOB_COLOR_RED;
			else if (jobType.equals("B"))  // Both
				jobColor = JOB_COLOR_YELLOW;
		}
		return jobColor;		
	}
	
	public int[] getTimeColors(JobInfo onDemandJob, int defaultBackgroundColor)
	{
		// Index 0 holds the pickup colour and index 1 the delivery colour. Both keep the default
		// when no on-demand job is given.
		int[] timeColors = new int[] {defaultBackgroundColor,  defaultBackgroundColor}; // pickup and delivery
		if (onDemandJob != null)
		{
			for (int p_or_d = 0; p_or_d < 2; p_or_d++)
			{
				JobStopInfo jobStopInfo = null;
				if (p_or_d == 0)
				{
					jobStopInfo = onDemandJob.getFirstJobStop(this);
					if (jobStopInfo != null)
					{
						// A completed pickup keeps the default colour, so only outstanding work is
						// coloured by time.
						if (jobStopInfo.JobStopStatus.equals("C"))
							continue;
					}
				}
				else
				{
					jobStopInfo = onDemandJob.getLastJobStop(this);
				}
				
				if (jobStopInfo != null)
				{
					Date schedDateTime = EcUtil.parseDateTimeStr(jobStopInfo.ScheduledDate + " " + jobStopInfo.ScheduledTime);
					// A schedule that cannot be parsed leaves the default colour in place.
					if (schedDateTime != null)
					{
						// Positive means the scheduled time is still ahead and gives green. Zero
						// or negative, including exactly now, gives red.
						long millis = schedDateTime.getTime() - System.currentTimeMillis();
						// Current time is before the stop time
						if (millis > 0)
							timeColors[p_or_d] = JOB_COLOR_GREEN;
						else
							timeColors[p_or_d] = JOB_COLOR_RED;
					}
				}
			}
		}
		return timeColors;
	}
	
	public int getTimeColor(StopItem stopItem, int defaultBackgroundColor)
	{
		// Same rule as getTimeColors for a single stop: green while the scheduled time is ahead,
		// red once reached, and the default when the stop is null or its time cannot be parsed.
		int backgroundColor = defaultBackgroundColor;
		if (stopItem != null)
		{
			Date schedDateTime = EcUtil.parseDateTimeStr(stopItem.ScheduledDate + " " + stopItem.ScheduledTime);
			if (schedDateTime != null)
			{
				long millis = schedDateTime.getTime() - System.currentTimeMillis();
				// Current time is before the stop time
				if (millis > 0)
					backgroundColor = JOB_COLOR_GREEN;
				else
					backgroundColor = JOB_COLOR_RED;
			}
		}
		return backgroundColor;
	}
	
    public void checkChooseStopComplete()
    {
        // Cleared first so that a stale selection from a previous stop is never completed.
        vJobStopsToSetCompleted.removeAllElements();
        StopItem currentStop = getSelectedStop();
        if (currentStop != null)
        {
        	boolean bStopChooser = false;
        	// Mode 0 skips the chooser; getJobStopsToSetCompleted then uses every job stop at the
        	// stop instead of this list.
        	int chooseStopCompleteMode = ParameterSet.getInt(ParameterSet.ChooseComplete);
        	if (chooseStopCompleteMode > 0)
        	{
	        	// The chooser opens when no job stop is checked by default, or in mode 1 when the
	        	// stop has more than one job stop. For example, mode 2 with 3 job stops of which 2
	        	// are checked goes straight on.
	        	if (setDefaultCompletedJobStops() == 0)
	        		bStopChooser = true;
	        	else if (chooseStopCompleteMode == 1 && currentStop.numJobStops > 1)
	        		bStopChooser = true;
        	}
        	
        	if (bStopChooser)
        	{
        		app.transitionState(StateMachine.CHOOSE_STOP_COMPLETE_STATE);
        	}
        	else if (ParameterSet.getInt(ParameterSet.MenuDepartLocation) == 1)
        	{
        		app.transitionState(StateMachine.DEPART_LOCATION_STATE);
        	}
        	else
        	{
            	processStopComplete();
        	}
        }
    }

    public void processStopComplete()
    {
    	// Starts the chain at its first step.
    	processStopComplete(STOP_COMPLETE_STEP_CHECK_PIECES);
    }
    
    /**
     * Steps run in this order. Each step either hands control to another app state or calls
     * processStopComplete(step + 1); a value past SET_COMPLETE reaches the default case.
     */
    public static final int STOP_COMPLETE_STEP_CHECK_PIECES = 0;
    public static final int STOP_COMPLETE_STEP_CHECK_LATE = 1;
    public static final int STOP_COMPLETE_STEP_CHECK_COD = 2;
    public static final int STOP_COMPLETE_STEP_SET_COMPLETE = 3;
    public void processStopComplete(int step)
    {
		switch (step)
		{
		case STOP_COMPLETE_STEP_CHECK_PIECES:
		{
			// Every piece of every job stop being completed must report completed, and a job stop
			// with no pieces passes. Both loops stop at the first incomplete piece.
			boolean bAllPiecesComplete = true;
	    	JobStopEnumerator e = getJobStopsToSetCompleted();
			while (bAllPiecesComplete && e.hasMoreElements())
			{
        		JobStopItem nextJobStop = (JobStopItem)e.nextElement();
        		for (int piece = 0; bAllPiecesComplete && piece < nextJobStop.vPieces.size(); piece++)
        		{
        			PieceItem pieceItem = (PieceItem)nextJobStop.vPieces.elementAt(piece);
        			bAllPiecesComplete = pieceItem.isCompleted();
        		}
			}
			// Releasing lets the cached enumerator be reused; without it, later requests allocate
			// new ones.
			e.release();

			if (bAllPiecesComplete)
			{
	            // Yes continues with the late check. No goes back to the menu only on MIDP; on
	            // other platforms the dialog just closes.
	            ITwoButtonAlertListener listener = new ITwoButtonAlertListener() {
					public void buttonOnePressed(Object data) {
						processStopComplete(step+1);
					}

					public void buttonTwoPressed(Object data) {
						if (app.getPlatform() == IApplication.MIDP)
						{
							app.transitionState(StateMachine.MENU_STATE);
						}
					}};
	            app.showDialog(DIALOG_CONFIRM_CLEAR_STOP, null,
	                    "Clear Stop / Enter POD?",
	                    "Yes", "No", listener, null);
			}
			else
			{
				// When RequirePiecesComplete is 0 the driver may complete anyway; otherwise only
				// an OK dialog is shown and the chain ends there.
				if (ParameterSet.getInt(ParameterSet.RequirePiecesComplete) == 0)
				{
		            ITwoButtonAlertListener listener = new ITwoButtonAlertListener() {
						public void buttonOnePressed(Object data) {
							processStopComplete(step+1);
						}

						public void buttonTwoPressed(Object data) {
							if (app.getPlatform() == IApplication.MIDP)
							{
								app.transitionState(StateMachine.MENU_STATE);
							}
						}};
		            app.showDialog(DIALOG_CONFIRM_CLEAR_STOP, null,
		                    "Not all pieces are completed, Do you want to clear this stop anyway?",
		                    "Yes", "No", listener, null);
				}
				else
				{
		            IOneButtonAlertListener listener = new IOneButtonAlertListener() {
						public void buttonOnePressed(Object data) {
							if (app.getPlatform() == IApplication.MIDP)
							{
								app.transitionState(StateMachine.MENU_STATE);
							}
						}};
					app.showOkDialog(DIALOG_CONFIRM_CLEAR_STOP, "Cannot complete stop", "Not all pieces are completed", listener);
				}
			}
			break;
		}
		case STOP_COMPLETE_STEP_CHECK_LATE:
		{
			boolean bLateReason = false;
			// Lateness is checked only when the current parameter set has late reason events. Any
			// late job stop sends the app to LATE_REASON_STATE instead of the next step.
			if (ParameterSet.getCurrent().hasLateReasonEvents())
			{
		    	JobStopEnumerator e = getJobStopsToSetCompleted();
				while (!bLateReason && e.hasMoreElements())
				{
	        		JobStopItem nextJobStop = (JobStopItem)e.nextElement();
	        		 bLateReason = nextJobStop.isLate();
				}
				e.release();
				if (bLateReason)
				{
					app.transitionState(StateMachine.LATE_REASON_STATE);
				}
				else
				{
					processStopComplete(step+1);				
				}
			}
			else
			{
				processStopComplete(step+1);							
			}
			break;
		}
		case STOP_COMPLETE_STEP_CHECK_COD:
			// A COD amount is taken only from a drop or both-type job stop that is the last job
			// stop of the job whose sequence closes the order.
			String sMessage = "";
	    	JobStopEnumerator e = getJobStopsToSetCompleted();
	    	// Look for a COD amount on the delivery that completes the order
			while (e.hasMoreElements())
			{
        		JobStopItem nextJobStop = (JobStopItem)e.nextElement();
        		if ((nextJobStop.StopType.equals("D") || nextJobStop.StopType.equals("B")) &&
        				nextJobStop.CodAmount.length() > 0)
        		{
        			JobInfo jobInfo = getJob(nextJobStop.JobID);
        			if (jobInfo == null)
        				continue;

        			// An unparseable JobSequence leaves Integer.MIN_VALUE, so the comparison below
        			// fails unless numJobsInOrder is also that value.
        			int jobSequence = Integer.MIN_VALUE;
        			try
        			{
        				jobSequence = Integer.parseInt(jobInfo.JobSequence);
        			}
        			catch (NumberFormatException exc)
        			{
        				
        			}
            		// For example, JobSequence "3" with numJobsInOrder 3 marks the final job of
            		// the order; the first matching job stop's CodAmount wins.
            		if (jobSequence == jobInfo.numJobsInOrder)
            		{
            			if (nextJobStop.JobStopID.equals(jobInfo.lastJobStop.JobStopID))
            			{
            				sMessage = nextJobStop.CodAmount;
            				break;
            			}
            		}

        		}
			}
			e.release();

			if (sMessage.length() > 0)
			{
				// The amount is stored as the current state's output before the app moves to
				// COD_STATE.
				app.getCurrentState().setStateOutput(sMessage);
				app.transitionState(StateMachine.COD_STATE);
			}
			else
			{
				processStopComplete(step+1);				
			}
			break;
		case STOP_COMPLETE_STEP_SET_COMPLETE:
			// The final step sets the stops complete or asks for proof of delivery.
			setStopComplete();
			break;
		default:
			// Reached only with a step number past SET_COMPLETE.
			app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
			break;
		}
    }
    
    private void setStopComplete()
    {
		// A StopComplete value of 0 always asks for proof of delivery for all stops. Any other
		// value builds a flag mask from the job stops and needs a selected stop; with none
		// selected, nothing happens.
		final int podEntry_Parameter = ParameterSet.getInt(ParameterSet.StopComplete);
		if (podEntry_Parameter == 0)
		{
			// POD needs to be taken
			app.transitionState(StateMachine.POD_STATE, new Integer(PodHandler.POD_ALL_STOPS));
		}
		else if (iStopIndex >= 0)
		{
			int POD = 0;

			JobStopEnumerator e = getJobStopsToSetCompleted();
			while (e.hasMoreElements())
			{
        		JobStopItem nextJobStop = (JobStopItem)e.nextElement();

        		// The mask collects every reason for proof of delivery. For example, StopComplete
        		// 2 with one drop whose PodRequired is "True" gives POD_ALL_DEL | POD_REQ_STOP.
        		if (!nextJobStop.StopType.equals("P") && podEntry_Parameter == 2)
        			POD |= PodHandler.POD_ALL_DEL;
        		
        		if (nextJobStop.PodRequired.equals("True"))
        		{
	            		POD |= PodHandler.POD_REQ_STOP;
        		}
        		// When EditPieces is 2, a blank or "0" piece count, or any pickup, asks for a
        		// piece entry.
        		if (ParameterSet.getInt(ParameterSet.EditPieces) == 2)
        		{
        			if (nextJobStop.Pieces.trim().length() == 0 || nextJobStop.Pieces.trim().equals("0"))
        			{
        				POD |= PodHandler.POD_NO_PIECES;
        			}
        			else if (nextJobStop.StopType.equals("P"))
        			{
        				POD |= PodHandler.POD_NO_PIECES;
        			}
        		}
			}
        	e.release();

			if (POD == 0)
			{
				// A second pass with a fresh enumerator; the first one was released above, so it
				// can be reset and reused here.
				e = getJobStopsToSetCompleted();
				while (e.hasMoreElements())
				{
					// Set job stop complete
					JobStopItem nextJobStop = (JobStopItem)e.nextElement();
					setJobStopComplete(nextJobStop);
				}
	            e.release();

	            // The stop is deselected only after every job stop has been marked complete.
	            setSelectedStop(NO_STOP_SELECTED);  // Deselect

                // Update modes 0 and 2 send the completion; other modes leave bSendData unchanged.
                switch (ParameterSet.getInt(ParameterSet.UpdateMode))
                {
                	case 0:
                	case 2:
                          bSendData = true;
                          break;
                }
				app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
			}
			else
			{
				// The non-zero mask tells POD_STATE which entries to collect.
				app.transitionState(StateMachine.POD_STATE, new Integer(POD));
			}
		}
    }

	public void setJobStopComplete(JobStopItem jobStopItem)
	{
		// One timestamp is used for both arrival and departure when neither the job stop nor its
		// stop has a time.
		String dateTimeStr = EcUtil.getDateTimeStr(new Date());
		// The job stop's vStopIndex must point into vStops, so consolidateStops must have run
		// after the last change to vJobStops.
		StopItem stopItem = (StopItem)vStops.elementAt(jobStopItem.vStopIndex);
		
		// Complete status
		jobStopItem.JobStopStatus = "C";
		// SendStatus "C" presumably queues the change for sending, the same value ackStop and
		// processAutoAck use.
		jobStopItem.SendStatus = "C";
		
		// Arrival date/time
		if (jobStopItem.ArriveDateTime.trim().length() == 0)
		{
			if (stopItem.ArriveDateTime.trim().length() == 0)
				jobStopItem.ArriveDateTime = dateTimeStr;
			else
				jobStopItem.ArriveDateTime = stopItem.ArriveDateTime;
		}
		// Arrival source
		if (jobStopItem.ArriveDateTimeSource.trim().length() == 0)
		{
			if (stopItem.ArriveDateTimeSource.trim().length() == 0)
				jobStopItem.ArriveDateTimeSource = "Man";
			else
				jobStopItem.ArriveDateTimeSource = stopItem.ArriveDateTimeSource;
		}

		// Departure date/time
		if (jobStopItem.DepartDateTime.trim().length() == 0)
		{
			if (stopItem.DepartDateTime.trim().length() == 0)
				jobStopItem.DepartDateTime = dateTimeStr;
			else
				jobStopItem.DepartDateTime = stopItem.DepartDateTime;
		}
		// Departure source
		if (jobStopItem.DepartDateTimeSource.trim().length() == 0)
		{
			if (stopItem.DepartDateTimeSource.trim().length() == 0)
				jobStopItem.DepartDateTimeSource = "Man";
			else
				jobStopItem.DepartDateTimeSource = stopItem.DepartDateTimeSource;
		}
		
         bStopDataChanged = true;
	}
	
    public void processAckStop()
    {
		// Acknowledges the selected stop, then deselects it if MenuStopDetail is 1 so the menu
		// starts fresh, and moves on to the send check.
		ackStop(iStopIndex);
    	if (ParameterSet.getInt(ParameterSet.MenuStopDetail) == 1)
    	{
    		setSelectedStop(NO_STOP_SELECTED);
    	}
		app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
    }

    public void ackStop(int iStopIndex)
    {
    	// A negative index acknowledges nothing.
    	if ( iStopIndex >= 0)
    	{
			boolean bAck = false;
			for (int jobstop = 0; jobstop < vJobStops.size(); jobstop++)
			{
				JobStopItem jobStopItem = (JobStopItem)vJobStops.elementAt(jobstop);
				if (jobStopItem.vStopIndex == iStopIndex)
				{
					// Only new ("N") or queued ("Q") job stops become acknowledged ("A"); other
					// statuses stay as they are.
					if (jobStopItem.JobStopStatus.equals("N") || jobStopItem.JobStopStatus.equals("Q"))
					{
						jobStopItem.JobStopStatus = "A";
						jobStopItem.SendStatus = "C";
						bStopDataChanged = true;
						bAck = true;
					}
					// Also acknowledge an on demand job
					JobInfo jobInfoOnDemand = getOnDemandJob(iStopIndex);
					if (jobInfoOnDemand != null)
					{
						JobStopInfo jobStop = jobInfoOnDemand.getFirstJobStop(this);
						if (jobStop instanceof JobStopItem)
						{
							if (jobStop.JobStopStatus.equals("N") || jobStop.JobStopStatus.equals("Q"))
							{
								jobStop.JobStopStatus = "A";
								((JobStopItem)jobStop).SendStatus = "C";
								bStopDataChanged = true;
								bAck = true;
							}
						}
						jobStop = jobInfoOnDemand.getLastJobStop(this);
						if (jobStop instanceof JobStopItem)
						{
							if (jobStop.JobStopStatus.equals("N") || jobStop.JobStopStatus.equals("Q"))
							{
								jobStop.JobStopStatus = "A";
								((JobStopItem)jobStop).SendStatus = "C";
								bStopDataChanged = true;
								bAck = true;
							}
						}
					}
				}
			}
			// Only UpdateMode 2 sends acknowledgements right away.
			if (bAck && ParameterSet.getInt(ParameterSet.UpdateMode) == 2)
			{
				bSendData = true;
			}
		}    	
    }
	
	protected void processAutoAck()
	{
		// Runs for the selected stop. Unlike ackStop it also acknowledges "T" status and never
		// sets bSendData.
		if (iStopIndex > -1)
		{
			for (int index = 0; index < vJobStops.size(); index++)
			{
				JobStopItem jobStopItem = (JobStopItem)vJobStops.elementAt(index);
				if (jobStopItem.vStopIndex == iStopIndex)
				{
					boolean bAutoAck = false;
					// Check pick mode
					if (jobStopItem.StopType.equals("P"))  // Pickup
					{
						bAutoAck = ParameterSet.getInt(ParameterSet.AutoAckPU) == 1;
					}
					// Check delivery mode
					else
					{
						bAutoAck = ParameterSet.getInt(ParameterSet.AutoAckDL) == 1;
					}

					if (bAutoAck)
					{
						if (jobStopItem.JobStopStatus.equals("N") || jobStopItem.JobStopStatus.equals("Q")
								|| jobStopItem.JobStopStatus.equals("T"))
						{
							jobStopItem.JobStopStatus = "A";
							jobStopItem.SendStatus = "C";
							bStopDataChanged = true;
						}
					}
				}
			}
		}
		
	}

	public boolean checkStopValid(boolean bMessage)
	{
		// Only an index beyond the end of vStops counts as invalid; a negative index returns true.
		// This catches a selection left over after vStops shrank on reload.
		boolean bValid = true;
		if (iStopIndex >= vStops.size())
		{
			setSelectedStop(NO_STOP_SELECTED);  // Deselect
			bValid = false;
			if (bMessage)
			{
				app.showOkDialog(DIALOG_STOP_NOT_EXIST, null, "Stop does not exist. Perhaps the stop was cleared through dispatch.");
			}
		}
		return bValid;
	}
	
	public boolean isStopSelected()
	{
		// Validating first clears a stale index, so callers never index past the end of vStops.
		checkStopValid(false);
		return iStopIndex >= 0;
	}
	
	public StopItem getSelectedStop()
	{
		StopItem stopItem = null;
		if (this.isStopSelected())
		{
			// Safe to index because isStopSelected has just confirmed the range.
			stopItem = (StopItem)vStops.elementAt(iStopIndex);
		}
		return stopItem;
	}
	
	/**
	 * @param iStopIndex  Index into vStops 
	 * @return  Whether the stop contains job stops or pieces with transfers pending
	 */
	public boolean isStopDataBeingProcessed(int iStopIndex)
	{
		// A job stop's own transfer IDs are checked before its pieces, and the search ends at the
		// first non-empty transferIDs found.
		boolean bBeingProcessed = false;
		
		if (0 <= iStopIndex && iStopIndex < vJobStops.size())
		{
			for (int jobstop = 0; !bBeingProcessed && jobstop < vJobStops.size(); jobstop++)
			{
				JobStopItem jobstopItem = (JobStopItem)vJobStops.elementAt(jobstop);
				if (jobstopItem.vStopIndex == iStopIndex)
				{
					if (jobstopItem.transferIDs.length() > 0)
					{
						bBeingProcessed = true;
						break;
					}
					for (int piece = 0; !bBeingProcessed && piece < jobstopItem.vPieces.size(); piece++)
					{
						PieceItem pieceItem = (PieceItem)jobstopItem.vPieces.elementAt(piece);
						if (pieceItem.transferIDs.length() > 0)
						{
							bBeingProcessed = true;
							break;
						}
					}
				}
			}
		}
		
		return bBeingProcessed;
	}
	
    // vStops are created from vJobStops.  vStops will contain one stop per job stop if the consolidate option is 0,
	// otherwise job stops at the same stop are consolidated into one vStops item.
	// iStopIndex is the index into vStops array.  Each vJobStops item keeps its own vStopIndex that points to
	// a vStops item.
	public void consolidateStops()
	{
		// The most recently compared or added stop; at the end of each pass it becomes the job
		// stop's vStopIndex.
		int iCurrentStop = -1;
	
		vStops.removeAllElements();
	
		// key = "stopIndex:customerParamSetID", value = number of job stops with that param set at the stop
		Hashtable hashStopsWithCustParamSetID = new Hashtable();
	
		// StopConsolidation options: 0 never merges. Every other option compares the address and
		// city pointers. All but 4 also compare name, zip and room, and option 2 also compares
		// See. A positive StopConsolidationMinutes allows schedules that far apart.
		int matchOption = ParameterSet.getInt(ParameterSet.StopConsolidation), marginOfError = ParameterSet.getInt(ParameterSet.StopConsolidationMinutes);
		for (int jobstop = 0; jobstop < vJobStops.size(); jobstop++)
		{
			boolean bAddStop = false; // May say true but then may execute break
			JobStopItem jobStop = (JobStopItem)vJobStops.elementAt(jobstop);
	
			if (matchOption == 0)
			{
				// Option 0 - do not consolidate
				bAddStop = true;
			}
			else if (vStops.size() == 0)
			{
				// Empty - add
				bAddStop = true;
			}
			else
			{
				boolean bMatchJobStop = false;
				// scan from end for more recent and likely match
				for (int stop = vStops.size() - 1; stop >= 0; stop--)
				{
					StopItem stopItem = (StopItem)vStops.elementAt(stop);
					
					bMatchJobStop = true;
	
					iCurrentStop = stop;
					bAddStop = false;
					// Compare stop to jobStop.  All options examine address and city.
					if (jobStop.addressPointer != stopItem.addressPointer)
					{
						bMatchJobStop = false;
					}
					else if (jobStop.cityPointer != stopItem.cityPointer)
					{
						bMatchJobStop = false;
					}
					else if (matchOption != 4)	// name, zip and room must also match unless option 4
					{
						if (jobStop.namePointer != stopItem.namePointer)
						{
							bMatchJobStop = false;
						}
						else if (jobStop.zipPointer != stopItem.zipPointer)
						{
							bMatchJobStop = false;
						}
						else if (!jobStop.Room.trim().equals(stopItem.Room.trim()))
						{
							bMatchJobStop = false;
						}
					}
					if (bMatchJobStop && matchOption == 2)	// 'see' must also match
					{
						if (!jobStop.See.trim().equals(stopItem.See.trim()))
						{
							bMatchJobStop = false;
						}
					}
	
					// Equal ship-to codes force a match even when the address checks failed.
					if (jobStop.CustomerShipToCode.trim().length() > 0 || stopItem.CustomerShipToCode.trim().length() > 0)
					{
						// If either one has a CustomerShipToCode, equal codes match.  Different codes never match,
						// except for options 3 and 4 which keep the result of the checks above.
						if (jobStop.CustomerShipToCode.trim().equals(stopItem.CustomerShipToCode.trim()))
							bMatchJobStop = true;
						else
						{
							switch(matchOption)
							{
							case 3:
							case 4:
								break;
							default:
								bMatchJobStop = false;
								// continue moves to the next older stop and skips the schedule
								// check for this one.
								continue;
							}
						}
					}
	
					if (bMatchJobStop)
					{
						// Zero means no parseable date or time; if either side has none, the
						// comparison falls back to exact date and time strings.
						long jobStopTime = 0, stopTime = 0;
						// Check number of minutes
						if (marginOfError > 0)
						{
							Date dt = jobStop.getScheduledDateTime();
							if (dt != null)
								jobStopTime = dt.getTime();
							dt = stopItem.getScheduledDateTime();
							if (dt != null)
								stopTime = dt.getTime();
							if (jobStopTime > 0 && stopTime > 0)
							{
								// The margin is converted to milliseconds. For example, 15 minutes
								// allows 900000 ms, so 10:00 and 10:10 (600000 ms apart) merge.
								if (Math.abs(jobStopTime - stopTime) > marginOfError * 60000 /* 60sec per min * 1000 msec per sec */)
									bMatchJobStop = false;
							}
							else
							{
								if (!jobStop.ScheduledDate.trim().equals(stopItem.ScheduledDate.trim()))
									bMatchJobStop = false;
								if (!jobStop.ScheduledTime.trim().equals(stopItem.ScheduledTime.trim()))
									bMatchJobStop = false;
							}
						}
						else
						{
							if (!jobStop.ScheduledDate.trim().equals(stopItem.ScheduledDate.trim()))
								bMatchJobStop = false;
							if (!jobStop.ScheduledTime.trim().equals(stopItem.ScheduledTime.trim()))
								bMatchJobStop = false;
						}
	
						if (bMatchJobStop)
						{
							// Match found
							stopItem.numJobStops++;
							
							// If not same, add stop type -- P, D, B (pick, drop or both)
							stopItem.addStopType(jobStop.StopType);
							
							// Leaves iCurrentStop at the matched stop, so the job stop is assigned
							// to it below.
							break; // Exit for loop
						}
					}
				}
				
				// No existing stop matched, so this job stop starts a new one.
				if (!bMatchJobStop)
				{
					// Not found, add
					bAddStop = true;
				}
			}
	
			if (bAddStop)
			{
				StopItem stopItem = new StopItem(jobStop.namePointer, jobStop.addressPointer,
						jobStop.cityPointer, jobStop.zipPointer, jobStop.Room, jobStop.See,
						jobStop.dispatchZonePointer, jobStop.CustomerShipToCode,
						jobStop.ScheduledDate, jobStop.ScheduledTime, jobStop.StopType);
	
				// The new stop counts this job stop; later matches add to the count.
				stopItem.numJobStops++;
				vStops.addElement(stopItem);
				iCurrentStop = vStops.size() - 1;
			}
			
			// Every job stop is linked to exactly one vStops entry, which the enumerators, the
			// colour helpers and setJobStopComplete rely on.
			jobStop.vStopIndex = iCurrentStop;
			
			// The stop uses the customer param set shared by most of its job stops
			if (jobStop.customerParamSetID != ParameterSet.INVALID_ID)
			{
				// Counts are kept per stop and parameter set, for example "2:17" for stop 2 with
				// set 17.
				String customerStopID = Integer.toString(iCurrentStop) + ":" + Integer.toString(jobStop.customerParamSetID);
				Integer count = (Integer)hashStopsWithCustParamSetID.get(customerStopID);
				if (count == null)
					count = new Integer(1);
				else
					count = new Integer(count.intValue() + 1);
				hashStopsWithCustParamSetID.put(customerStopID, count);
				
				StopItem stopItem = (StopItem)vStops.elementAt(iCurrentStop);
				// The stop takes the first set it sees, and another set replaces it only with a
				// strictly higher count. For example, sets A, B, B give A, then A (1 is not above
				// 1), then B (2 is above 1).
				if (stopItem.paramSetID == ParameterSet.INVALID_ID)
					stopItem.paramSetID = jobStop.customerParamSetID;
				else if (stopItem.paramSetID != jobStop.customerParamSetID)
				{
					Integer prevCount = (Integer)hashStopsWithCustParamSetID.get(Integer.toString(iCurrentStop) + ":" + Integer.toString(stopItem.paramSetID));
					if (prevCount == null || count.intValue() > prevCount.intValue())
						stopItem.paramSetID = jobStop.customerParamSetID;
				}
			}
		}
		
		// The counts are needed only while this method runs.
		hashStopsWithCustParamSetID.clear();
	}

    private int findJobStopInsertIndex(JobStopItem stopItem)
    {
    	// A negative result is decoded as -(insertion point) - 1, so -4 gives 3; a found index
    	// inserts the new item before the equal one.
    	int index = EcUtil.binarySearch(vJobStops, 0, vJobStops.size(), stopItem);
    	if (index < 0)
    		index = -(index + 1);
    	return index;
    }

	void getStopsByManifest(String sResultin)
	{
		try
		{
			if ((sResultin.length() >= 0) && !sResultin.equalsIgnoreCase("Error"))
			{
		        // The dictionary holds the shared name, address, city, zip, zone and service
		        // tables that the job stop pointers refer to.
		        Dictionary dictionary = Dictionary.getInstance();
				
		        // Start Data Synchronization
		        if (GetStopsByManifestFlag == 0)
		        {
		        	// Only the first call after a reset or failure replaces everything; later
		        	// calls merge their records into the existing lists.
		        	GetStopsByManifestFlag = 1;
					dictionary.clear();
		        	vJobStops.removeAllElements();
		        	vJobInfo.removeAllElements();
		        }
				// Sections split on "^": 0 holds the six dictionary entries and then job stop
				// records, 1 job stop IDs to remove, 2 job records, 3 job IDs to remove, and 4
				// "paramSetID|lastUpdate" pairs. All are separated by "~".
				String[] parsedString1 = EcUtil.sSplit(sResultin, "^");
				String[] stopParts = EcUtil.sSplit(parsedString1[0], "~");

				dictionary.add(Dictionary.NAME, stopParts[0]);
				dictionary.add(Dictionary.ADDRESS, stopParts[1]);
				dictionary.add(Dictionary.CITY, stopParts[2]);
				dictionary.add(Dictionary.ZIP, stopParts[3]);
				dictionary.add(Dictionary.DISPATCH_ZONE, stopParts[4]);
				dictionary.add(Dictionary.SERVICE, stopParts[5]);
				
				runGC();
				
				Runtime runtime = Runtime.getRuntime();
				// Starting the counter at 10 allows a collection on the very first record if free
				// memory is low; after that, a collection runs at most once every 10 records.
				// Empty records also advance the counter.
				int runGCCount = 10;
				boolean bAdded = true;
				for (int i = 6; i < stopParts.length; i++)
				{
					if (stopParts[i].length() > 0)
					{
						// Run the garbage collector when no more than 200K is free and at least 10 stops
						// were received since the last garbage collection
						if (runtime.freeMemory() <= 200 * 1024 && runGCCount > 9)
						{
							runGC();
							runGCCount = 0;
						}
						JobStopItem jobStopItem = new JobStopItem(this, stopParts[i]);

						bAdded = true;
						// An existing job stop with the same ID and ManifestSequence is replaced
						// in place. With a different sequence, it is removed and the new one is
						// inserted at its sorted position.
						for (int jobstop = 0; jobstop < vJobStops.size(); jobstop++)
						{
							JobStopItem item = (JobStopItem)vJobStops.elementAt(jobstop);
							if (item.JobStopID.equals(jobStopItem.JobStopID))
							{
								if (item.ManifestSequence.equals(jobStopItem.ManifestSequence))
								{
									vJobStops.setElementAt(jobStopItem, jobstop);
									bAdded = false;
								}
								else
								{
									vJobStops.removeElementAt(jobstop);
									bAdded = true;  // causes add below
								}
								break;
							}
						}

						if (bAdded)
						{
							// Keep vJobStops sorted as the stops are added
							int index = findJobStopInsertIndex(jobStopItem);
							// Clamps the insert position to the end of the vector.
							if (index > vJobStops.size())
								index = vJobStops.size();
							vJobStops.insertElementAt(jobStopItem, index);
						}
					}
					++runGCCount;
				}
				// Removes job stops that the server lists as gone.
				String[] parsedString2 = EcUtil.sSplit(parsedString1[1], "~");
				for (int i = 0; i < parsedString2.length; i++)
				{
					if (parsedString2[i].length() > 0)
					{
						for (int jobstop = 0; jobstop < vJobStops.size(); jobstop++)
						{
							JobStopItem item = (JobStopItem)vJobStops.elementAt(jobstop);
							if (item.JobStopID.equals(parsedString2[i]))
							{
								vJobStops.removeElementAt(jobstop);
							}
						}
					}
				}
				// Rebuilt here so that vStops and every vStopIndex match the merged job stops
				// before anything else reads them.
				consolidateStops();

				runGC();
				
				// Job sections 2 and 3 are read only when the response has at least four sections.
				if (parsedString1.length > 3)
				{
					stopParts = EcUtil.sSplit(parsedString1[2], "~");
					runGCCount = 10;
			    	bAdded = true;
			
					for (int i = 0; i < stopParts.length; i++)
					{
						if (stopParts[i].length() > 0)
						{
							// Run the garbage collector when no more than 200K is free and at least 10 job infos
							// were received since the last garbage collection
							if (runtime.freeMemory() <= 200 * 1024 && runGCCount > 9)
							{
								runGC();
								runGCCount = 0;
							}

							// Jobs with a known JobID are replaced in place, and the others are
							// appended unsorted.
							JobInfo jobInfo = new JobInfo(stopParts[i]);

							bAdded = true;
							for (int jobInfoIndex = 0; jobInfoIndex < vJobInfo.size(); jobInfoIndex++)
							{
								JobInfo jobInfoTem = (JobInfo)vJobInfo.elementAt(jobInfoIndex);
								if (jobInfoTem.JobID.equals(jobInfo.JobID))
								{
									vJobInfo.setElementAt(jobInfo, jobInfoIndex);
									bAdded = false;
									break;
								}
							}
							if (bAdded)
								vJobInfo.addElement(jobInfo);
						}
						++runGCCount;
					}
				
					parsedString2 = EcUtil.sSplit(parsedString1[3], "~");
					for (int i = 0; i < parsedString2.length; i++)
					{
						if (parsedString2[i].length() > 0)
						{
							for (int jobInfoIndex = 0; jobInfoIndex < vJobInfo.size(); jobInfoIndex++)
							{
								JobInfo jobInfoTem = (JobInfo)vJobInfo.elementAt(jobInfoIndex);
								if (jobInfoTem.JobID.equals(parsedString2[i]))
									vJobInfo.removeElementAt(jobInfoIndex);
							}
						}
					}
					runGC();
				}
		
				// Parameter set versions are checked only when a fifth section is present.
				if (parsedString1.length > 4)
			    {
					String paramSetIDs = "";
			    	stopParts = EcUtil.sSplit(parsedString1[4], "~");
			    	for (int paramSetIndex = 0; paramSetIndex < stopParts.length; paramSetIndex++)
			    	{
			    		if (stopParts[paramSetIndex].length() > 0)
			    		{
				    		parsedString2 = EcUtil.sSplit(stopParts[paramSetIndex], "|");
				    		// parsedString2[0] = ParamSetID
				    		// parsedString2[1] = last update
				    		try
				    		{
				    		int paramSetID = Integer.parseInt(parsedString2[0]);
				    		// Only sets whose last update differs from the stored one are
				    		// requested. A malformed ID is skipped and its stack trace printed.
				    		if (ParameterSet.isModified(paramSetID, parsedString2[1]))
				    		{
				    			if (paramSetIDs.length() > 0)
				    				paramSetIDs += "|";
				    			paramSetIDs += Integer.toString(paramSetID);
				    		}
				    		}
				    		catch (NumberFormatException exc)
				    		{
				    			exc.printStackTrace();
				    		}
			    		}
			    	}
			    	if (paramSetIDs.length() > 0)
			    	{
			    		// Requests all modified sets in one call, with the IDs joined by "|".
			    		String request = "getparamsets|" + UserGUID + "|" + DriverID + "|" + paramSetIDs;
			
				        // A failed request leaves the stored parameter sets untouched.
				        HttpResult result = app.getDevice().sendHttp(URL, request);
				        if (result.httpOK())
				        {
				        	// Replace anything received from the server
					    	stopParts = EcUtil.sSplit(result.response, "^");
					    	for (int paramSetIndex = 0; paramSetIndex < stopParts.length ; paramSetIndex++)
					    	{
					    		// Each "^"-separated part of the response is saved as one
					    		// parameter set.
					    		ParameterSet.save(stopParts[paramSetIndex], ParameterSet.NO_CACHE);
					    	}
				        }
			    	}
			    }
			}
	
		    // Use the current date/time
			LastDateTimeGetStopsByManifest =  EcUtil.getDateTimeStr(new Date());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Keep the stored stops and jobs, and download them all on the next pass
			GetStopsByManifestFlag = 0;
			// Rethrowing ends the call here, so the stores are not overwritten with partly merged
			// data.
			throw new RuntimeException("Stops not read: " + ex);
		}
		// Saved only after a successful parse, and the stops and jobs are saved together.
		saveAllStops();
		saveJobs();
		runGC();
	}
	
	/**
	 * Replaces the list with the handler's default selection for the selected stop and returns how
	 * many entries are checked. With no stop selected it returns 0 and leaves the list empty.
	 */
	@SuppressWarnings("unchecked") 
	public int setDefaultCompletedJobStops()
	{
		int numSelected = 0;
		vJobStopsToSetCompleted.removeAllElements();

		if (isStopSelected())
		{
	    	ChooseStopCompleteHandler handler = new ChooseStopCompleteHandler(app);
	    	vJobStopsToSetCompleted = handler.getStopList(true);
	    	for (int i = 0; i < vJobStopsToSetCompleted.size(); i++)
	        {
	    		if (((EcListItem)vJobStopsToSetCompleted.elementAt(i)).bChecked)
	    			numSelected++;
	        }
		}
		return numSelected;
	}
	
    public void getNvConfig()
    {
        // Created on first use and cleared on each call, so removed settings do not linger.
        if (hNvConfig == null)
        	hNvConfig = new Hashtable();
        hNvConfig.clear();
        
        app.initSounds();
        IPersistenceStore nvStore = null;
        try
        {
        	nvStore = app.openPersistenceStore("nvconfig", IPersistenceStore.READ,  true);
        	if (nvStore != null)
        	{
        		IDevice device = app.getDevice();
		        Enumeration enumeration = nvStore.getEnumeration();
		        while (enumeration.hasMoreElements()) 
		        {
		        	Object object = enumeration.nextElement();
		            // Only array records with a non-null key and value in their first two slots
		            // are kept; anything else is skipped.
		            if ((object != null) && object.getClass().isArray()) 
		            {
		            	Object[] item = (Object[])object;
		                if (item.length > 1 && item[0] != null && item[1] != null)
		                {
		                	// Sound entries hold a file name that is resolved to a full path
		                	if (item instanceof String[] && ((String)item[0]).startsWith("MobileNvcfgSound"))
		                	{
			        			// Sound entries store the full path. A file the device cannot
			        			// resolve (null) leaves that sound out of the map, so
			        			// checkShowMessageAlert falls back to the message alert sound.
			        			String fullFileName = device.getFilePath((String)item[1]);
			        			if (fullFileName != null)
			        			{
			        				hNvConfig.put(item[0], fullFileName);
			        			}
		                	}
		                	else
		                	{
		                		hNvConfig.put(item[0], item[1]);
		                	}
		                }
		            }
		        }
        	}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	// The store is closed even when reading failed part way through.
        	if (nvStore != null)
        		nvStore.close();
        }
    }
    
    public void setSelectedStop()
    {
    	// Re-applies the current index, which checks it again and refreshes the current parameter
    	// set.
    	setSelectedStop(iStopIndex);
    }
    
    public void setSelectedStop(int index)
    {
    	// default to the driver param set
    	int paramSetIDTemp = ParameterSet.driverParamSetID;
        // An index out of range, or a stop whose changes the server is still processing, ends in
        // no selection; the second case also shows a dialog.
        if (index >= 0 && vStops.size() > index)
        {
        	if (isStopDataBeingProcessed(index))
        	{
        		app.showOkDialog(DIALOG_PENDING_TRANSFERS, "Update Pending",
					"The server is currently processing your changes to this stop.  You will not be able to access this stop until the server has finished processing it.\n\nSelect Update to check if the server is done processing.");
				index = NO_STOP_SELECTED;
        	}
    	}
    	else
    		index = NO_STOP_SELECTED;

        if (index < 0)
        {
            // deselect
            iStopIndex = NO_STOP_SELECTED;
        }
        else
        {
        	iStopIndex = index;
        	StopItem stopItem = (StopItem)vStops.elementAt(iStopIndex);
   			// A negative paramSetID on the stop falls back to the driver set.
   			if (stopItem.paramSetID >= 0)
   				paramSetIDTemp = stopItem.paramSetID;
        }

    	// Runs on every call, deselecting included, so the current parameter set always matches
    	// the selection.
    	ParameterSet.setCurrent(paramSetIDTemp);
    }
    
    public void selectStop(int index)
    {
    	if ((-1 < index) && (index < vStops.size()))
        {
    		setSelectedStop(index);
    		// Selection can fail when transfers are pending; auto acknowledgement and navigation
    		// happen only when a stop is selected.
    		if (iStopIndex > NO_STOP_SELECTED)
    		{
    			processAutoAck();
	    		// With DisplayNotesDialog set to 1, navigation waits until the notes dialog is
	    		// dismissed, or happens at once when there are no notes.
	    		if (ParameterSet.getInt(ParameterSet.DisplayNotesDialog) == 1)
	    		{
	    			showNotesDialog();
	    		}
	    		else
	    		{
	    			transitionToSelectedStop();
	    		}
    		}
        }
    }
    
    protected void transitionToSelectedStop()
    {
		if ((-1 < iStopIndex) && (iStopIndex < vStops.size()))
		{
			// MenuStopDetail 1 goes to the menu. On MIDP a stop with several job stops opens the
			// list first, and every other case opens the stop detail directly.
			if (ParameterSet.getInt(ParameterSet.MenuStopDetail) == 1)
			{
				app.transitionState(StateMachine.MENU_STATE);
			}
			else if (app.getPlatform() == IApplication.MIDP)
    		{
    			StopItem stopItem = getSelectedStop();
    			if (stopItem != null && stopItem.numJobStops > 1)
    			{
    				app.transitionState(StateMachine.LIST_STOP_DETAIL_STATE);
    			}
    			else
    			{
    				app.transitionState(StateMachine.STOP_DETAIL_STATE);
    			}    			
    		}
    		else
    		{
    			app.transitionState(StateMachine.STOP_DETAIL_STATE);
    		}
		}
    }
    
    protected void showNotesDialog()
    {
    	boolean bShow = false;
    	
    	// Keys are prefixed with the note kind, so equal text counts as a duplicate only within
    	// the same kind.
    	Hashtable existingNotes = new Hashtable();
    	
    	StringBuffer stopNote = new StringBuffer();
    	StringBuffer orderNote = new StringBuffer();
    	StringBuffer driverNote = new StringBuffer();
    	JobInfo jobInfoOnDemand = getOnDemandJob();
    	for (int index = 0; index < vJobStops.size(); index++)
    	{
    		JobStopItem jobStopItem = (JobStopItem)vJobStops.elementAt(index);
    		if (jobStopItem.vStopIndex == iStopIndex)
    		{
    			// For an on-demand job, stop notes are replaced by the pickup and delivery notes
    			// added below.
    			if (jobInfoOnDemand == null)  // On demand jobs show pickup and delivery notes instead
    			{
	    			if (!EcUtil.isNullEmpty(jobStopItem.Note))
	    			{
	    				String key = "stopNote:" + jobStopItem.Note;
	    				if (existingNotes.get(key) == null)
	    				{
	    					// New note
	    					bShow = true;
	        				if (stopNote.length() > 0)
	        					stopNote.append("\n");

	        				stopNote.append(jobStopItem.Note);
	        				existingNotes.put(key, jobStopItem.Note);
	    				}
	    			}
    			}
    			if (!EcUtil.isNullEmpty(jobStopItem.OrderNotes))
    			{
    				String key = "orderNote:" + jobStopItem.OrderNotes;
    				if (existingNotes.get(key) == null)
    				{
    					// New note
    					bShow = true;

        				if (orderNote.length() > 0)
        					orderNote.append("\n");

        				orderNote.append(jobStopItem.OrderNotes);
        				existingNotes.put(key, jobStopItem.OrderNotes);
    				}
    			}
    			// Driver notes are collected only when DisplayDriverNotes is positive, and they
    			// are shown under the heading "Customer Notes".
    			if (ParameterSet.getInt(ParameterSet.DisplayDriverNotes) > 0 &&
    					!EcUtil.isNullEmpty(jobStopItem.DriverNotes))
    			{
    				String key = "driverNote:" + jobStopItem.DriverNotes;
    				if (existingNotes.get(key) == null)
    				{
    					// New note
    					bShow = true;

	    				if (driverNote.length() > 0)
	    					driverNote.append("\n");

	    				driverNote.append(jobStopItem.DriverNotes);
	    				existingNotes.put(key, jobStopItem.DriverNotes);
    				}
    			}
    		}
    	}
    	existingNotes.clear();
    	
		// The extra 100 characters leave room for the section headers.
		StringBuffer allNotes = new StringBuffer(stopNote.length() + orderNote.length() + driverNote.length() + 100);  // 100 extra for the headers
		// The first section comes from the pickup and delivery job stops of an on-demand job, or
		// from the stop notes otherwise. Order notes and customer notes follow, separated by blank
		// lines.
		if (jobInfoOnDemand != null)
		{
			JobStopInfo jobStopFirst = jobInfoOnDemand.getFirstJobStop(this);
			JobStopInfo jobStopLast = jobInfoOnDemand.getLastJobStop(this);
			if (jobStopFirst instanceof JobStopItem && !EcUtil.isNullEmpty(((JobStopItem)jobStopFirst).Note))
			{
				allNotes.ensureCapacity(allNotes.capacity() + ((JobStopItem)jobStopFirst).Note.length());
				allNotes.append("Pickup Notes:\n");
				allNotes.append(((JobStopItem)jobStopFirst).Note);
				bShow = true;
			}
			if (jobStopLast instanceof JobStopItem && !EcUtil.isNullEmpty(((JobStopItem)jobStopLast).Note))
			{
				allNotes.ensureCapacity(allNotes.capacity() + ((JobStopItem)jobStopLast).Note.length() + 2); // 2 for two newlines
				if (allNotes.length() > 0)
					allNotes.append("\n\n");
				
				allNotes.append("Delivery Notes:\n");
				allNotes.append(((JobStopItem)jobStopLast).Note);
				bShow = true;
			}
		}
		else if (stopNote.length() > 0)
		{
			allNotes.append("Stop Notes:\n");
			allNotes.append(stopNote.toString());
			bShow = true;
		}

		if (bShow)
		{
    		if (orderNote.length() > 0)
    		{
    			if (allNotes.length() > 0)
    				allNotes.append("\n\n");
    			
    			allNotes.append("Order Notes:\n");
        		allNotes.append(orderNote.toString());
    		}
    		if (driverNote.length() > 0)
    		{
    			if (allNotes.length() > 0)
    				allNotes.append("\n\n");
    			
    			allNotes.append("Customer Notes:\n");
        		allNotes.append(driverNote.toString());
    		}
    		
    		// Dismissing the dialog continues to the stop, so navigation happens after the driver
    		// has seen the notes.
    		IOneButtonAlertListener listener = new IOneButtonAlertListener() {
				public void buttonOnePressed(Object data) {
					transitionToSelectedStop();
				}
			};    		
			app.showOkDialog(DIALOG_SHOW_NOTES, null, allNotes.toString(), listener);
		}
    	
    	// Without any notes, the app moves to the stop straight away.
    	if (!bShow)
    	{
    		transitionToSelectedStop();
    	}
    }
	
	public void getAppState()
	{
		IPersistenceStore appStore = null;
		try
		{
			appStore = app.openPersistenceStore(PERSISTENCE_STORE_APP_STATE, IPersistenceStore.READ,  true);
			// Each missing record falls back to its default: an empty string, NO_STOP_SELECTED, or
			// ParameterSet.INVALID_ID.
			UserGUID = appStore.readStringRecord("UserGUID", "");
			DriverID = appStore.readStringRecord("DriverID", "");
			DriverCode = appStore.readStringRecord("DriverCode", "");
			ManifestID = appStore.readStringRecord("ManifestID", "");
			ManifestDate = appStore.readStringRecord("ManifestDate", "");
			ManifestOutServiceDateTime = appStore.readStringRecord("ManifestOutServiceDateTime", "");
			ManifestEndMileage = appStore.readStringRecord("ManifestEndMileage", "");
			int stopIndex = appStore.readIntRecord("iStopIndex",  NO_STOP_SELECTED);
			URL = appStore.readStringRecord("URL", "");
			WebSite = appStore.readStringRecord("WebSite", "");
			ecVersionPrevious = appStore.readStringRecord("EC_VERSION", "");	
			LastDateTimeGetStopsByManifest = appStore.readStringRecord("LastDateTimeGetStopsByManifest", "");
			// Restored before selecting the stop, so that setSelectedStop can fall back to the
			// driver set.
			ParameterSet.driverParamSetID = appStore.readIntRecord("DriverParamSetID", ParameterSet.INVALID_ID);

			// Selection succeeds only if vStops already holds this index, so stops must be loaded
			// and consolidated before this call.
			setSelectedStop(stopIndex);			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closed in every case; a read error leaves the fields read so far with their new
			// values.
			if (appStore != null)
				appStore.close();
		}
	}
	
	public void saveAppState()
	{
		IPersistenceStore appStore = null;
		try
		{
			// Writes the same keys that getAppState reads, so both lists must change together.
			appStore = app.openPersistenceStore(PERSISTENCE_STORE_APP_STATE, IPersistenceStore.WRITE,  true);
			appStore.writeStringRecord("UserGUID", UserGUID);
			appStore.writeStringRecord("DriverID", DriverID);
			appStore.writeStringRecord("DriverCode", DriverCode);
			appStore.writeStringRecord("ManifestID", ManifestID);
			appStore.writeStringRecord("ManifestDate", ManifestDate);
			appStore.writeStringRecord("ManifestOutServiceDateTime", ManifestOutServiceDateTime);
			appStore.writeStringRecord("ManifestEndMileage", ManifestEndMileage);
			appStore.writeIntRecord("iStopIndex", iStopIndex);
			appStore.writeStringRecord("URL", URL);
			appStore.writeStringRecord("WebSite", WebSite);
			// The running version is stored, so the next getAppState reads it as the previous
			// version.
			appStore.writeStringRecord("EC_VERSION", getVersion());
			appStore.writeStringRecord("LastDateTimeGetStopsByManifest", LastDateTimeGetStopsByManifest);
			appStore.writeIntRecord("DriverParamSetID", ParameterSet.driverParamSetID);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (appStore != null)
			{
				appStore.close();
			}
		}
	}
	
	public void getUserPrefs()
	{
		// User preferences are kept only on MIDP; on other platforms UserPrefLoginAlphaNumeric
		// keeps its value.
		if (IApplication.MIDP == app.getPlatform())
		{
			IPersistenceStore userPrefsStore = null;
			try
			{
				userPrefsStore = app.openPersistenceStore(PERSISTENCE_STORE_USER_PREFS, IPersistenceStore.READ,  true);
				UserPrefLoginAlphaNumeric = userPrefsStore.readIntRecord("UserPrefLoginAlphaNumeric", 0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (userPrefsStore != null)
					userPrefsStore.close();
			}
		}
	}
	
	public void saveUserPrefs()
	{
		// Mirrors getUserPrefs and writes only on MIDP.
		if (IApplication.MIDP == app.getPlatform())
		{
			IPersistenceStore userPrefsStore = null;
			try
			{
				userPrefsStore = app.openPersistenceStore(PERSISTENCE_STORE_USER_PREFS, IPersistenceStore.WRITE,  true);
				userPrefsStore.writeIntRecord("UserPrefLoginAlphaNumeric", UserPrefLoginAlphaNumeric);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (userPrefsStore != null)
					userPrefsStore.close();
			}
		}
	}
	
	public void getStops()
	{
		IPersistenceStore stopsStore = null;
		try
		{
	        // The job stops and the dictionary are cleared before reading, so a missing or failed
	        // store leaves both empty.
	        vJobStops.removeAllElements();
	        Dictionary dictionary = Dictionary.getInstance();
			dictionary.clear();

			stopsStore = app.openPersistenceStore(PERSISTENCE_STORE_STOPS, IPersistenceStore.READ,  false);
			if (stopsStore != null)
			{
				Enumeration enumJobStops = stopsStore.getEnumeration();
				// Records are numbered from 1. The first six fill the dictionary in a fixed order
				// and the rest are job stops, so the first job stop record is number 7.
				int recordID = 1;
				while (enumJobStops.hasMoreElements()) 
				{
					String rec = (String)enumJobStops.nextElement();
					switch (recordID)
					{
						// the first 6 records are the dictionary entries
						case 1:
							dictionary.add(Dictionary.NAME, rec);
							break;
						case 2:
							dictionary.add(Dictionary.ADDRESS, rec);
							break;
						case 3:
							dictionary.add(Dictionary.CITY, rec);
							break;
						case 4:
							dictionary.add(Dictionary.ZIP, rec);
							break;
						case 5:
							dictionary.add(Dictionary.DISPATCH_ZONE, rec);
							break;
						case 6:
							dictionary.add(Dictionary.SERVICE, rec);
							break;
						default:
							if ((rec != null) && (rec.length() > 0)) 
							{
								JobStopItem jobStopItem = new JobStopItem(this, rec);
								
								// Empty records still advance the counter, so recordID matches the
								// record's position in the store.
								jobStopItem.recordID = recordID;
								vJobStops.addElement(jobStopItem); // Add Jobstops
							}
					}
					++recordID;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (stopsStore != null)
				stopsStore.close();
		}

		// Rebuild vStops from the loaded job stops
		consolidateStops();
		// With no stops the selection is cleared. While transfers are pending it is cleared too;
		// otherwise the current index is kept.
		if (vStops.size() == 0)
		{
			setSelectedStop(NO_STOP_SELECTED);
		}
		else if (hPendingTransfers.size() > 0)
		{
			// Deselect while transfers are pending
			setSelectedStop(NO_STOP_SELECTED);
		}
		
		// Freshly loaded data matches the store.
		bStopDataChanged = false;
	}
	
    public void saveStops()
    {
    	// Delegates to saveAllStops, which writes everything.
    	saveAllStops();
    }
    
    public void saveAllStops()
    {
    	System.out.println("Enter saveAllStops()");
    	long t1 = System.currentTimeMillis();
    	
    	IPersistenceStore stopsStore = null;
    	try
    	{
    		stopsStore = app.openPersistenceStore(PERSISTENCE_STORE_STOPS, IPersistenceStore.WRITE,  false);
    		if (stopsStore != null)
    		{
    			Dictionary dictionary = Dictionary.getInstance();
				// The dictionary and every job stop are written in one call, matching the record
				// layout that getStops reads.
				stopsStore.save(dictionary, vJobStops);

		        // Cleared only when the save returned without an exception.
		        bStopDataChanged = false;
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (stopsStore != null)
				stopsStore.close();
    	}
    	
		long t2 = System.currentTimeMillis();

		System.out.println("saveAllStops(): delta=" + (t2 - t1));
    }
    
    public void saveChangedStops()
    {
    	// Also writes every stop.
    	saveAllStops();
    }

	private void loadVector(String storeName)
	{
		// The name is compared by reference, so callers must pass the PERSISTENCE_STORE_JOBS
		// constant itself; any other name loads nothing.
		if (storeName == PERSISTENCE_STORE_JOBS)
		{
			vJobInfo.removeAllElements();
		}
		else
		{
			storeName = null;
		}
		
		if (storeName != null)
	    {
	        IPersistenceStore vecStore = null;
	        try
	        {
	        	vecStore = app.openPersistenceStore(storeName, IPersistenceStore.READ,  false);
	        	if (vecStore != null)
	        	{
	                Object obj;
			        Enumeration enumeration = vecStore.getEnumeration();
			        while (enumeration.hasMoreElements()) 
			        {
			        	obj = enumeration.nextElement();
			            // Each non-empty string record becomes one job.
			            if ((obj != null) && ((String)obj).length() > 0) 
			            {
							if (storeName == PERSISTENCE_STORE_JOBS)
							{
								JobInfo jobInfo = new JobInfo((String)obj);
								vJobInfo.addElement(jobInfo);
							}
			            }
			        }
	        	}
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        finally
	        {
	        	if (vecStore != null)
	        		vecStore.close();
	        }
		}
	}

	private void saveVector(String storeName)
	{
		Vector vector = null;
		// As in loadVector, only the jobs store constant selects a vector; any other name saves
		// nothing.
		if (storeName == PERSISTENCE_STORE_JOBS)
		{
			vector = vJobInfo;
		}
	
		if (vector != null && storeName != null)
	    {
	        IPersistenceStore vecStore = null;

	    	try
	        {
	    		vecStore = app.openPersistenceStore(storeName, IPersistenceStore.WRITE,  false);
	        	if (vecStore != null)
	        	{
	        		vecStore.save(vector);
	        	}
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        finally
	        {
	        	if (vecStore != null)
	        		vecStore.close();
	        }
		}
    }
    public void getJobs()
	{
		// Replaces vJobInfo with the stored jobs.
		loadVector(PERSISTENCE_STORE_JOBS);
	}
	
	public void saveJobs()
	{
		// Writes vJobInfo to the jobs store.
		saveVector(PERSISTENCE_STORE_JOBS);
	}
	
    public boolean GPSOK()
    {
    	boolean bOK = false;
    	// GPS must be enabled in the parameters, present on the device and already created by
    	// checkStartGps.
    	if ((1 <= ParameterSet.getInt(ParameterSet.UseGPS)) && app.getDevice().hasGPS() && (gps != null))
    	{
			// Only a positive latitude counts as a usable fix.
			if (gps.getLatitude() > 0)
			{
				bOK = true;
			}
    	}
    	return bOK;
    }
    
    public boolean mapAddressOK()
    {
    	// No selected stop means no mappable address.
    	return mapAddressOK(getSelectedStop());
    }
    
    public boolean mapAddressOK(StopItem stopItem)
    {
    	boolean bOK = false;
    	if (stopItem != null)
        	bOK = mapAddressOK(stopItem.getAddress(),  stopItem.getCity(), stopItem.getZip());
    	
    	return bOK;
    }
    
    public boolean mapAddressOK(String address, String city, String zip)
    {
		// A non-empty address is required, plus a city or a zip. An address with an empty city but
		// a zip passes; an address alone does not.
		boolean bOK = true;
		
		if (EcUtil.isNullEmpty(address))
			bOK = false;
		else // address not empty
		{
			if (EcUtil.isNullEmpty(city) && EcUtil.isNullEmpty(zip))
				bOK = false;
		}

		return bOK;
    }
    
    public void setDeferMessageAlert(int stateID)
    {
    	// Alerts are deferred in start-up, login, network and signature states and shown in all
    	// others.
    	switch(stateID)
    	{
		case StateMachine.UNKNOWN_STATE:
    	case StateMachine.SHUTDOWN_STATE:
    	case StateMachine.INITIAL_STATE:
    	case StateMachine.LOGIN_STATE:
    	case StateMachine.HTTP_STATE:
    	case StateMachine.CHECK_SEND_DATA_STATE:
    	case StateMachine.SIGNATURE_CAPTURE_STATE:
    		bDeferMessageAlert = true;
    		break;
		default:
			bDeferMessageAlert = false;
			break;
    	}
    }
    
    public void checkShowMessageAlert()
    {
		if (messagedata != null && messagedata.haveNewItems())
		{
			// The alert is deferred while in certain states
			if (!bDeferMessageAlert)
			{
				String nvCfgName = "MobileNvcfgSoundJobAlert";
				// The job alert sound is used only when it is configured and new jobs have
				// arrived; otherwise the message alert sound is used.
				if (!hNvConfig.containsKey(nvCfgName) || !messagedata.haveNewJobs())
					nvCfgName = "MobileNvcfgSoundMessageAlert";
				
				// The alert closes after the MessagesTimeout parameter.
				app.showAlertAlarm(DIALOG_NEW_MESSAGES, "New Messages", messagedata.getAlertText(), nvCfgName,  ApplicationData.ALERT_INFO, ParameterSet.getInt(ParameterSet.MessagesTimeout));
			}
		}    	
    }

    public void checkStartMessages()
    {
		// Created on first call even when it will not be started.
		if (messagedata == null)
			messagedata = new MessageItem(app);

    	// Polling starts only when MenuMessages is 3, it is not already running, and a user is
    	// logged in with a non-blank UserGUID.
    	if (ParameterSet.getInt(ParameterSet.MenuMessages) == 3 &&
    			!messagedata.isRunning())
    	{
    		if (UserGUID != null && UserGUID.trim().length() > 0)
    			messagedata.start();
    	}
    }

    public void checkStartGps()
	{
    	// start tracking gps for this manifest
		if (ManifestID != null && ManifestID.length() > 0 &&
			ParameterSet.getInt(ParameterSet.UseGPS) >= 1 && 
			app.getDevice().hasGPS())
		{
			if (gps == null)
				gps = app.getDevice().getGPS();
			// start is called on every qualifying call, not only the first.
			if (gps != null)
				gps.start();		
		}
	}

    public void checkCreateBarcode()
    {
		// Tried once per instance, and only when bar codes are enabled and the device has a
		// reader.
		if (ParameterSet.getInt(ParameterSet.UseBarCode) == 1 && app.getDevice().hasBarcodeReader() &&
			bFirstTimeBarCodeReader)
		{
			System.out.println("enableBarcode");
			try
			{
				app.getDevice().getBarcodeReader().enable();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Cleared even when enabling threw, so a failed attempt is not repeated.
			bFirstTimeBarCodeReader = false;
		}
    }
    
    public void checkSuspend(String caller)
    {
    	// Only MIDP is handled; other platforms return at once.
    	if (IApplication.MIDP == app.getPlatform())
    	{
    		try
    		{
        		// Resumes only while suspended and when the Unsuspend parameter is positive.
        		if (InSuspend == 1 && ParameterSet.getInt(ParameterSet.Unsuspend) > 0)
    			{
            		System.out.println("checkSuspend(): calling resumeRequest(); called by " + caller);
            		app.resumeApp();
            		// Wait for the app to leave the suspended state
            		int timeoutTenthSecond = 0;
            		// Polls every 100 ms for up to 50 tries, about 5 seconds, and prints progress
            		// once a second. An interrupt ends the wait early.
            		while (InSuspend == 1 && timeoutTenthSecond < 50)
            		{
        				try
        				{
        					if (timeoutTenthSecond % 10 == 0)
        						System.out.println("checkSuspend(): waiting for midlet to unsuspend " + (timeoutTenthSecond / 10 + 1));
        					Thread.sleep(100);
        					++timeoutTenthSecond;
        				}
        				catch (InterruptedException e)
        				{
        					break;
        				}
            		}
            		if (InSuspend == 1)
            			System.out.println("checkSuspend(): timeout waiting for midlet to unsuspend");
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    public boolean sendMessage(String message, boolean bShowProgressBar, int id)
    {
    	boolean bOK = false;
    	// Messages whose id is below SendErrorThreshold are not sent and return false.
    	if (id >= ParameterSet.getInt(ParameterSet.SendErrorThreshold))
    	{
	    	try
	    	{
	    		// Fields are joined by "|": command, user, id, driver ID, driver code, URL, app
	    		// name with platform, version, then the message.
	    		String request = "sendmessage|" + UserGUID + "|" + id + "|" + DriverID + "|" + DriverCode + "|" +
	    				URL + "|" + APP_NAME + " [" + getPlatformName() + "]|" +
	    				getVersion() + "|" + message;
	    		System.out.println("ApplicationData.sendMessage(): id=" + id + ", message=" + message);
	        	HttpResult result = app.getDevice().sendHttp(URL, request);
	            bOK = result.httpOK();
	    	}
	    	catch (Exception e)
	    	{
	    		// Any failure, network errors included, is reported as false rather than thrown.
	    		bOK = false;
	    		e.printStackTrace();
	    	}
    	}
    	return bOK;
    }
    
	/**
	 * Walks either the job stops at the selected stop or the checked entries of
	 * vJobStopsToSetCompleted. The next item is fetched ahead, so hasMoreElements only tests it.
	 * bInUse marks the enumerator as taken until release is called.
	 */
	@SuppressWarnings("rawtypes") 
	public class JobStopEnumerator implements Enumeration
	{
		/**
		 * Set by reset, hasMoreElements and nextElement, and cleared only by release; the getters
		 * hand out the cached instance only while this is false.
		 */
		private boolean bInUse = true;
		private JobStopItem nextJobStop = null;
		/**
		 * Position in vJobStops for the next at-stop scan, which resumes after the previous match.
		 */
		private int jobStopIndex = 0;
		/**
		 * Position in vJobStopsToSetCompleted for the next checked entry.
		 */
		private int jobStopsToSetCompletedIndex = 0;
		private boolean bGetJobStopsToSetCompleted = false;
		
		private JobStopEnumerator()
		{
			this(false);
		}
		
		private JobStopEnumerator(boolean bGetJobStopsToSetCompleted)
		{
			this.bGetJobStopsToSetCompleted = bGetJobStopsToSetCompleted;
			// Fetches the first item at once, so the enumerator is usable right after
			// construction.
			reset();
		}
		
		public void reset()
		{
			bInUse = true;
			jobStopIndex = 0;
			jobStopsToSetCompletedIndex = 0;
			// Reads the current selection and list at this moment, so changes made later are seen
			// only after the next reset.
			getNext();
		}
		
		public void release()
		{
			bInUse = false;
		}

		private void getNext()
		{
			// The mode is fixed at construction.
			if (bGetJobStopsToSetCompleted)
				getNextJobStopToSetCompleted();
			else
				getNextJobStopAtStop();
		}
		
		private void getNextJobStopAtStop()
		{
			nextJobStop = null;
			// isStopSelected may clear a stale selection, in which case the enumeration is empty.
			if (isStopSelected())
				getNextJobStopAtStop(iStopIndex);
		}
		private void getNextJobStopAtStop(int jobStopsAtIndex)
		{
			nextJobStop = null;
			if (jobStopsAtIndex >= 0)
			{
				do
				{
					// Stops at the end of vJobStops or once a job stop with the wanted vStopIndex
					// is found.
					if (jobStopIndex >= vJobStops.size() || nextJobStop != null)
						break;
					
					JobStopItem jobStopItem = (JobStopItem)vJobStops.elementAt(jobStopIndex++);
					if (jobStopItem.vStopIndex == jobStopsAtIndex)
						nextJobStop = jobStopItem;
				} while (true);
			}
		}
		
		private void getNextJobStopToSetCompleted()
		{
			nextJobStop = null;
			while (jobStopsToSetCompletedIndex < vJobStopsToSetCompleted.size() && nextJobStop == null)
			{
				Object oTem = vJobStopsToSetCompleted.elementAt(jobStopsToSetCompletedIndex++);
				if (oTem instanceof EcListItem)
				{
		    		if (((EcListItem)oTem).bChecked)
		    		{
		    			// intData is taken as an index into vJobStops, so that vector must not
		    			// change while the list is in use.
		    			nextJobStop = (JobStopItem)vJobStops.elementAt(((EcListItem)oTem).intData);
		    			break;
		    		}
				}
			}
		}

		public boolean hasMoreElements() 
		{
			// Marks the enumerator as taken again, so a caller still iterating after release keeps
			// it from being reused.
			bInUse = true;
			return (nextJobStop != null);
		}

		public Object nextElement()
		{
			bInUse = true;
			Object o = nextJobStop;
			
			// Advances only while items remain; past the end it keeps returning null.
			if (nextJobStop != null)
				getNext();

			return o;
		}
	}

	public JobStopEnumerator getJobStopsAtStop()
	{
		JobStopEnumerator enJobStops;
		// The cached enumerator is reused after its last user called release. A new, uncached one
		// is returned while the cached one is still taken.
		if (jobStopsEnum == null)
		{
			jobStopsEnum = new JobStopEnumerator(false);
			enJobStops = jobStopsEnum;
		}
		else if (jobStopsEnum.bInUse)
		{
			enJobStops = new JobStopEnumerator(false);
		}
		else
		{
			enJobStops = jobStopsEnum;
		}
		// Reset in every branch, so the caller always starts at the first job stop of the current
		// selection.
		enJobStops.reset();
		return enJobStops;
	}
	
	public JobStopEnumerator getJobStopsToSetCompleted()
	{
		JobStopEnumerator enJobStops;
		// With ChooseComplete set to 0 there is no chooser list, so every job stop at the selected
		// stop is completed.
		if (ParameterSet.getInt(ParameterSet.ChooseComplete) == 0)
		{
			enJobStops = getJobStopsAtStop();
		}
		else if (jobStopsToSetCompletedEnum == null)
		{
			jobStopsToSetCompletedEnum = new JobStopEnumerator(true);
			enJobStops = jobStopsToSetCompletedEnum;
		}
		else if (jobStopsToSetCompletedEnum.bInUse)
		{
			// Like getJobStopsAtStop, a busy cached enumerator leads to a new, uncached one.
			enJobStops = new JobStopEnumerator(true);
		}
		else
		{
			enJobStops = jobStopsToSetCompletedEnum;
		}
		enJobStops.reset();
		return enJobStops;
	}
}
