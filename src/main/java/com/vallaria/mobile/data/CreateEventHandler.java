package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Data handler for the CreateEvent screen.
 */
public class CreateEventHandler extends DataHandler {

    /** Normal mode to display the event list */
    public static final int NORMAL_MODE = 0;

    /** Step-at-a-time mode to display the event list */
    public static final int STEP_MODE = 1;

    /**
     * Constructor just passes <code>app</code> to the super-class DataHandler().
     */
    public CreateEventHandler(IApplication app) {
        super(app);
    }

    /**
     * Set the location combo in the CreateEvent screen.  Include Hub descriptions
     * if no selected stop, else add current stop address.
     *
     * @param choiceBox         An IChoiceBox object
     */
    public void loadLocations(IChoiceBox choiceBox) {

        // Clearing first keeps repeated calls from piling up entries.
        choiceBox.deleteAll();
        // With a stop selected the only entry is its address, so the box ends up disabled below.
        if (appData.isStopSelected()) {
            choiceBox.append(appData.getSelectedStop().getAddress());
        }
        else {
            // The (none) entry carries null data and takes index 0, so hubs start at index 1.
            choiceBox.append(ApplicationData.SELECTION_NONE, null);
            Vector vHubs = ParameterSet.getCurrent().getHubs();
            for (int i=0; i<vHubs.size(); i++) {
                // append the description of each hub as a string
                choiceBox.append(vHubs.elementAt(i).toString());
            }
        }
        if (choiceBox.size() > 0) {
            choiceBox.setSelectedIndex(0);
        }
        // Enabled only when there is a real choice. For example, a selected stop gives 1 entry
        // (disabled), while no stop with 2 hubs gives 3 entries (enabled).
        choiceBox.setEnabled(choiceBox.size() > 1);
    }

    /**
     * Set the list of driver-createable event types.
     *
     * @param choiceBox         An IChoiceBox object
     * @param bIncludeNone      If true, include a (none) selection meaning
     *                          don't add any event to the current stop.
     */
    public void loadEventTypes(IChoiceBox choiceBox, boolean bIncludeNone) {

        choiceBox.deleteAll();
        if (bIncludeNone) {
            choiceBox.append(ApplicationData.SELECTION_NONE, null);
        }
        Vector v = ParameterSet.getCurrent().getEventTypes();
        for (int i=0; i<v.size(); i++) {
            EventTypeItem eventtype = (EventTypeItem)v.elementAt(i);
            // Only the exact string "1" counts as creatable. The data stored is the Integer index
            // into getEventTypes(), not the position in the box, and getEventType() depends on
            // that.
            if (eventtype.driverCreateable.equals("1")) {
                // add the EventType name with the index to the vector
                choiceBox.append(eventtype.eventType, new Integer(i));
            }
        }
        choiceBox.setSelectedIndex(0);
        if (choiceBox.size() > 0) {
            choiceBox.setSelectedIndex(0);
        }
        choiceBox.setEnabled(choiceBox.size() > 1);
    }

    /**
     * Set the pieces list and order.
     *
     * @param choiceBox         An IChoiceBox object
     * @param cboOrder          An IChoiceBox object
     */
    public void loadPiecesAndOrders(IChoiceBox choiceBox, IChoiceBox cboOrder) {
        // With no stop selected (iStopIndex < 0) nothing is cleared or loaded, so both boxes keep
        // their previous contents.
        if (appData.iStopIndex >= 0) {
                choiceBox.deleteAll();
                cboOrder.deleteAll();
                choiceBox.append(ApplicationData.SELECTION_NONE, null);
                // A stop can own several job stops. Each matching one adds all its pieces and
                // exactly one order entry.
                for (int i=0; i<appData.vJobStops.size(); i++) {
                    JobStopItem jobstop = (JobStopItem)appData.vJobStops.elementAt(i);
                    if (jobstop.vStopIndex == appData.iStopIndex) {
                        for (int j=0; j<jobstop.vPieces.size(); j++) {
                            PieceItem piece = (PieceItem)jobstop.vPieces.elementAt(j);
                            // A piece entry's data is its job stop ID, not the piece. addEvent()
                            // reads the job stop ID from the selected entry's data.
                            choiceBox.append(piece.Reference, jobstop.JobStopID);
                        }
                        cboOrder.append(jobstop.OrderNumber, jobstop.JobStopID);
                    }
                }
                if (choiceBox.size() > 0) {
                    choiceBox.setSelectedIndex(0);
                }
                if (cboOrder.size() > 0) {
                    // (none) is put first only in normal mode and only with more than one order.
                    // For example, 3 orders in normal mode give 4 entries with (none) at 0; step
                    // mode always preselects a real order.
                    if (!inStepMode() && cboOrder.size() > 1) {
                        cboOrder.insert(0, ApplicationData.SELECTION_NONE, null);
                    }
                    cboOrder.setSelectedIndex(0);
                }
        }
    }

    /**
     * Load the list of canned responses for the given Event Type.
     *
     * @param eventType         An EventTypeItem object
     * @param choiceBox         An IChoiceBox object
     */
    public void loadEventReasons(EventTypeItem eventType, IChoiceBox choiceBox) {

        // A null box returns with no change at all.
        if (choiceBox == null) {return;}

        choiceBox.deleteAll();
        // A null event type still clears the box, and in step mode still leaves the Other entry.
        if (eventType != null) {
            EventReason[] aReasons = eventType.getReasons(appData);

            for (int i=0; i<aReasons.length; i++) {
                choiceBox.append(aReasons[i]);
            }
        }
        // In step mode, Other always comes after the canned reasons.
        if (inStepMode()) {
            choiceBox.append(ApplicationData.SELECTION_OTHER);
        }
        if (choiceBox.size() > 0) {
            choiceBox.setSelectedIndex(0);
        }
    }

    /**
     * Load the list of events created so far.
     *
     * @param choiceBox         An IChoiceBox object
     */
    public void loadCreatedEvents(IChoiceBox choiceBox) {
        if(inStepMode()) {
            loadCreatedEvents(appData.vEvents, choiceBox, STEP_MODE);
        }
        else {
            loadCreatedEvents(appData.vEvents, choiceBox, NORMAL_MODE);
        }
    }

    /**
     * Load the list of events created so far.
     *
     * @param vector            Vector of all the events
     * @param choiceBox         An IChoiceBox object
     * @param iMode             If processing in step mode to get the event a different way
     */
    protected void loadCreatedEvents(Vector vector, IChoiceBox choiceBox, int iMode) {

        choiceBox.deleteAll();
        for (int i=0; i<vector.size(); i++) {
            EventItem item = (EventItem)vector.elementAt(i);
            choiceBox.append(item.getDisplayString(iMode), item);
        }
        if (choiceBox.size() > 0) {
            // Selects the last entry, which is the most recently appended event.
            choiceBox.setSelectedIndex(choiceBox.size()-1);
        }
    }

    /**
     * Given an IChoiceBox that selects an EventType by index from ParameterSet.getCurrent().getEventTypes(),
     * return the actual eventType string. If none selected, return null.
     */
    protected String getEventType(IChoiceBox choiceBox) {
        String eventType = null;

        // Returns null for a null box, for the (none) label, or for non-Integer data such as the
        // null on the (none) entry. The index is only valid against the same getEventTypes() list
        // that loadEventTypes() used.
        if (choiceBox != null && !ApplicationData.SELECTION_NONE.equals(choiceBox.getSelectedString())) {
            Object selectedItemData = choiceBox.getSelectedObject();
            if (selectedItemData != null && selectedItemData instanceof Integer) {
                int i = ((Integer)selectedItemData).intValue();
                if (i >= 0) {
                                        eventType = ((EventTypeItem)ParameterSet.getCurrent().getEventTypes().elementAt(i)).eventType;
                }
            }
        }
        return eventType;
    }

    /**
     * Add an event to the appData.vEvents, and also add it to the lstEvent display list.
     *
     * Retrieve the jobstop ID from cboJobStop if a stop is selected,
     * else from cboPieces.
     */
    public void addEvent(String note, String newPiece, IChoiceBox cboEventType, String eventRef, String location, IChoiceBox cboJobStop, IChoiceBox cboPieces, IChoiceBox lstEvents) {

        // Set appropriate ids and references based on whether we are in
        // normal mode or step mode
        String jobstopID = "";
        String piece = null;
        // With no stop selected, jobstopID stays "" and piece stays null.
        if(appData.iStopIndex >= 0) {
            Object selectedValue = null;
            if(cboJobStop != null) {
                selectedValue = cboJobStop.getSelectedObject();
            }
            // cboJobStop wins when its selection has data, and supplies both the ID and the piece
            // label. Otherwise only the ID comes from cboPieces and piece stays null. The (none)
            // entries have null data, so they fall through.
            if(selectedValue != null) {
                // Entry data in these boxes must be String job stop IDs, or this cast throws.
                jobstopID = (String) selectedValue;
                piece = cboJobStop.getSelectedString();
            }
            else {
                if(cboPieces != null) {
                    selectedValue = cboPieces.getSelectedObject();
                    if(selectedValue != null) {
                        jobstopID = (String) selectedValue;
                    }
                }
            }
        }
        addEvent(note, newPiece, cboEventType, eventRef, location, jobstopID, piece, lstEvents);
    }

    /**
     * Adds event to the listbox.
     */
    public void addEvent(String note, String newPiece, IChoiceBox cboEventType, String eventRef, String location, String jobstopID, String piece, IChoiceBox lstEvents) {
        // If a stop is not selected, then only create event if note is not empty; else need EventType.
        if (appData.iStopIndex >= 0 || note.length() > 0) {
            // Even past the outer guard, nothing is added unless an event type is chosen, and no
            // message is given. The note must be non-null for the guard above.
            String eventType = getEventType(cboEventType);
            if (eventType != null) {
                // The last argument records whether a stop was selected; that decides which
                // reference the item reports.
                CreateEventItem item = new CreateEventItem(jobstopID, piece, eventType, eventRef, location, note, newPiece, appData.iStopIndex >= 0);
                // The event is kept in vEvents even when no display list is given.
                appData.vEvents.addElement(item);
                if(lstEvents != null) {
	                if(inStepMode()) {
	                	lstEvents.append(item.getDisplayString(STEP_MODE), item);
	                }
	                else {
	                	lstEvents.append(item.getDisplayString(NORMAL_MODE), item);
	                }
	                lstEvents.setSelectedIndex(lstEvents.size()-1);
                }
            }
        }
    }

    /**
     * Remove the currently selected event from the Events to Create event list.
     */
    public void removeSelectedEvent(IChoiceBox lstEvent) {
        // The list data must be the same object held in vEvents, since removeElement matches it
        // with equals.
        Object selectedItem = lstEvent.getSelectedObject();
        if (selectedItem != null) {
            // Any failure is printed and not rethrown.
            try {
                appData.vEvents.removeElement(selectedItem);
                lstEvent.delete(lstEvent.getSelectedIndex());
                if (lstEvent.size() > 0) {
                    // After removal the selection moves to the last entry, not to a neighbour.
                    lstEvent.setSelectedIndex(lstEvent.size()-1);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Determines if we should create events in "Step-At-A-Time" mode
     * @return true if we should create events in "Step-At-A-Time" mode,
     * false otherwise
     */
    public boolean inStepMode() {
        // Step mode needs both a selected stop and CreateEventMode 1. With no stop selected, the
        // mode is always normal.
        return ((appData.iStopIndex >= 0) && (ParameterSet.getInt(ParameterSet.CreateEventMode) == 1));
    }

    /**
     * return the events that are associated with the current stop
     */
    public Vector getEventsForStop() {
        return getEventsForStop(appData.iStopIndex);
    }
    
    /**
     * return the events that are associated with the given stop index
     */
    public Vector getEventsForStop(int iStopIndex) {
    	Vector ret = new Vector();
        
        // An out-of-range index, including -1, gives an empty Vector.
        if(-1 < iStopIndex && iStopIndex < appData.vJobStops.size()) {
            Hashtable jobstopIDs = new Hashtable();
            JobStopItem jobstop;
            for(int i = 0; i<appData.vJobStops.size(); i++) {
                jobstop = (JobStopItem) appData.vJobStops.elementAt(i);
                if(jobstop.vStopIndex == iStopIndex) {
                    // The Hashtable is used as a set of job stop IDs; the "" value is never read.
                    jobstopIDs.put(jobstop.JobStopID, "");
                }
            }
            
            int iMode = NORMAL_MODE;
            // Unlike inStepMode(), the mode here depends only on the parameter, not on appData's
            // selected stop.
            if (ParameterSet.getInt(ParameterSet.CreateEventMode) == 1) {
                // If step mode, then we want a different description of the events
                iMode = STEP_MODE;
            }
            CreateEventItem item;
            for (int i=0; i<appData.vEvents.size(); i++) {
                // Every entry in vEvents must be a CreateEventItem here, or this cast throws.
                item = (CreateEventItem)appData.vEvents.elementAt(i);
                // Events created with no stop have an empty ID and never match. Display strings
                // are returned, not the items.
                if(!EcUtil.isNullEmpty(item.getJobStopID()) && (jobstopIDs.get(item.getJobStopID()) != null)) {
                    ret.addElement(item.getDisplayString(iMode));
                }
            }
            jobstopIDs.clear();
        }
        return ret;
    }
}
