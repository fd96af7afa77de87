package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.ui.IOneButtonAlertListener;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;
import com.vallaria.mobile.ui.IUI;

import java.util.Enumeration;

/**
 * Runs one server operation, chosen by mode, on its own thread. httpState only moves forward:
 * NOT_STARTED, STARTING, IN_PROGRESS, COMPLETE. Each instance therefore runs once, and each
 * operation ends in a state transition or a dialog.
 */
public class HttpHandler extends DataHandler implements Runnable
{
   // Operation modes passed to the constructor.
   public static final int MODE_UNDEFINED     = Integer.MIN_VALUE;
   public static final int MODE_LOGIN         = 2;
   public static final int MODE_GET_MANIFESTS = 6;
   public static final int MODE_GET_STOPS     = 11;
   public static final int MODE_CREATE_MANIFEST = 7;
   public static final int MODE_CLOSE_MANIFEST  = 8;
   public static final int MODE_READY_TO_LEAVE  = 0x7FFFFFFC;
   public static final int MODE_REJECT_JOB      = 0x7FFFFFFD;
   public static final int MODE_SEND_MAP_DATA   = 0x7FFFFFFE;
   public static final int MODE_SEND_DATA       = 0x7FFFFFFF;
   
   // Values returned by getHttpState().
   public static final int HTTP_STATE_NOT_STARTED = 0;
   public static final int HTTP_STATE_STARTING    = 1;
   public static final int HTTP_STATE_IN_PROGRESS = 2;
   public static final int HTTP_STATE_COMPLETE    = 3;

   // Return values from some of the event handlers.
   public static final int RESULT_FAILURE                = 0;
   public static final int RESULT_SUCCESS                = 1;
   public static final int RESULT_LOGIN_INVALID          = -20;
   public static final int RESULT_FAIL_GET_MANIFESTS     = -60;
   public static final int RESULT_FAIL_GET_STOPS         = -110;
   public static final int RESULT_FAIL_CREATE_MANIFEST   = -70;
   public static final int RESULT_FAIL_CLOSE_MANIFEST    = -80;

   // Data members.
   private int mode = MODE_UNDEFINED;
   private Object input = null;

   // Data members for the background thread.
   private Thread httpThread;
   private int httpState = HTTP_STATE_NOT_STARTED;
   private IOneButtonAlertListener transitionToMenuState;
   
   // Current UI message to display on screen during Http operation.
   public String uiMessage;

   // Reference to the UI.
   public IUI ui;
   
   /**
    * Constructor.
    * 
    * @param app IApplication reference.
    * @param mode HTTP operation to perform.
    * @param ui Reference to UI.
    */
   public HttpHandler(IApplication app, int mode, IUI ui)
   {
      super(app);
      this.mode = mode;
      this.ui = ui;
      
      transitionToMenuState = new IOneButtonAlertListener()
      {
         public void buttonOnePressed(Object context)
         {
            app.transitionState(StateMachine.MENU_STATE);
         }
      };
   }
   
   /**
    * Returns the configured mode for this thread.
    * 
    * @return The configured mode for this thread.
    */
   public int getMode()
   {
      return mode;
   }
   
   /**
    * Returns the current Http state.
    * 
    * @return The current Http state.
    */
   public int getHttpState()
   {
      return httpState;
   }

   /**
    * Starts processing on the background thread.
    * 
    * @param input Input data.  Can be null.
    */
   public void startHttp(Object input)
   {
      // A second call on the same instance is ignored; the input passed with it is discarded.
      if (httpState == HTTP_STATE_NOT_STARTED)
      {
         httpState = HTTP_STATE_STARTING;
         this.input = input;
         httpThread = new Thread(this, "ecMobileHttpThread");
         httpThread.start();
      }
   }

   /**
    * Method called by the thread after creation.
    * 
    * @see java.lang.Runnable#run()
    */
   public void run()
   {
      // run() does nothing unless startHttp() set STARTING first.
      if (httpState == HTTP_STATE_STARTING)
      {
         httpState = HTTP_STATE_IN_PROGRESS;
         uiMessage = "";

         try
         {
            switch (mode)
            {
            case MODE_LOGIN:
               processLogin();
               break;
            case MODE_GET_MANIFESTS:
               getManifests();
               break;
            case MODE_CREATE_MANIFEST:
               processCreateManifest();
               break;
            case MODE_CLOSE_MANIFEST:
               processCloseManifest();
               break;
            case MODE_GET_STOPS:
               // getStopsByManifest() returns false without contacting the server while transfers
               // are pending, so that case also ends in the failure dialog here.
               if (getStopsByManifest())
               {
                  int newState = StateMachine.MENU_STATE;
                  if (goToAcceptRejectJobsState())
                     newState = StateMachine.ACCEPT_REJECT_JOBS_STATE;
                  app.transitionState(newState);
               }
               else
               {
                  // With ManifestID empty, doUpdate() no longer refreshes stops, and operations
                  // that need a manifest throw IllegalStateException.
                  appData.ManifestID = "";
                  appData.ManifestDate = "";
                  appData.hPendingTransfers.clear();
                  app.showOkDialog(
                     ApplicationData.DIALOG_HTTP_FAIL,
                     null,
                     "Failed to connect to server",
                     transitionToMenuState);
               }
               break;
            case MODE_READY_TO_LEAVE:
               processReadyToLeave();
               break;
            case MODE_REJECT_JOB:
               // Any input that is not a String is ignored, and processRejectJob then uses the
               // selected stop.
               String jobId = null;
               if (input != null && input instanceof String)
                  jobId = (String)input;
               processRejectJob(jobId);
               break;
            case MODE_SEND_MAP_DATA:
               app.getDevice().getGPS().sendMapData();
               break;
            case MODE_SEND_DATA:
               doUpdate();
               break;
            // The IllegalThreadStateException is a RuntimeException, so the catch below turns an
            // unknown mode into the failure dialog.
            default:
               // Not a known operation.
               httpState = HTTP_STATE_COMPLETE;
               throw new IllegalThreadStateException(
                  "Undefined mode: " + mode);
            }
         }
         catch (RuntimeException e)
         {
            // A bad record or a failed check: report it, don't leave the UI waiting.
            e.printStackTrace();
            app.showOkDialog(
               ApplicationData.DIALOG_HTTP_FAIL,
               null,
               "Failed to connect to server",
               transitionToMenuState);
         }

         // Reached after success and after failure alike. The transition or dialog has already
         // been issued when COMPLETE becomes visible.
         uiMessage = "";
         httpState = HTTP_STATE_COMPLETE;
      }
   }
   
   /**
    * Updates the server with the state of the data.
    */
   protected void doUpdate()
   {
      if (sendData())
      {
         //------------------------------------------------------------------
         // Data sent OK.
         //------------------------------------------------------------------
         int newState = StateMachine.MENU_STATE;
         if (appData.ManifestID != null && appData.ManifestID.length() > 0)
         {
            // The result is not checked; the next state is chosen from whatever vJobStops now
            // holds.
            getStopsByManifest();
            if (goToAcceptRejectJobsState())
               newState = StateMachine.ACCEPT_REJECT_JOBS_STATE;
         }
         app.transitionState(newState);
      }
      else
      {
         // Http failed.
         app.showOkDialog(
            ApplicationData.DIALOG_HTTP_FAIL,
            null,
            "Failed to connect to server",
            transitionToMenuState);
      }
   }

   /**
    * Determines whether the next state should be the menu, or the state where 
    * the customer can accept or reject jobs.
    * 
    * @return true if the reject/accept screen should be next, false if not.
    */
   protected boolean goToAcceptRejectJobsState()
   {
      boolean success = false;

      // The parameter must be exactly 1. Any single stop with status "N" or "Q" is enough, so the
      // scan order does not affect the result.
      if (ParameterSet.getInt(ParameterSet.AcceptRejectNewJobs) == 1)
      {
         for (int i = appData.vJobStops.size() - 1; i >= 0; --i)
         {            
            JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(i);
            if (jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q"))
            {
               success = true;
               break;
            }
         }
      }
      
      return success;
   }

   /**
    * Processes a login request on the background thread.
    */
   protected void processLogin()
   {
      int returnCode = RESULT_FAILURE;
      try
      {
         // Set up default parameters
         appData.ManifestID = "";
         appData.hPendingTransfers.clear();
         appData.setSelectedStop(ApplicationData.NO_STOP_SELECTED);

         IDevice device = app.getDevice();
         // Format:
         // login|WebSite|UserName|Password|platform!revision!manufacturer!model|version|IMEI!IMSI.
         StringBuffer sb = new StringBuffer("login|");
         sb.append(appData.WebSite);
         sb.append("|");
         sb.append(appData.UserName);
         sb.append("|");
         sb.append(appData.Password);
         sb.append("|");
         sb.append(appData.getPlatformName());
         sb.append("!");
         sb.append(device.getRevision());
         sb.append("!");
         sb.append(device.getManufacturer());
         sb.append("!");
         sb.append(device.getModel());
         sb.append("|");
         sb.append(ApplicationData.getVersion());
         sb.append("|");
         sb.append(device.getIMEI());
         sb.append("!");
         sb.append(device.getIMSI());
         String request = sb.toString();
         // The request holds the password, so it is not logged.
         System.out.println("HttpHandler.processLogin(): sending login request");
         HttpResult result = app.getDevice().sendHttp(appData.URL, request);
         // A response is parsed only when the HTTP status is OK. A non-OK status or an exception
         // gives RESULT_FAILURE.
         if (result.httpOK())
            returnCode = processLogin(result);
      }
      catch (Exception e)
      {
         returnCode = RESULT_FAILURE;
         e.printStackTrace();
      }
      
      if (returnCode == RESULT_SUCCESS)
      {
         // Login is OK.
         if (ParameterSet.getInt(ParameterSet.AutoSelectManifest) == 1)
            app.transitionState(
               StateMachine.HTTP_STATE,
               new Integer(MODE_GET_MANIFESTS));
         else
            app.transitionState(StateMachine.MENU_STATE);
      }
      else
      {
         // Login failures return to the login screen, not to the menu.
         IOneButtonAlertListener returnToLoginListener = new IOneButtonAlertListener()
         {
            public void buttonOnePressed(Object userData)
            {
               app.transitionState(StateMachine.LOGIN_STATE);
            }
         };
         if (returnCode == RESULT_LOGIN_INVALID)
         {
            app.showOkDialog(
               ApplicationData.DIALOG_LOGIN_INVALID,
               null,
               "Invalid login",
               returnToLoginListener);
         }
         else
         {
            app.showOkDialog(
               ApplicationData.DIALOG_HTTP_FAIL,
               null,
               "Failed to connect to server",
               returnToLoginListener);
         }
      }
   }

   /**
    * Gets all the manifest for a driver on the background thread.
    */
   protected void getManifests()
   {
      boolean success = false;

      // These checks are outside the try, so they reach run(), which shows the failure dialog.
      if (appData.UserGUID == null || appData.UserGUID.length() == 0)
         throw new IllegalStateException("UserGUID is not set");
      if (appData.DriverID == null || appData.DriverID.length() == 0)
         throw new IllegalStateException("DriverID is not set");

      try
      {
         // getmanifest|SessionKey|DriverKey
         boolean bCreateManifestOnBlank = (ParameterSet.getInt(ParameterSet.MenuCreateManifest) > 0);
         StringBuffer sb = new StringBuffer("getmanifest|");
         sb.append(appData.UserGUID);
         sb.append("|");
         sb.append(appData.DriverID);
         String request = sb.toString();
         HttpResult result = app.getDevice().sendHttp(appData.URL, request);
         if (result.httpOK(true))
         {
            // Each "~" record is one manifest, "ID|Date|...". The stops flag is reset whenever a
            // new manifest list arrives.
            appData.aManifest = EcUtil.sSplit(result.response, "~");
            appData.GetStopsByManifestFlag = 0;
            success = true;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      if (success)
      {
         // -1 shows the manifest list, 0 creates a manifest, and 1 selects the only manifest. Zero
         // manifests without MenuCreateManifest == 1, or two or more manifests, lead to the list.
         int newState = -1;
         if (ParameterSet.getInt(ParameterSet.AutoSelectManifest) == 1)
         {
            //------------------------------------------------------------------
            // Initial manifest processing needed.
            //------------------------------------------------------------------
            if (appData.aManifest == null || appData.aManifest.length == 0)
            {
               // No manifests.
               if (ParameterSet.getInt(ParameterSet.MenuCreateManifest) == 1)
               {
                  // Create one.
                  newState = 0;
               }
            }
            else if (appData.aManifest.length == 1)
            {
               // Parse the manifest and get the stops.
               newState = 1;
            }
         }
         
         if (newState == 0)
         {
            app.transitionState(
               StateMachine.HTTP_STATE,
               new Integer(MODE_CREATE_MANIFEST));
         }
         else
         {
            if (newState == 1)
            {
               // Populate the selected manifest, then go to the "get stops"
               // state.
               String[] fields = EcUtil.sSplit(appData.aManifest[0], "|");
               appData.ManifestID = fields[0];
               appData.ManifestDate = fields[1];
               // Cleared so the following stop download is not skipped because of old transfers.
               appData.hPendingTransfers.clear();
               app.transitionState(
                  StateMachine.HTTP_STATE,
                  new Integer(MODE_GET_STOPS));
            }
            else
            {
               // newState == -1.
               app.transitionState(StateMachine.LIST_MANIFESTS_STATE);
            }
         }
      }
      else
      {
         // Http failed.
         app.showOkDialog(
            ApplicationData.DIALOG_HTTP_FAIL,
            null,
            "Failed to connect to server",
            transitionToMenuState);
      }
   }
   
   /**
    * Gets all the stops for the current manifest on the background thread.
    */
   protected boolean getStopsByManifest()
   {
      boolean success = false;
      
      if (appData.UserGUID == null || appData.UserGUID.length() == 0)
         throw new IllegalStateException("UserGUID is not set");
      if (appData.ManifestID == null || appData.ManifestID.trim().length() == 0)
         throw new IllegalStateException("ManifestID is not set");
      
      // While any transfer is pending, no request is made and the method returns false.
      if (appData.hPendingTransfers.size() <= 0)
      {
         // getstopsbymanifestdelta|SessionKey|ManifestKey|GetStopsByManifestFlag
         try
         {
            uiMessage = "Downloading stops";
            StringBuffer sb = new StringBuffer("getstopsbymanifestdelta|");
            sb.append(appData.UserGUID);
            sb.append("|");
            sb.append(appData.ManifestID);
            sb.append("|");
            sb.append(appData.GetStopsByManifestFlag);
            String request = sb.toString();
            HttpResult result = app.getDevice().sendHttp(appData.URL, request);
            if (result.httpOK())
            {
               uiMessage = "Processing stops";
               appData.getStopsByManifest(result.response);
               success = true;
            }
            else
            {
               // A failed HTTP status resets the flag sent with the next stop request.
               appData.GetStopsByManifestFlag = 0;
               success = false;
            }
         }
         catch (Exception e)
         {
            success = false;
            e.printStackTrace();
         }
      }
      return success;
   }

   /**
    * Creates a manifest from the Create Manifest screen on the background
    * thread.
    */
   protected void processCreateManifest()
   {
      boolean success = false;

      if (appData.UserGUID == null || appData.UserGUID.length() == 0)
         throw new IllegalStateException("UserGUID is not set");
      if (appData.DriverID == null || appData.DriverID.length() == 0)
         throw new IllegalStateException("DriverID is not set");

      try
      {
         // createmanifest|SessionKey|DriverKey|StartZone|StartZip|StartMileage
         StringBuffer sb = new StringBuffer("createmanifest|");
         sb.append(appData.UserGUID);
         sb.append("|");
         sb.append(appData.DriverID);
         sb.append("|");
         sb.append(appData.DriverStartZone);
         sb.append("|");
         sb.append(appData.DriverStartZip);
         sb.append("|");
         sb.append(appData.DriverStartMileage);
         String request = sb.toString();
         HttpResult result = app.getDevice().sendHttp(appData.URL, request);
         // A blank OK response counts as failure. The manifest fields are taken only if the first
         // record has at least two fields.
         if (result.httpOK() && result.response.length() > 0)
         {
            success = true;     // Success if we get a non-blank OK response.
            String[] records = EcUtil.sSplit(result.response, "~");
            if (records.length > 0)
            {
               String[] fields = EcUtil.sSplit(records[0], "|");
               if (fields.length > 1)
               {
                  appData.ManifestID = fields[0];
                  appData.ManifestDate = fields[1];
                  appData.GetStopsByManifestFlag = 0;
                  appData.hPendingTransfers.clear();
               }
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      if (success)
      {
         // The stop download result is ignored; the menu follows either way.
         if (appData.ManifestID != null && appData.ManifestID.length() > 0)
         {
            // Get the stops for the manifest.
            getStopsByManifest();
         }

         // Continue to the menu.
         app.transitionState(StateMachine.MENU_STATE);
      }
      else
      {
         // Http error.
         app.showOkDialog(
            ApplicationData.DIALOG_HTTP_FAIL,
            null,
            "Failed to connect to server",
            transitionToMenuState);
      }
   }

   /**
    * Closes the currently selected manifest on the background thread.
    */
   protected void processCloseManifest()
   {
      String errorMessage = "No manifest selected";
      
      if (appData.UserGUID == null || appData.UserGUID.length() == 0)
         throw new IllegalStateException("UserGUID is not set");
      if (appData.ManifestID == null || appData.ManifestID.length() == 0)
         throw new IllegalStateException("ManifestID is not set");
      
      try
      {
         // Send all data first; the manifest is closed only if that works.
         errorMessage = "Manifest not closed, Error in updating data";
         // sendData() also polls pending transfers, so the close request goes out only after that
         // wait.
         if (sendData())
         {
            // Send the request to close the manifest.
            // closemanifest|SessionKey|ManifestKey|OutServiceDateTime|EndMileage
            errorMessage = "Manifest not closed, Error in sending data";
            StringBuffer sb = new StringBuffer("closemanifest|");
            sb.append(appData.UserGUID);
            sb.append("|");
            sb.append(appData.ManifestID);
            sb.append("|");
            sb.append(appData.ManifestOutServiceDateTime);
            sb.append("|");
            sb.append(appData.ManifestEndMileage);
            String request = sb.toString();
            HttpResult result = app.getDevice().sendHttp(appData.URL, request);
            if (result.httpOK())
            {
               // http request is OK.  Check the response.
               errorMessage = null;
               // Any answer other than exactly "OK" means stops remain open. The stops are then
               // reloaded to show them.
               if (result.response.equals("OK"))
               {
                  // The manifest has been closed.
                  appData.ManifestID = "";
                  appData.hPendingTransfers.clear();
               }
               else
               {
                  // There are more stops left to be closed.
                  errorMessage = "Manifest not closed, there are more stops";
                  getStopsByManifest();
               }
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      if (errorMessage == null)
      {
         // Continue to the menu.
         app.transitionState(StateMachine.MENU_STATE);
      }
      else
      {
         // Display error dialog, then continue to the menu.
         app.showOkDialog(
            ApplicationData.DIALOG_MANIFEST_NOT_CLOSED,
            null,
            errorMessage,
            transitionToMenuState);
      }
   }

   /**
    * Notifies the server that the user is ready to leave on the background
    * thread.
    */
   protected void processReadyToLeave()
   {
      boolean success = false;

      if (appData.UserGUID == null || appData.UserGUID.length() == 0)
         throw new IllegalStateException("UserGUID is not set");
      if (appData.ManifestID == null || appData.ManifestID.length() == 0)
         throw new IllegalStateException("ManifestID is not set");

      try
      {
         // readytoleave|SessionKey|ManifestKey
         StringBuffer sb = new StringBuffer("readytoleave|");
         sb.append(appData.UserGUID);
         sb.append("|");
         sb.append(appData.ManifestID);
         String request = sb.toString();
         HttpResult result = app.getDevice().sendHttp(appData.URL, request);
         // Only an exact "OK" counts as sent. The dialog is shown and leads to the menu either
         // way.
         if (result.httpOK())
            if (result.response.equals("OK"))
               success = true;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      String confirmation = "Failed to Send Message";
      if (success)
         confirmation = "Message Sent";
      
      app.showOkDialog(
         ApplicationData.DIALOG_READY_TO_LEAVE,
         "Ready to Leave",
         confirmation,
         transitionToMenuState);
   }
   
   /**
    * Rejects a job on the background thread.
    * 
    * @param jobId JobStopID to reject.  If null, determine the JobStopID from
    *    selected stop on the screen.  The jobId may be a delimited list of
    *    JobStopIDs.  In this event, reject all the jobs.
    */
   protected void processRejectJob(String jobId)
   {
      String errorMessage = "No stop selected";
      
      if (appData.UserGUID == null || appData.UserGUID.length() == 0)
         throw new IllegalStateException("UserGUID is not set");
      
      if (jobId == null || jobId.trim().length() == 0)
      {
         // No job ID given.  Build one from the selected stop.
         if (appData.getSelectedStop() == null)
         {
            app.showOkDialog(
               ApplicationData.DIALOG_REJECT_JOB,
               null,
               errorMessage,
               transitionToMenuState);
            return;
         }
         
         // If the stop is split, then use the correct JobStopID instead..
         int count = 0;
         // Counts the stops that share the selected stop index, keeping the last match's
         // JobStopID. With no match, jobId stays blank and ends in "No job to reject".
         for (int i = 0; i < appData.vJobStops.size(); ++i)
         {
            JobStopItem si = (JobStopItem)appData.vJobStops.elementAt(i);
            if (si.vStopIndex == appData.iStopIndex)
            {
               ++count;
               jobId = si.JobStopID;
            }
         }
         
         // A split stop sends no request here; the chooser state lets the user pick the jobs to
         // reject.
         if (count > 1)
         {
            // Multiple split stop matching.  Go to the state designed
            // specifically to provide a list box of the split stops.
            app.transitionState(StateMachine.CHOOSE_REJECT_JOBS_STATE);
            return;
         }
      }
      
      errorMessage = "No job to reject";
      if (jobId != null && jobId.length() > 0)
      {
         // Build a "clean" list that contains only the numeric JobStopIDs.
         String cleanJobStopList = "";
         String[] jobstops = EcUtil.sSplit(jobId, "!");
         for (int i = 0; i < jobstops.length; ++i)
         {
            try
            {
               // Worked example: "12!abc!034" becomes "12!34". "abc" is dropped and logged, and
               // "034" is re-rendered without its leading zero. Negative numbers such as "-5" are
               // kept, and values outside the int range are dropped like any other non-numeric
               // item.
               int numericJobStopID = Integer.parseInt(jobstops[i]);
               if (cleanJobStopList.length() > 0)
                  cleanJobStopList += "!";
               cleanJobStopList += Integer.toString(numericJobStopID);
            }
            catch (NumberFormatException nfe)
            {
               System.out.println(
                  "processRejectJob(" +
                  jobId + "): " +
                  "item '" +
                  jobstops[i] +
                  "' at index " +
                  Integer.toString(i) +
                  " is non-numeric; excluding it");
            }
         }

         if (cleanJobStopList.length() > 0)
         {
            jobId = cleanJobStopList;
            
            // Send the request off to the server now.
            errorMessage = "Failed to connect to server";
            try
            {
               // rejectjob|SessionKey|JobStopID[!...]
               // Note: jobId is !-delimited list of job stop IDs to reject.
               StringBuffer sb = new StringBuffer("rejectjob|");
               sb.append(appData.UserGUID);
               sb.append("|");
               sb.append(jobId);
               String request = sb.toString();
               HttpResult result = app.getDevice().sendHttp(appData.URL, request);
               if (result.httpOK())
               {
                  errorMessage = "Reject job refused";
                  if (result.response.equals("OK"))
                     errorMessage = null;
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
      
      // The selection is cleared whatever the outcome.
      appData.setSelectedStop(ApplicationData.NO_STOP_SELECTED);
      if (errorMessage == null)
      {
         // Reject was successful.
         doUpdate();
      }
      else
      {
         // Reject failed.  Update once the user has seen the error.
         IOneButtonAlertListener rejectListener = new IOneButtonAlertListener()
         {
            public void buttonOnePressed(Object userData)
            {
               // Update on an HTTP thread, not on the UI thread that answers this dialog.
               app.transitionState(
                  StateMachine.HTTP_STATE,
                  new Integer(MODE_SEND_DATA));
            }
         };
         app.showOkDialog(
            ApplicationData.DIALOG_REJECT_JOB,
            null,
            errorMessage,
            rejectListener);
      }
   }

   /**
    * Sends all the changes in the data structures to the server on the
    * background thread.
    * 
    * @return true if the data was uploaded to the server successfully. 
    *    false if not.
    */
   protected boolean sendData()
   {
      // success starts true, so a call with nothing to upload counts as success. bUploadSuccess
      // becomes true only after an actual upload, so the status reset below runs only then.
      boolean success = true;
      boolean bUploadSuccess = false;
      // Cleared on every call and set only when the upload request throws.
      appData.sendHttpException = "";

      if (appData.UserGUID == null || appData.UserGUID.length() == 0)
         throw new IllegalStateException("UserGUID is not set");

      StringBuffer updateData = new StringBuffer();
      StringBuffer sb = new StringBuffer("updatedata");
      sb.append("|");
      sb.append(appData.UserGUID);
      // The request is "updatedata|<UserGUID>" followed by records that each start with "|", e.g.
      // "updatedata|{g}|jobstoppiece|7!...|clearjobstop|7!...".
      String updateRequestSoFar = sb.toString();
      // Cleared on every call. Within this method, only the registerTransferIDs calls below can
      // refill it before pollTransferStatus reads it.
      appData.hPendingTransfers.clear();

      // First build the list of stops that need updates.
      for (int i = 0; i < appData.vJobStops.size(); i++)
      {
         JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(i);
         for (int j = 0; j < jsi.vPieces.size(); j++)
         {
            PieceItem pi = (PieceItem)jsi.vPieces.elementAt(j);
            if (pi.PieceSendStatus.equals("C"))
            {
               sb = new StringBuffer("|jobstoppiece");
               sb.append("|");
               sb.append(jsi.JobStopID);
               sb.append("!");
               // Only Reference, PodName and EventNote go through MobileEncode. Every other field
               // is appended as is, so those fields must not contain "|" or "!", or the server
               // would read shifted fields.
               sb.append(EcUtil.MobileEncode(pi.Reference));
               sb.append("!");
               sb.append(pi.PieceScanDateTime);
               sb.append("!");
               sb.append(pi.PieceTypeID);
               sb.append("!");
               sb.append(pi.PackageTypeID);
               sb.append("!");
               sb.append(pi.JobStopIDs);
               sb.append("!");
               sb.append(pi.PieceAction);
               sb.append("!");
               sb.append(pi.PieceActionStatus);
               sb.append("!");
               sb.append(pi.PieceFormatID);
               sb.append("!");
               sb.append(pi.PieceActionStatusSource);
               sb.append("!");
               sb.append(pi.Pieces);
               sb.append("!");
               sb.append(pi.ContainerReference);
               updateData.append(sb.toString());
            }
            // Registration depends only on transferIDs being non-empty, not on the piece being
            // sent in this batch.
            if (pi.transferIDs.length() > 0)
               pi.registerTransferIDs(appData);
         } // for (int j = 0; j < jsi.vPieces.size(); j++)
            
         if (jsi.SendStatus.equals("C"))
         {
            //------------------------------------------------------------------
            // The stop was changed.  Pieces and weight are only sent if
            // they differ from the original values.
            //------------------------------------------------------------------
            String eventNote = EcUtil.MobileEncode(jsi.EventNote.trim());
            String podName = EcUtil.MobileEncode(jsi.PodName.trim());
            String pieces = "";
            // Fields are compared after trimming, and an empty field means unchanged. For example,
            // Pieces " 3" against OriginalPieces "3" is sent as "".
            if (!jsi.Pieces.trim().equals(jsi.OriginalPieces.trim()))
               pieces = jsi.Pieces.trim();
            String weight = "";
            if (!jsi.Weight.trim().equals(jsi.OriginalWeight.trim()))
               weight = jsi.Weight.trim();
               
            String eventType = jsi.EventType.trim();

            sb = new StringBuffer("|clearjobstop");
            sb.append("|");
            sb.append(jsi.JobStopID);
            sb.append("!");
            sb.append(jsi.JobStopStatus);
            sb.append("!");
            sb.append(podName);
            sb.append("!");
            sb.append(jsi.PodDateTime);
            sb.append("!");
            sb.append(jsi.WaitTime.trim());
            sb.append("!");
            sb.append(jsi.ArriveDateTime);
            sb.append("!");
            sb.append(jsi.DepartDateTime);
            sb.append("!");
            sb.append(jsi.ArriveDateTimeSource);
            sb.append("!");
            sb.append(jsi.PodSign);
            sb.append("!");
            sb.append(pieces);
            sb.append("!");
            sb.append(weight);
            sb.append("!");
            sb.append(eventType);
            sb.append("!");
            sb.append(eventNote);
            sb.append("!");
            sb.append(jsi.DepartDateTimeSource);
            sb.append("!");
            sb.append(jsi.CodStatus);
            updateData.append(sb.toString());
         } // if (jsi.SendStatus.equals("C"))
         // As with pieces, a stop's transfer IDs are registered whether or not the stop itself is
         // sent.
         if (jsi.transferIDs.length() > 0)
            jsi.registerTransferIDs(appData);
      } // for i, number of stops.
         
      if (appData.aMessages != null)
      {
         // Only send the messages that have a status of "r" (read) or
         // "x" (delete).
         uiMessage = "Updating Messages";

         for (int i = 0; i < appData.aMessages.length; ++i)
         {
            if (appData.aMessages[i].length() > 0)
            {
               String[] fields = EcUtil.sSplit(appData.aMessages[i], "|");
               // Message records must have at least two "|" fields. A lower-case "r" or "x" means
               // the change is not yet sent; the upper-case form below marks it as sent.
               if (fields[1].equals("r"))  // Read message.
               {
                  // readmessage|MessageKey
                  updateData.append("|");
                  sb = new StringBuffer("readmessage|");
                  sb.append(fields[0]);
                  sb.append("!");
                  updateData.append(sb.toString());
               }
               else if (fields[1].equals("x"))  // Deleted message.
               {
                  // clearmessage|MessageKey
                  updateData.append("|");
                  sb = new StringBuffer("clearmessage|");
                  sb.append(fields[0]);
                  sb.append("!");
                  updateData.append(sb.toString());
               }
            }
         } // for (int i = 0; i < appData.aMessages.length; ++i)
      } // End sending message updates.
         
      // Send all the events that the driver created.
      for (int i = 0; i < appData.vEvents.size(); i++)
      {
         CreateEventItem cei = (CreateEventItem)appData.vEvents.elementAt(i);
         updateData.append("|addorderevent|");
         updateData.append(cei.getUpdateString());
      } // for i, number of created events

      // Send all the self-assigned jobs that the driver created.
      for (int i = 0; i < appData.vSelfAssign.size(); i++)
      {
         SelfAssignEventItem sai = 
            (SelfAssignEventItem)appData.vSelfAssign.elementAt(i);
         updateData.append("|selfassign|");
         updateData.append(sai.getUpdateString());
      } // for i, number of self-assigned events
         
      // Send add stops action.
      if (appData.addStops.length() > 0)
      {
         updateData.append("|");
         updateData.append(appData.addStops);
      }
         
      // Send updates if there are any.
      if (updateData.length() > 0)
      {
         try
         {
            HttpResult result = app.getDevice().sendHttp(
               appData.URL, 
               updateRequestSoFar + updateData.toString());
            // Only the HTTP status decides success; the response body is not checked.
            bUploadSuccess = result.httpOK();
         }
         catch (Exception e)
         {
            bUploadSuccess = false;
            appData.sendHttpException = e.toString();
         }
         success = bUploadSuccess;
      } // if (updateData.length() > 0)

      // If the data update was successful, go through and reset the Stop
      // SendStatus codes and the Piece PieceSendStatus codes.
      if (bUploadSuccess)
      {
         for (int i = 0; i < appData.vJobStops.size(); i++)
         {
            JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(i);
            if (jsi.SendStatus.equals("C"))
               jsi.SendStatus = "";
            for (int j = 0; j < jsi.vPieces.size(); j++)
            {
               PieceItem pi = (PieceItem)jsi.vPieces.elementAt(j);
               if (pi.PieceSendStatus.equals("C"))
               {
                  pi.PieceSendStatus = "";
                  // A successfully sent piece is no longer marked as added on the device.
                  pi.bMobileAdded = false;
               }
            }
         } // for (int i = 0; i < appData.vJobStops.size(); i++)
            
         if (appData.hPendingTransfers.size() > 0)
            appData.saveStops();
            
         // Reset the message status codes from "r" to "R", and "x" to "X".
         if (appData.aMessages != null)
         {
            for (int i = 0; i < appData.aMessages.length; ++i)
            {
               if (appData.aMessages[i].length() > 0)
               {
                  String[] fields = EcUtil.sSplit(appData.aMessages[i], "|");
                     
                  // Update the SendStatus in the array.
                  if (fields[1].equals("r"))  // Read message.
                  {
                     // Set the send status to an upper-case R, keeping the
                     // remaining fields.
                     appData.aMessages[i] = fields[0] + "|R" +
                        appData.aMessages[i].substring(fields[0].length() + fields[1].length() + 1);
                  }
                  else if (fields[1].equals("x"))  // Deleted message.
                  {
                     // Set the send status to an upper-case X.  The message
                     // remains in the array.
                     appData.aMessages[i] = fields[0] + "|X||";
                  }
               }
            } // for (int i = 0; i < appData.aMessages.length; ++i)
         }

         // The message status changes have been sent.
         if (appData.messagedata != null)
            appData.messagedata.bMessageStatusChanged = false;

         // If the data update was successful, discard all the created events.
         if (appData.vEvents != null)
            appData.vEvents.removeAllElements();

         // If the data update was successful, discard all the self-assigned 
         // events.
         if (appData.vSelfAssign != null)
            appData.vSelfAssign.removeAllElements();

         // If the data update was successful, discard the add stop string.
         if (appData.addStops.length() > 0)
            appData.addStops = "";
      } // if (bUploadSuccess)

      // If the application is set up to send map data with updates, then
      // send now.
      if (ParameterSet.getInt(ParameterSet.GPSSendMode) == 2)
         app.getDevice().getGPS().sendMapData();

      // Wait for the server to finish processing the pending transfers.
      if (success)
         pollTransferStatus();

      // Poll for messages if set in the parameters.
      if (ParameterSet.getInt(ParameterSet.MenuMessages) == 4)
      {
         // Message polling runs only when MenuMessages is 4, and the MessageItem is created on
         // first use.
         if (appData.messagedata == null)
            appData.messagedata = new MessageItem(app);
         appData.messagedata.pollMessages();
      }

      // bSendData is left set while data still has to be sent.
      appData.bSendData = !success;
         
      // Clear the ui message since we're done sending data.
      uiMessage = "";

      // Deselect the stop if its data is being processed.
      if (appData.isStopDataBeingProcessed(appData.iStopIndex))
         appData.setSelectedStop(ApplicationData.NO_STOP_SELECTED);

      // Done.  Return status.
      return success;
   } // sendData().
   
   /**
    * Polls the server until it has finished processing the pending
    * transfers, or the user stops waiting.
    * 
    * @return true if no transfers are pending anymore, false if not.
    */
   private boolean pollTransferStatus()
   {
      // Returns true at once, without any request, when no transfer is pending.
      if (appData.hPendingTransfers.size() <= 0)
         // Nothing is pending.  Return true.
         return true;
      
      boolean bRetry = true;
      long iDialogStartTime = 0;
      int iTimeout = 0;
      
      iTimeout = ParameterSet.getInt(ParameterSet.HttpTimeoutDefault);
      // This is the time at which the "continue to wait?" prompt first appears, not the time the
      // dialog started. For a timeout of 30 it is now + 30000 ms. The 1000L keeps the
      // multiplication in long arithmetic, so a large timeout cannot overflow an int.
      iDialogStartTime = System.currentTimeMillis() + (1000L * iTimeout);
      
      int retryCount = 0;
      while (bRetry == true)
      {
         try
         {
            // gettransferstatus|SessionKey||TransferID[|TransferID...]
            StringBuffer sb = new StringBuffer("gettransferstatus|");
            sb.append(appData.UserGUID);
            // The "||" leaves an empty field between the session key and the first ID, e.g.
            // "gettransferstatus|{g}||T1|T2". Hashtable key order is unspecified, so the IDs may
            // be sent in any order.
            sb.append("||");
            
            String updateData = sb.toString();
            Enumeration keys = appData.hPendingTransfers.keys();
            while (keys.hasMoreElements())
            {
               String s = keys.nextElement().toString();
               updateData += "|" + s;
            }
            
            HttpResult result = app.getDevice().sendHttp(
               appData.URL, updateData);
            if (result.httpOK())
            {
               // The response is formatted as follows:
               //    key1|status1~key2|status2~...[^...]
               String[] fields = EcUtil.sSplit(result.response, "^");
               String sRecords = fields[0];
               String[] aRecords = EcUtil.sSplit(sRecords, "~");
               if (aRecords.length > 0)
               {
                  // We got some responses.
                  for (int i = 0; i < aRecords.length; ++i)
                  {
                     fields = EcUtil.sSplit(aRecords[i], "|");
                     if (fields.length > 1)
                     {
                        // Only "A", "X" and "K" end a transfer. The ID is removed from every stop
                        // and piece before it leaves hPendingTransfers.
                        if (fields[1].equals("A") ||
                            fields[1].equals("X") ||
                            fields[1].equals("K"))
                        {
                           // The transfer is finished.  Remove its ID from
                           // the stops and their pieces.
                           for (int ii = 0; ii < appData.vJobStops.size(); ++ii)
                           {
                              JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(ii);
                              jsi.removeTransferID(fields[0]);

                              for (int j = 0; j < jsi.vPieces.size(); j++)
                              {
                                 PieceItem pi = (PieceItem)jsi.vPieces.elementAt(j);
                                 pi.removeTransferID(fields[0]);
                              }
                           } // for (int ii = 0; ii < appData.vJobStops.size(); ++ii)

                           // Remove it from the pending transfers.
                           appData.hPendingTransfers.remove(fields[0]);
                        }
                        // Any other status leaves the transfer pending.
                     }  //if (fields.length > 1)

                  } // for (int i = 0; i < aRecords.length; ++i)
               } // if (aRecords.length > 0)
            } // if (result.httpOK())
         } // try
         catch (Exception e)
         {
            // A failed round still counts as a retry; the loop continues with the next back-off.
            e.printStackTrace();
         }
         if (appData.hPendingTransfers.size() == 0)
            // All transfers are done.
            bRetry = false;
         
         // The prompt timer is checked only while transfers are still pending, so a finished poll
         // never shows the dialog.
         if (bRetry)
         {
            // Only check to see if we should continue waiting once it's
            // established that we MUST continue waiting.
            if (System.currentTimeMillis() > iDialogStartTime)
            {
               // Holder for the answer. The anonymous listener cannot assign a local variable, so
               // it writes a field here instead. The same object is the monitor the HTTP thread
               // waits on until the UI thread answers.
               final class DialogResult
               {
                  private int buttonPressed;
               }
               final DialogResult dialogResult = new DialogResult();
               
               ITwoButtonAlertListener dialogListener = new ITwoButtonAlertListener()
               {
                  public void buttonOnePressed(Object context)
                  {
                     // Continue
                     synchronized (dialogResult)
                     {
                        dialogResult.buttonPressed = 1;
                        dialogResult.notify();
                     }
                  }

                  public void buttonTwoPressed(Object context)
                  {
                     // Cancel
                     synchronized (dialogResult)
                     {
                        dialogResult.buttonPressed = 2;
                        dialogResult.notify();
                     }
                  }
               };
               
               // The dialog is answered on the UI thread; this HTTP thread blocks below until a
               // button is pressed.
               app.showDialog(
                  ApplicationData.DIALOG_PENDING_TRANSFERS,
                  "Update Status",
                  "The server has received your updated data, but " +
                  "has not finished processing it yet. \n\n" +
                  "Do you want to continue to wait?",
                  "Yes",
                  "No",
                  dialogListener,
                  null);
               
               // Wait for the user's answer.
               synchronized (dialogResult)
               {
                  try
                  {
                     dialogResult.wait();
                  }
                  catch (InterruptedException e)
                  {
                     e.printStackTrace();
                  }
               }

               // Any value other than 2 counts as "Yes". That includes 0, which is what remains
               // when the wait is interrupted; the prompt timer is then restarted with the current
               // timeout.
               if (dialogResult.buttonPressed == 2)
                  bRetry = false;
               else
                  iDialogStartTime = System.currentTimeMillis() + (1000L * ParameterSet.getInt(ParameterSet.HttpTimeoutDefault));
            } // if (System.currentTimeMillis() > iDialogStartTime)
         } // if (bRetry)

         if (bRetry)
         {
            // Back off: 1 and 2 seconds, then 5 seconds up to the tenth
            // try, then 10 seconds.
            try
            {
               // Back-off worked out: retries 1 and 2 sleep 1 s and 2 s, retries 3 to 10 sleep 5 s
               // each, and every later retry sleeps 10 s. The first ten waits add up to 1 + 2 + 8
               // * 5 = 43 seconds.
               if (++retryCount <= 2)
                  Thread.sleep(retryCount * 1000);
               else if (retryCount <= 10)
                  Thread.sleep(5000);
               else
                  Thread.sleep(10000);
            }
            catch (InterruptedException e)
            {
               e.printStackTrace();
            }
         }
      } // while (bRetry)
      
      // Returns false when the user chose "No" while transfers were still pending.
      return (appData.hPendingTransfers.size() == 0);
   } // pollTransferStatus()

   /**
    * Reads an int value from an array of strings.
    * 
    * @param values The strings.
    * @param index Index of the value to read.
    * @param defaultValue Value used if the entry is missing, blank or bad.
    * @return The parsed value, or defaultValue.
    */
   private int readIntValue(String[] values, int index, int defaultValue)
   {
      int value = defaultValue;
      try
      {
         if (values.length > index && values[index].length() > 0)
            value = Integer.parseInt(values[index]);
      }
      catch (Exception e)
      {
         System.err.println(
            "getIntValue(): Bad config value at index " + index +
            ": " + values[index]);
         e.printStackTrace();
         value = defaultValue;
      }
      return value;
   } // readIntValue()
       
   /**
    * Process login response.
    * 
    * @param result HttpResult from the server.
    * @return Status code.  RESULT_SUCCESS if the login was OK,
    *    RESULT_LOGIN_INVALID if the login was refused, RESULT_FAILURE
    *    if not.
    */
   private int processLogin(HttpResult result)
   {
      int returnCode = RESULT_FAILURE;
      
      // Show the wait cursor while the response is processed.
      app.setWaitCursor(true);

      try
      {
         // The check trims and ignores case. An empty response or "Error" gives RESULT_FAILURE;
         // anything else is parsed.
         if (result.response.trim().equalsIgnoreCase("Invalid Login"))
            returnCode = RESULT_LOGIN_INVALID;
         else if (result.response.length() > 0 &&
                  !result.response.trim().equalsIgnoreCase("Error"))
         {
            // When provisioning, every stored parameter set is deleted before the new ones are
            // saved.
            if (appData.bProvisionDevice)
               ParameterSet.deleteAll();  // Delete all data parameter sets.
         
            int paramSetID = 0;

            // Parse the response.  Sections are separated by "^", records by
            // "~", and fields by "|".
            String[] sections = EcUtil.sSplit(result.response, "^");
            String[] records = EcUtil.sSplit(sections[0], "~");
            String[] session = EcUtil.sSplit(records[0], "|");

            // The first field must be the user GUID in braces.
            if (session[0].startsWith("{") && session[0].endsWith("}"))
            {
               appData.UserGUID = session[0];
               appData.DriverID = session[1];
               appData.DriverCode = appData.UserName;

               if (sections.length == 1)
               {
                  if (app.getPlatform() == IApplication.WINDOWS_MOBILE && records.length > 5 && records[5].length() > 0)
                  {
                  }

                  // The remaining records make up the parameter set.
                  StringBuffer newParam = new StringBuffer("paramSet|0||");
                  for (int i = 1; i < records.length; i++)
                  {
                     newParam.append("~");
                     newParam.append(records[i]);
                  }
                  paramSetID = ParameterSet.save(newParam.toString(), ParameterSet.PERM_CACHED);
               }
               else if (sections.length > 1)
               {
                  if (app.getPlatform() == IApplication.WINDOWS_MOBILE)
                  {
                     String extra = "|";
                     if (session.length > 3)
                        extra += session[3];
                     extra += "|";
                     if (session.length > 4)
                        extra += session[4];
                     if (result.sessionDuration > 0)
                     {
                     }
                  }

                  // Save every parameter set section.
                  for (int i = 1; i < sections.length; i++)
                  {
                     if (sections[i].startsWith("paramSet|"))
                        paramSetID = ParameterSet.save(sections[i], ParameterSet.PERM_CACHED);
                  }
               }

               // The last saved set becomes both the driver set and the current set before the app
               // state is saved.
               ParameterSet.driverParamSetID = paramSetID;
               ParameterSet.setCurrent(paramSetID);
               appData.saveAppState();

               // Provisioning runs while the wait cursor is shown, and before success is returned.
               if (appData.bProvisionDevice)
                  provisionDevice();

               // Success is set only after a braced GUID. Any other first field gives
               // RESULT_FAILURE.
               returnCode = RESULT_SUCCESS;
            } // if (session[0] is a GUID)
         }
      }
      finally
      {
         // Hide the wait cursor, also when the response can't be read.
         app.setWaitCursor(false);
      }
      
      return returnCode;
   } //  processLogin(HttpResult)
   
   /**
    * Downloads the files the server lists for provisioning this device.
    */
   private void provisionDevice()
   {
      // Without a session key, nothing is downloaded, but the flag is still cleared below.
      if (appData.UserGUID != null && appData.UserGUID.length() > 0 )
      {
         try
         {
            String fileName = null;
            IPersistenceStore outputStore;
            int fileType;
            // provisiondevice|SessionKey 
            // Receives file metadata: NAME!TYPE|NAME!TYPE
            StringBuffer sb1 = new StringBuffer("provisiondevice");
            sb1.append("|");
            sb1.append(appData.UserGUID);
            String request = sb1.toString();
            HttpResult result = app.getDevice().sendHttp(appData.URL, request);

            if (result.httpOK())
            {
               // First, parse the results.
               String[] fileInfo = EcUtil.sSplit(result.response, "|");
               for (int i = 0; i < fileInfo.length; i++)
               {
                  String[] tempNT = EcUtil.sSplit(fileInfo[i], "!");
                  tempNT[0] = EcUtil.MobileDecode(tempNT[0]);  // fileName is first.
                  fileName = tempNT[0];
                  fileType = 0;
                  if (tempNT.length > 1)
                  {
                     try
                     {
                        fileType = Integer.parseInt(tempNT[1]);  // Type is next.
                     }
                     catch (NumberFormatException nfe)
                     {
                        // Keep the default type.
                     }
                  }
                     
                  // Get the file.
                  // getfile|SessionKey|FileName|FileType
                  StringBuffer sb = new StringBuffer("getfile");
                  sb.append("|");
                  sb.append(appData.UserGUID);
                  sb.append("|");
                  sb.append(fileName);
                  sb.append("|");
                  sb.append(Integer.toString(fileType));
                  String getFileCommand = sb.toString();
                  
                  // Process the different types of files now.
                  outputStore = null;
                  switch (fileType)
                  {
                  case 2:
                     // Write name/value records to a persistence store.
                     // Sent as a list of "name!value" records.
                     try
                     {
                        result = app.getDevice().sendHttp(
                           appData.URL, getFileCommand);

                        if (result.httpOK())
                        {
                           outputStore = 
                              app.openPersistenceStore(fileName, IPersistenceStore.WRITE, true);
                           
                           if (outputStore != null)
                           {
                              // Now go write the records to the store.
                              String[] infos = EcUtil.sSplit(result.response, "|");
                              for (int j = 0; j < infos.length; j++)
                              {
                                 // Entries with fewer than two "!" parts are skipped, and any text
                                 // after a second "!" is ignored.
                                 String[] srType = EcUtil.sSplit(infos[j], "!"); 
                                 if (srType.length > 1)
                                    outputStore.writeStringRecord(
                                       srType[0], 
                                       srType[1]);
                              }  // for j.
                           } // if (outputStore != null).
                        } // if (result.httpOK())
                     }  // Outer try.
                     catch (Exception e)
                     {  
                        e.printStackTrace();
                     }
                     finally  // Close the store.
                     {
                        // The store is closed even when a request or write throws.
                        if (outputStore != null)
                           outputStore.close();  
                        outputStore = null;
                     } // finally.
                     break;    // All done with case 2.
                  case 3:    // Request a binary data blob from the server.
                     try
                     {
                        // Request a file to write directly to the file system.
                        String dataDir = app.getDevice().getDataDir();
                        // The file is written only when a data directory exists and the name has
                        // no ".." segment.
                        if (dataDir != null && staysInDataDir(fileName))
                           app.getDevice().sendHttp(
                              appData.URL,
                              getFileCommand,
                              dataDir + fileName);
                     }  // Outer try.
                     catch (Exception e)
                     {  
                        e.printStackTrace();
                     }
                     break;
                  default:
                     break;
                  }  // switch (fileType).
               }  // for fileInfo.
               
               // Reload the configuration.
               appData.getNvConfig();
            }  // if (result.httpOK()).
         }  // Outer try.
         catch (Exception e)
         {  
            e.printStackTrace();
         }
      }  //  if (appData.UserGUID is set).
      
      // Provisioning is done.
      appData.bProvisionDevice = false;
   }  // provisionDevice().

   /**
    * Determines whether a file name, appended to the data directory, stays
    * inside that directory (no ".." path segments).
    * 
    * @param name File name relative to the data directory.
    * @return true if the name stays inside the data directory, false if not.
    */
   private static boolean staysInDataDir(String name)
   {
      // A null name counts as leaving the directory; an empty name counts as staying inside.
      if (name == null)
         return false;
      int start = 0;
      // The loop runs to i == length so that the last segment is also checked.
      for (int i = 0; i <= name.length(); i++)
      {
         if (i == name.length() || name.charAt(i) == '/' || name.charAt(i) == '\\')
         {
            // Segments are trimmed first, so " .. " is rejected while "..." and "a..b" are
            // accepted.
            if (name.substring(start, i).trim().equals(".."))
               return false;
            start = i + 1;
         }
      }
      return true;
   }
   
} // class HttpHandler.
