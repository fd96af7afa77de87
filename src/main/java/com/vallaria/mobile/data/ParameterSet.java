package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.IRegularExpression;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a set of application configuration parameters, including object lists.
 * Parameter sets can be inherited from other parameter sets.
 */
public class ParameterSet
{
    /** The parameter set is not kept in the in-memory cache. */
    public static final int NO_CACHE = 0;
    /** The parameter set is cached in memory until it is removed by cleanCache(). */
    public static final int TEMP_CACHED = 1;
    /**
     * The parameter set survives the next cleanCache() call, after which
     * it reverts to TEMP_CACHED.
     */
    public static final int KEEP_CACHED = 2;
    /**
     * The parameter set is never removed by cleanCache(); e.g., the system
     * default parameter set.
     */
    public static final int PERM_CACHED = 3;

    /** Value representing an invalid parameter key. */
    public static final int INVALID_KEY = Integer.MAX_VALUE;
    /** Value representing an invalid parameter set ID. */
    public static final int INVALID_ID = Integer.MIN_VALUE;

    private static final int CONSTRAINTS_ID = Integer.MIN_VALUE + 1;
    public static final int UseBarCode = 0;
    public static final int UseGPS = 1;
    public static final int GPSUpdateInterval = 2;
    public static final int GPSSendInterval = 3;
    public static final int GPSSendMode = 4;
    public static final int UpdateMode = 5;
    public static final int MenuCreateManifest = 6;
    public static final int MenuMessages = 7;
    public static final int MenuOutService = 8;
    public static final int MenuInService = 9;
    public static final int DisplayAmountCharged = 10;
    public static final int DisplayDriverPay = 11;
    public static final int DisplayAuth = 12;
    public static final int MenuDefaults = 13;
    public static final int MenuGPSData = 14;
    public static final int ScanOnPromptMode = 15;
    public static final int MenuPieces = 16;
    public static final int StopComplete = 17;
    public static final int StopWaitTime = 18;
    public static final int MenuArriveLocation = 19;
    public static final int MenuCloseManifest = 20;
    public static final int Flash = 21;
    public static final int MenuScanOff = 22;
    public static final int MenuScanOn = 23;
    public static final int PieceType = 24;
    public static final int PackageType = 25;
    public static final int DisplayJobStop = 26;
    public static final int AutoAckPU = 27;
    public static final int AutoAckDL = 28;
    public static final int NewVersion = 29;
    public static final int NewVersionURL = 30;
    public static final int Key = 31;
    public static final int Keyboard = 32;
    public static final int StopView = 33;
    public static final int MessagesPollInterval = 34;
    public static final int StopConsolidation = 35;
    public static final int MessagesTimeout = 36;
    public static final int GPSChipsetInterval = 37;
    public static final int GPSConnDelay = 38;
    public static final int DisplayDriverNotes = 39;
    public static final int EditPodDateTime = 40;
    public static final int EditPieces = 41;
    public static final int EditWeight = 42;
    public static final int Unsuspend = 43;
    public static final int ChooseComplete = 44;
    public static final int MenuCreateEvents = 45;
    public static final int DisplayPieceTypePU = 46;
    public static final int DisplayPieceTypeDL = 47;
    public static final int DisplayPackageTypePU = 48;
    public static final int DisplayPackageTypeDL = 49;
    public static final int MenuDepartLocation = 50;
    public static final int MenuStopDetail = 51;
    public static final int OnDemandJobs = 52;
    public static final int MenuSelfAssign = 53;
    public static final int SelfAssignEvent = 54;
    public static final int HttpTimeoutDefault = 55;
    public static final int MenuNextStop = 56;
    public static final int SendErrorThreshold = 57;
    public static final int AutoGeneratePieces = 58;
    public static final int StopConsolidationMinutes = 59;
    public static final int RequireSign = 60;
    public static final int ScanOffPromptMode = 61;
    public static final int RequireShiptoMatch = 62;
    public static final int DisplayContainer = 63;
    public static final int DisplayNotesDialog = 64;
    public static final int AcceptRejectNewJobs = 65;
    public static final int CreateEventsPickup = 66;
    public static final int CreateEventsDelivery = 67;
    public static final int MinSignalStrength = 68;
    public static final int SigCaptureHeader = 69;
    public static final int SigCaptureFooter = 70;
    public static final int MenuAddStop = 71;
    public static final int ShiptoMatchRegExp = 72;
    public static final int MenuMaps = 73;
    public static final int AutoSelectManifest = 74;
    
    public static final int RequirePiecesComplete = 75;
    
    public static final int CreateEventMode = 76;
    
    public static final int ClearStopAutoPodName = 77;
    
    public static final int PieceFormatMatchRegExp = 78;
    
    public static final int ReplaceSystemGeneratedPiece = 79;
    
    // Number of defined parameter keys
    private static final int numValidKeys = 80;

    /**
     * app must be set before any set is constructed from data or read from the store. Loading uses
     * it for the store, the wait cursor and the application data.
     */
    public static IApplication app;
    /**
     * While this is INVALID_ID, set 0 alone supplies the constraint values.
     */
    public static int driverParamSetID = INVALID_ID;        // ID of the driver's default parameter set
    /**
     * Keys are Integer.toString(id); every lookup and removal must use the same string form.
     */
    private static Hashtable hParamSets = new Hashtable();  // ParameterSets indexed by their string version of their IDs
    private static ParameterSet constraints;                // Used to contain current combined constraints for caching purposes

    private int paramSetID = INVALID_ID;
    private int parentParamSetID = INVALID_ID;
    private ParameterSet parent;
    private String version = "";

    /**
     * Only cleanCache() sets KEEP_CACHED.
     */
    private int cacheMode;                  // The cache mode for this param set, copied from caller when loaded

    private int[] keys;
    private String[] values;

    // Object list data, loaded by the constructor
    private Vector vPieceType;
    private Vector vPackageType;
    private Vector vEventType;
    private Vector vHub;
    private Vector vEventReason;
    // Set when loading event types.
    private boolean bDriverCreateableEvents;
    // Set when loading event types.
    private boolean bLateReasonEvents;

    // Regular expressions are loaded as needed by getShiptoRegExp()
    private IRegularExpression shiptoRegEx;

    // Regular expression for validating tracking numbers. Loaded as needed by getPieceFormatRegExp()
    private IRegularExpression pieceFormatRegEx;

    static {
        // Keys held by the constraints set
        int[] constraintKeys = new int[]
            {   UseBarCode,
                UseGPS,
                GPSUpdateInterval,
                GPSSendInterval,
                GPSSendMode,
                UpdateMode,
                Flash,
                NewVersion,
                NewVersionURL,
                Key,
                Keyboard,
                MessagesPollInterval,
                StopConsolidation,
                MessagesTimeout,
                GPSChipsetInterval,
                GPSConnDelay,
                Unsuspend,
                ChooseComplete,
                OnDemandJobs,
                HttpTimeoutDefault,
                SendErrorThreshold,
                StopConsolidationMinutes,
                ScanOffPromptMode,
                MinSignalStrength
            };
        
        String[] constraintValues = new String[constraintKeys.length];
        for (int i = 0; i <= constraintValues.length - 1; i += 1)
            constraintValues[i] = getDefaultValue(constraintKeys[i]);
        
        // The constraints set is never put into hParamSets, so cache cleaning never removes it.
        // Its key array must stay ascending for binarySearch, and setConstraints depends on that
        // order. This block uses neither app nor the store.
        constraints = new ParameterSet(CONSTRAINTS_ID, INVALID_ID, constraintKeys, constraintValues);
    }

    private ParameterSet(int paramSetID, int parentParamSetID, int[] keys, String[] values) {
        this.paramSetID = paramSetID;
        this.parentParamSetID = parentParamSetID;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Sections are split on "~". Section 0 is the header "paramSet|id|parentId|version", 1 the
     * config, 2 the driver start zone and zip, 3 piece types, 4 package types, and 8 event
     * reasons. Sections 6 (event types) and 7 (hubs) are read only when there are at least eight
     * sections. Section 5 is not read here, and the version field is optional.
     */
    private ParameterSet(String[] data, int cacheMode) {
        // With fewer than five sections, nothing is parsed or cached, and keys and values stay
        // null.
        if (data.length > 4) {
            ApplicationData adata = app.getData();
            String[] temp;

            this.cacheMode = cacheMode;
            temp = EcUtil.sSplit(data[0], "|");
            if (!temp[0].equals("paramSet"))
                throw new IllegalArgumentException("Not a param set: " + data[0]);
            try {
                this.paramSetID = Integer.parseInt(temp[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.paramSetID = INVALID_ID;
                throw new IllegalArgumentException("Invalid param set ID: " + temp[1]);
            }
            // The default parameter set (ID=0) has no parent.
            if (paramSetID != 0) {
                // Set 0 never reads a parent field, so its parentParamSetID stays INVALID_ID and
                // every chain ends there.
                try {
                    parentParamSetID = Integer.parseInt(temp[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    parentParamSetID = INVALID_ID;
                    throw new IllegalArgumentException("Invalid parent param set ID: " + temp[2]);
                }
            }
            // Grab version string so we can determine changes
            if (temp.length > 3)
                this.version = temp[3];
            
            loadConfig(EcUtil.sSplit(data[1], "|"), paramSetID == 0);

            temp = EcUtil.sSplit(data[2], "|");
            if (temp.length > 1) {
                // Every set read with at least two fields here overwrites the application's driver
                // start zone and zip, even when read with NO_CACHE. loadParamSet reads ancestors
                // after their child, so when several sets in one chain carry these fields, the
                // last one read wins.
                adata.DriverStartZone = temp[0];
                adata.DriverStartZip = temp[1];
            }

            if (!EcUtil.isNullEmpty(data[3]))
                vPieceType = loadDataVector(PieceTypeItem.class, data[3]);

            if (!EcUtil.isNullEmpty(data[4]))
                vPackageType = loadDataVector(PackageTypeItem.class, data[4]);

            if (data.length > 7) {
                if (!EcUtil.isNullEmpty(data[6]))
                    vEventType = loadDataVector(EventTypeItem.class, data[6]);

                if (!EcUtil.isNullEmpty(data[7]))
                    vHub = loadDataVector(HubItem.class, data[7]);
            }

            if (data.length > 8 && !EcUtil.isNullEmpty(data[8]))
                vEventReason = loadDataVector(EventReason.class, data[8]);

            // NO_CACHE sets are not registered. Any other mode replaces a cached set with the same
            // ID, which is how save() refreshes the cache.
            if (cacheMode != NO_CACHE)
                hParamSets.put(Integer.toString(paramSetID), this);
        }
    }

    private static ParameterSet loadParamSet(int paramSetID) {
        return loadParamSet(paramSetID, true);
    }

    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    private static ParameterSet loadParamSet(int paramSetID, boolean loadParent) {
        // Default cache mode to TEMP_CACHED - this is used if no parameter
        // set is currently loaded into memory
        return loadParamSet(paramSetID, loadParent, TEMP_CACHED);
    }

    private static ParameterSet loadParamSet(int paramSetID, boolean loadParent, int cacheMode) {
        IPersistenceStore ps;
        String sParamSetID;
        ParameterSet paramSet = null;

        // A set already in the cache is returned as is and keeps its existing cache mode. The
        // cacheMode argument applies only to sets read from the store, ancestors included.
        if (paramSetID != INVALID_ID) {
            // See if parameter set is registered with hashtable
            paramSet = (ParameterSet)hParamSets.get(Integer.toString(paramSetID));
            // If not, load it from persistence store
            if (paramSet == null) {
                String s;

                // The wait cursor is shown only while the store is read, and finally clears it
                // even when reading fails.
                app.setWaitCursor(true);
                ps = null;
                try {
                    sParamSetID = ApplicationData.PERSISTENCE_STORE_PARAM_SET + Integer.toString(paramSetID);
                    ps = app.openPersistenceStore(sParamSetID, IPersistenceStore.READ, false);
                    s = ps.readStringRecord(null, "");
                    // An empty or missing record yields null, as do the header checks below, which
                    // only log. A non-numeric ID in the header is caught by the outer catch.
                    if ((s != null) && (s.length() > 0)) {
                        String[] sections = EcUtil.sSplit(s, "~");
                        String[] temp = EcUtil.sSplit(sections[0], "|");

                        // Sanity check
                        if (!temp[0].equals("paramSet"))
                            System.out.println("loadParamSet(): Not a param set: " + sections[0]);
                        // Sanity check
                        else if (temp.length < 2)
                            System.out.println("loadParamSet(): No param set ID specified: " + sections[0]);
                        // Sanity check
                        else if (Integer.parseInt(temp[1]) != paramSetID)
                            System.out.println("loadParamSet(): Param set ID mismatch: requested: " + paramSetID + ", ID in store " + sParamSetID + ": " + temp[1]);
                        else
                            paramSet = new ParameterSet(sections, cacheMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    paramSet = null;
                } finally {
                    if (ps != null)
                        ps.close();
                    app.setWaitCursor(false);
                }
            }
            // If a parent parameter set is calculated, load it also
            if (paramSet != null && loadParent & paramSetID != 0) {
                if (loadParamSet(paramSet.parentParamSetID, loadParent, cacheMode) == null)
                    paramSet = null;
            }
        }
        return paramSet;
    }

    /**
     * Set 0 (fIncludeKey true) stores plain values whose position is the key, so entry 5 holds
     * UpdateMode. Other sets store "key!value" entries with strictly ascending keys. The keys
     * array must end up sorted, because every lookup uses binarySearch.
     */
    private void loadConfig(String[] rgsConfig, boolean fIncludeKey) {
        this.keys = new int[rgsConfig.length];
        this.values = new String[rgsConfig.length];
        int lastKey = -1;

        boolean abort = false;

        for (int i = 0; i < rgsConfig.length; i++) {
            int key = INVALID_KEY;
            String value = "0";

            try {
                if (fIncludeKey) {
                    key = i;
                    value = rgsConfig[i];
                } else {
                    if (!abort) {
                        String[] temp = EcUtil.sSplit(rgsConfig[i], "!");

                        key = Integer.parseInt(temp[0]);
                        value = temp[1];

                        // Equal keys also fail this check, so duplicates abort the rest of the
                        // list.
                        if (key <= lastKey)
                            throw new IllegalArgumentException("Keys are not in ascending order: key=" + key + ", lastKey=" + lastKey);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("ParameterSet.loadConfig(): Error setting value for param set \"" + paramSetID + "\": data[" + i + "]=\"" + rgsConfig[i] + "\"");
                // In set 0, a bad entry keeps its position and takes the hard-coded default.
                if (fIncludeKey)
                    value = getDefaultValue(key);
                else {
                    // Skip the remaining keys after a bad entry.
                    abort = true;
                    // After the first bad entry, that entry and all later ones become INVALID_KEY
                    // with "0". Since INVALID_KEY is Integer.MAX_VALUE, these trailing
                    // placeholders keep the array ascending and no real key matches them. For
                    // example, "3!1|7!60|5!0" gives keys [3, 7, MAX_VALUE] and values ["1", "60",
                    // "0"].
                    key = INVALID_KEY;
                    value = "0";
                    // The count includes the failing entry itself.
                    System.out.println("ParameterSet.loadConfig(): Aborting remaining " + (rgsConfig.length - i) + " keys");
                }
            }
            this.keys[i] = key;
            this.values[i] = value;
            lastKey = key;
        }
    }

    /**
     * Loads the parent lazily and without its ancestors; each ancestor loads its own parent the
     * same way on demand. Negative IDs such as INVALID_ID and CONSTRAINTS_ID, and a set naming
     * itself, give no parent. A failed load leaves parent null, so the next call tries the store
     * again.
     */
    private boolean hasParent() {
        if (parent == null) {
            if (parentParamSetID >= 0 && this.paramSetID != parentParamSetID)
                parent = loadParamSet(parentParamSetID, false);
        }
        return (parent != null);
    }

    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    public static Vector getInheritanceChain(int paramSetID) {
        return getInheritanceChain(paramSetID, null);
    }

    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    private static Vector getInheritanceChain(int paramSetID, Vector chain) {
        // Returns Integer IDs from the given set up to set 0; for example, set 12 whose parent is
        // 5 gives [12, 5, 0]. The given ID is always the first element, even if it cannot be read,
        // and the chain ends at the first ID whose set or ancestors cannot be read. NO_CACHE means
        // no newly read set is cached.
        ParameterSet ps;

        if (chain == null)
            chain = new Vector();

        chain.addElement(new Integer(paramSetID));
        if (paramSetID != 0) {
            ps = loadParamSet(paramSetID, true, NO_CACHE);
            if (ps != null)
                getInheritanceChain(ps.parentParamSetID, chain);
        }
        return chain;
    }

    /**
     * Allows a parameter set represented as a String to be saved to the
     * persistence store.
     * @param cacheMode the cache mode for the saved parameter set;
     * NO_CACHE removes any cached copy of it
     * @return the ID of the parameter set saved
     */
    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    public static int save(String data, int cacheMode) {
        // The header is checked before anything is written, so a malformed string throws
        // IllegalArgumentException and leaves the store untouched.
        int paramSetID = INVALID_ID;
        String[] sections;
        String[] temp;
        String sParamSetID;
        
        sections = EcUtil.sSplit(data, "~");
        temp = EcUtil.sSplit(sections[0], "|");
        if (!temp[0].equals("paramSet"))
            throw new IllegalArgumentException("Not a param set: " + sections[0]);
        if (temp.length < 2)
            throw new IllegalArgumentException("No param set ID specified: " + sections[0]);
        try {
            paramSetID = Integer.parseInt(temp[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Param set ID not a number: " + sections[0]);
        }
        
        IPersistenceStore ps = null;
        boolean bSaved = false;
        try {
            sParamSetID = ApplicationData.PERSISTENCE_STORE_PARAM_SET + Integer.toString(paramSetID);
            ps = app.openPersistenceStore(sParamSetID, IPersistenceStore.WRITE, false);
            // Any return value above -2 counts as saved.
            bSaved = ps.writeStringRecord(null, data) > -2;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ps != null)
                ps.close();
        }
        // A failed write throws before the cache is touched, so a previously cached copy stays in
        // place.
        if (!bSaved)
            throw new IllegalStateException("Param set not saved: " + sections[0]);
    
        // Now see if we need to cache the new param set or delete
        // it if already cached.
        if (cacheMode != NO_CACHE)
            new ParameterSet(sections, cacheMode);
        else if (hParamSets.containsKey(Integer.toString(paramSetID)))
            hParamSets.remove(Integer.toString(paramSetID));
        
        return paramSetID;
    }

    /**
     * Returns a Vector of IDs for all param sets in the
     * persistence store
     */
    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    public static Vector getAllSavedIDs() {
        String[] sIDs;
        Vector vIDs;
        String prefix = ApplicationData.PERSISTENCE_STORE_PARAM_SET;
        
        sIDs = app.listPersistenceStoreNames(prefix);
        vIDs = new Vector(sIDs.length);
        int prefixLength = prefix.length();
        // Each element is the store name with the prefix length cut off, kept as a String, unlike
        // the Integer elements of getInheritanceChain.
        for (int i = 0; i < sIDs.length; i++)
            vIDs.addElement(sIDs[i].substring(prefixLength));
            
        return vIDs;
    }

    /**
     * Returns the version of the given parameter set
     * that is saved to the persistence store, or "missing"
     * if it should exist but doesn't
     * @param paramSetID the ID of the param set to check
     * @return the contents of the "version" field for the param set
     * saved to the persistence store, at method invocation time
     */
    // Used to tell if a param set needs to be refreshed
    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    public static String getVersion(int paramSetID) {
        // "missing" is returned when there is no record, the read fails, the header is invalid,
        // the ID does not match, or the stored header has no version field. A cached set loaded
        // from a header without a version field reports an empty version instead.
        String psID, version = "missing";
        // A cached set answers from memory without reading the store, so the stored version is
        // seen only for sets not in the cache.
        ParameterSet ps = (ParameterSet)hParamSets.get(Integer.toString(paramSetID));
        if (ps != null) {
            // If we have a param set in memory, just return the version tag
            version = ps.version;
        } else {
            IPersistenceStore ps2 = null;
            app.setWaitCursor(true);
            try {
                psID = ApplicationData.PERSISTENCE_STORE_PARAM_SET + Integer.toString(paramSetID);
                ps2 = app.openPersistenceStore(psID, IPersistenceStore.READ, false);
                String s = ps2.readStringRecord(null, "");
                // No param set record in persistence store, return "missing"
                if (s != null && s.length() > 0) {
                    String[] sections = EcUtil.sSplit(s, "~");
                    String[] temp = EcUtil.sSplit(sections[0], "|");
                    // Sanity check
                    if (!temp[0].equals("paramSet"))
                        System.out.println("getVersion(): Not a param set: " + sections[0]);
                    // Sanity check
                    else if (temp.length < 2)
                        System.out.println("getVersion(): No param set ID specified: " + sections[0]);
                    // Sanity check
                    else if (Integer.parseInt(temp[1]) != paramSetID)
                        System.out.println("getVersion(): Param set ID mismatch: requested: " + paramSetID + ", ID in store " + psID + ": " + temp[1]);
                    else if (temp.length > 3)
                        version = temp[3];
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ps2 != null)
                    ps2.close();
                app.setWaitCursor(false);
            }
        }
        return version;
    }
    
    /**
     * Compares the version of the given parameter set
     * that is saved to the persistence store to a given
     * version and returns true if they are different,
     * false if they match
     * @param paramSetID the ID of the param set to check
     * @param version the version to compare against
     * @return true if the saved version of the param set
     * is different from the provided version, false if they
     * match
     */
    // Used to tell if a param set needs to be refreshed
    public static boolean isModified(int paramSetID, String version) {
        // version must not be null. Both sides are trimmed, so "v1 " and "v1" match.
        return !getVersion(paramSetID).trim().equals(version.trim());
    }

    public static void cleanCache() {
        cleanCache(INVALID_ID);
    }

    public static void cleanCache(int paramSetID) {
        int id;
        ParameterSet ps;

        // Mark the given parameter set and its ancestors KEEP_CACHED so
        // they survive this pass; every other parameter set that is not
        // PERM_CACHED is removed, and the marked ones revert to TEMP_CACHED.
        id = paramSetID;
        // The walk follows parentParamSetID only through sets still in the cache and stops at the
        // first one that is not. With INVALID_ID nothing is marked, so every set not PERM_CACHED
        // is removed.
        while (id != INVALID_ID) {
            ps = (ParameterSet)hParamSets.get(Integer.toString(id));
            if (ps == null)
                id = INVALID_ID;
            else {
                if (ps.cacheMode != PERM_CACHED)
                    ps.cacheMode = KEEP_CACHED;
                id = ps.parentParamSetID;
            }
        }

        // Removal is deferred to a second pass so the Hashtable is not changed while it is being
        // enumerated.
        Vector vToRemove = new Vector(hParamSets.size());
        for (Enumeration e = hParamSets.elements(); e.hasMoreElements(); ) {
            ps = (ParameterSet)e.nextElement();
            // A set left KEEP_CACHED by an earlier pass also survives this one, then reverts to
            // TEMP_CACHED.
            if (ps.cacheMode == KEEP_CACHED)
                ps.cacheMode = TEMP_CACHED;
            else if (ps.cacheMode != PERM_CACHED)
                vToRemove.addElement(Integer.toString(ps.paramSetID));
        }
        for (int i = 0; i < vToRemove.size(); i++)
            hParamSets.remove(vToRemove.elementAt(i));
    }

    /**
     * Removes all saved param sets from the persistence store.
     * All cached ParameterSet objects are also removed.  The cache
     * can be refreshed from the persistence store when calling
     * setCurrent().
     */
    public static void deleteAll() {
        String[] psNames;
        
        // This also drops PERM_CACHED sets. constraints keeps its parent and values until
        // setCurrent(), whose identity check then no longer matches and triggers a fresh load.
        psNames = app.listPersistenceStoreNames(ApplicationData.PERSISTENCE_STORE_PARAM_SET);
        for (int i = 0; i < psNames.length; i++)
            app.deletePersistenceStore(psNames[i]);
        // Clear out cached parameter sets.
        // This new cache can be refreshed
        // automatically from the persistence
        // store when calling setCurrent().
        hParamSets.clear();
    }

    /**
     * Any key not listed, including numbers outside the defined range, defaults to "0".
     */
    private static String getDefaultValue(int key) {
        String retVal = "0";

        switch (key) {
            case GPSSendInterval: retVal = "60"; break;
            case GPSUpdateInterval: retVal = "60"; break;
            case GPSChipsetInterval: retVal = "5"; break;
            case NewVersionURL: retVal = ""; break;
            case MessagesPollInterval: retVal = "30"; break;
            case MessagesTimeout: retVal = "30"; break;
            case StopConsolidation: retVal = "1"; break;
            case Unsuspend: retVal = "1"; break;
            case HttpTimeoutDefault: retVal = "120"; break;

            // "-1" marks "follow ScanOnPromptMode", which setConstraints() resolves.
            case ScanOffPromptMode: retVal = "-1"; break;

            case DisplayPieceTypePU:
            case DisplayPieceTypeDL:
            case DisplayPackageTypePU:
            case DisplayPackageTypeDL: retVal = "1"; break;

            // Set minimum signal strength to 10%.
            case MinSignalStrength: retVal = "10"; break;

            // Set signature capture header text default.
            case SigCaptureHeader: retVal = "Received by: "; break;

            // Set signature capture footer text default.
            case SigCaptureFooter: retVal = ""; break;
                
            // No default Ship-to match regular expression.
            case ShiptoMatchRegExp: retVal = ""; break;
                
            case MenuMaps: retVal = "2"; break;

            case ClearStopAutoPodName: retVal = ""; break;

            case PieceFormatMatchRegExp: retVal = ""; break;
        }
        return retVal;
    }

    /** Returns the ID of this ParameterSet */
    public int getID() {
        return this.paramSetID;
    }

    /**
     * Constraint keys return the values fixed by the last setConstraints(). Other keys are looked
     * up through the current set's chain, then the hard-coded default. Before the first
     * setCurrent(), every key returns its hard-coded default.
     */
    public static String get(int key) {
        return constraints.getValue(key);
    }

    /**
     * Attempts to retrieve the given key's value
     * as an <code>int</code>, failing over to the default value
     * and eventually, 0 if all else fails.
     */
    public static int getInt(int key)
    {
        // A non-numeric value falls back to the default, and a non-numeric default such as the
        // SigCaptureHeader text gives 0.
        int retVal;
        try
        {
            retVal = Integer.parseInt(get(key));
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            try
            {
                retVal = Integer.parseInt(getDefaultValue(key));
            }
            catch (NumberFormatException e2)
            {
                e2.printStackTrace();
                retVal = 0;
            }
        }
        return retVal;
    }

    /**
     * The hard-coded default applies only when neither this set nor any ancestor holds the key. A
     * key present here masks its ancestors, whatever its value.
     */
    private String getValue(int key) {
        String retVal = getDefaultValue(key);
        int index;

        // binarySearch needs keys sorted ascending, which loadConfig and the constraints key array
        // keep.
        index = EcUtil.binarySearch(keys, 0, keys.length, key);
        if (index >= 0)
            retVal = values[index];
        else {
            if (this.hasParent())
                retVal = this.parent.getValue(key);
        }
        return retVal;
    }

    /**
     * Keys not already in this set are ignored, so on constraints only the constraint keys can
     * change.
     */
    private void setValue(int key, String value) {
        int index;

        index = EcUtil.binarySearch(keys, 0, keys.length, key);
        if (index >= 0)
            values[index] = value;
    }

    public static ParameterSet getCurrent() {
        return constraints;
    }

    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    public static ParameterSet setCurrent(int paramSetID) {
        ParameterSet parent = null;
        int cacheMode;

        // Reuse the current set only if the cache still holds that very object. save(),
        // cleanCache() and deleteAll() replace or drop cache entries, which makes this identity
        // test fail and forces a fresh load and a new setConstraints().
        if (constraints.parent != null && constraints.parent.paramSetID == paramSetID && constraints.parent == hParamSets.get(Integer.toString(paramSetID)))
            parent = constraints.parent;
        else {
            cacheMode = TEMP_CACHED;

            // Set 0 and the driver's set are loaded as PERM_CACHED without cleaning. Any other set
            // first evicts the cached sets outside its own cached ancestry.
            if (paramSetID == 0)
                cacheMode = PERM_CACHED;
            else if (paramSetID == driverParamSetID && driverParamSetID != INVALID_ID)
                cacheMode = PERM_CACHED;
            else
                cleanCache(paramSetID);

            parent = loadParamSet(paramSetID, true, cacheMode);
            if (parent == null) {
                // Default parameter set not found, or parent or root chain broken:
                // use hierarchy from driver file or root file.
                if (driverParamSetID != INVALID_ID)
                    parent = loadParamSet(driverParamSetID, true, PERM_CACHED);
                if (parent == null) {
                    parent = loadParamSet(0, false, PERM_CACHED);
                }
            }
            // This runs even when every fallback failed; constraints then hold hard-coded defaults
            // only.
            setConstraints(parent);
        }
        return constraints;
    }

    // This method should never be exposed to UI code, because it can block
    // for long periods of time.
    private static void setConstraints(ParameterSet parent) {
        ParameterSet defaultPS = null;
        
        // Every key not held by constraints is answered through this parent, so assigning it
        // switches all non-constraint values at once.
        constraints.parent = parent;
        constraints.parentParamSetID = (parent != null) ? parent.paramSetID : INVALID_ID;
        // Constraint values come from the driver's set and its ancestors, else from set 0 alone,
        // else from the hard-coded defaults.
        if (driverParamSetID != INVALID_ID)
            defaultPS = loadParamSet(driverParamSetID, true, PERM_CACHED);
        if (defaultPS == null)
            defaultPS = loadParamSet(0, false, PERM_CACHED);
        
        String s;  //Temporary String object used internally

        // Keys are visited in the order of the constraints key array. So GPSUpdateInterval (2) is
        // final before GPSSendInterval (3) uses it as its resolution, and StopConsolidation (35)
        // is final before ChooseComplete (44) reads it.
        for (int i = 0; i < constraints.keys.length; i++)
        {
            switch (constraints.keys[i])
            {
                case UseBarCode:
                {
                    s = (defaultPS != null)
                          ? defaultPS.getValue(constraints.keys[i])
                          : getDefaultValue(constraints.keys[i]);
                    constraints.setValue(constraints.keys[i], s);
                }
                break;
                case GPSSendInterval:
                {
                    System.out.println("setConstraints(): Setting GPSSendInterval:");
                    s = (defaultPS != null)
                          ? defaultPS.getValue(GPSSendInterval)
                          : getDefaultValue(GPSSendInterval);
                    // The send interval is rounded to a multiple of the update interval already
                    // stored in constraints. With an update interval of 60 and a stored send
                    // interval of 90: 90 % 60 = 30, and (90 + 30) / 60 * 60 = 120. A stored 0
                    // takes the default 60, giving 60.
                    s = setIntervalValue(
                        EcUtil.intValue(s),
                        EcUtil.intValue(getDefaultValue(GPSSendInterval)),
                        EcUtil.intValue(constraints.getValue(GPSUpdateInterval)));
                    constraints.setValue(GPSSendInterval, s);
                }
                break;

                case GPSUpdateInterval:
                {
                    System.out.println("setConstraints(): Setting GPSUpdateInterval:");
                    s = (defaultPS != null)
                          ? defaultPS.getValue(GPSUpdateInterval)
                          : getDefaultValue(GPSUpdateInterval);
                    // With resolution 30, a stored 45 gives (45 + 15) / 30 * 30 = 60 and a stored
                    // 40 gives 55 / 30 * 30 = 30. A stored 10 rounds to 0 and is then raised to
                    // 30. A stored 0 uses the default 60.
                    s = setIntervalValue(
                        EcUtil.intValue(s),
                        EcUtil.intValue(getDefaultValue(GPSUpdateInterval)),
                        // Round to a multiple of 30 seconds
                        30);
                    constraints.setValue(GPSUpdateInterval, s);
                }
                break;

                case GPSChipsetInterval:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(GPSChipsetInterval) : getDefaultValue(GPSChipsetInterval);
                    constraints.setValue(GPSChipsetInterval, s);
                }
                break;

                case GPSSendMode:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(GPSSendMode) : getDefaultValue(GPSSendMode);
                    constraints.setValue(GPSSendMode, s);
                }
                break;

                case UpdateMode:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(UpdateMode) : getDefaultValue(UpdateMode);
                    constraints.setValue(UpdateMode, s);
                }
                break;
                case NewVersion:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(NewVersion) : getDefaultValue(NewVersion);
                    constraints.setValue(NewVersion, s);
                }
                break;
                case NewVersionURL:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(NewVersionURL) : getDefaultValue(NewVersionURL);
                    constraints.setValue(NewVersionURL, s);
                }
                break;
                case StopConsolidation:
                {
                    // Only enable stop consolidation if on-demand jobs are NOT enabled.
                    String onDemand = (defaultPS != null) ? defaultPS.getValue(OnDemandJobs) : getDefaultValue(OnDemandJobs);
                    if (onDemand.equals("1"))
                        s = "0";
                    else
                        s = (defaultPS != null) ? defaultPS.getValue(StopConsolidation) : getDefaultValue(StopConsolidation);
                    constraints.setValue(StopConsolidation, s);
                }
                break;
                case MessagesPollInterval:
                {
                    System.out.println("setConstraints(): Setting MessagesPollInterval:");
                    s = (defaultPS != null) ? defaultPS.getValue(MessagesPollInterval) : getDefaultValue(MessagesPollInterval);
                    // Round to a multiple of 30 seconds
                    s = setIntervalValue(EcUtil.intValue(s), EcUtil.intValue(getDefaultValue(MessagesPollInterval)), 30);
                    constraints.setValue(MessagesPollInterval, s);
                }
                break;
                case MessagesTimeout:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(MessagesTimeout) : getDefaultValue(MessagesTimeout);
                    constraints.setValue(MessagesTimeout, s);
                }
                break;
                case Key:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(Key) : getDefaultValue(Key);
                    constraints.setValue(Key, s);
                }
                break;
                case Flash:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(Flash) : getDefaultValue(Flash);
                    constraints.setValue(Flash, s);
                }
                break;
                case Keyboard:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(Keyboard) : getDefaultValue(Keyboard);
                    constraints.setValue(Keyboard, s);
                }
                break;
                case UseGPS:
                {
                    // A device without GPS forces "0", whatever the parameter sets hold.
                    if (app.getDevice().hasGPS())
                    {
                        s = (defaultPS != null) ? defaultPS.getValue(UseGPS) : getDefaultValue(UseGPS);
                    }
                    else
                    {
                        System.out.println("Disabling GPS, since device does not support it");
                        s = "0";
                    }
                    constraints.setValue(UseGPS, s);
                }
                break;
                case GPSConnDelay:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(GPSConnDelay) : getDefaultValue(GPSConnDelay);
                    constraints.setValue(GPSConnDelay, s);
                }
                break;
                case Unsuspend:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(Unsuspend) : getDefaultValue(Unsuspend);
                    constraints.setValue(Unsuspend, s);
                }
                break;
                case ChooseComplete:
                {
                    // This depends on the StopConsolidation value computed earlier in this same
                    // loop, which is "0" whenever OnDemandJobs is "1".
                    s = constraints.getValue(StopConsolidation);
                    if (s.equals("0"))
                        // If stop consolidation is disabled, disable choose complete as well.
                        s = "0";
                    else
                        s = (parent != null) ? parent.getValue(ChooseComplete) : getDefaultValue(ChooseComplete);
                    constraints.setValue(ChooseComplete, s);
                }
                break;
                case OnDemandJobs:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(OnDemandJobs) : getDefaultValue(OnDemandJobs);
                    constraints.setValue(OnDemandJobs, s);
                }
                break;
                case HttpTimeoutDefault:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(HttpTimeoutDefault) : getDefaultValue(HttpTimeoutDefault);
                    constraints.setValue(HttpTimeoutDefault, s);
                }
                break;
                case SendErrorThreshold:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(SendErrorThreshold) : getDefaultValue(SendErrorThreshold);
                    constraints.setValue(SendErrorThreshold, s);
                }
                break;
                case StopConsolidationMinutes:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(StopConsolidationMinutes) : getDefaultValue(StopConsolidationMinutes);
                    constraints.setValue(StopConsolidationMinutes, s);
                }
                break;
                    
                // If the value is "-1", fall back to the ScanOnPromptMode value.
                case ScanOffPromptMode:
                {
                    // The value "-1" means follow ScanOnPromptMode from the same set. When there
                    // is no current set, that default is "0".
                    s = (parent != null) ? parent.getValue(ScanOffPromptMode) : getDefaultValue(ScanOffPromptMode);
                    if (s.equals("-1"))
                    {
                        s = (parent != null) ? parent.getValue(ScanOnPromptMode) : getDefaultValue(ScanOnPromptMode);
                    }
                    constraints.setValue(ScanOffPromptMode, s);
                }
                break;

                case MinSignalStrength:
                {
                    s = (defaultPS != null) ? defaultPS.getValue(MinSignalStrength) : getDefaultValue(MinSignalStrength);
                    constraints.setValue(MinSignalStrength, s);
                }
                break;

                default:
                {
                    s = (defaultPS != null)
                          ? defaultPS.getValue(constraints.keys[i])
                          : getDefaultValue(constraints.keys[i]);
                    constraints.setValue(constraints.keys[i], s);
                }
                break;
            }
        }
    }

    /**
     * Determines a "current value" for an interval parameter.
     * Never return an interval of less than the resolution.
     * @param currentValue the setting indicated by the new parameter set, or 0
     * if there is none
     * @param defaultValue the hard-coded default value, used when currentValue is 0
     * @param resolution the number of seconds which the value is rounded
     * to a multiple of
     */
    private static String setIntervalValue(int currentValue, int defaultValue, int resolution) {
        return setIntervalValue(currentValue, defaultValue, resolution, 0);
    }

    /**
     * Determines a "current value" for an interval parameter.
     * Never return an interval of less than the resolution.
     * @param currentValue the setting indicated by the new parameter set, or 0
     * if there is none
     * @param defaultValue the hard-coded default value, used when currentValue is 0
     * @param resolution the number of seconds which the value is rounded
     * to a multiple of
     * @param minValue the minimum allowed value for this parameter
     */
    private static String setIntervalValue(int currentValue, int defaultValue, int resolution, int minValue) {
        // resolution must be greater than zero, since it is used as a divisor. A currentValue of 0
        // means unset and takes defaultValue, and anything below minValue is raised to it. The
        // result is never below resolution, so with minValue 0 a negative input ends up as one
        // resolution period.
        int newValue;

        newValue = currentValue;
        if (newValue == 0)
            newValue = defaultValue;
        if (newValue < minValue)
            newValue = minValue;
        if ((newValue % resolution) != 0) {
            // Round up or down to nearest multiple of resolution
            newValue = ((int)((float)newValue + ((float)resolution / 2))) / resolution * resolution;
        }

        // Don't allow the interval to be less than one resolution period
        if (newValue < resolution)
            newValue = resolution;

        System.out.println("  setIntervalValue(): currentValue=" + currentValue + ", defaultValue=" + defaultValue + ", resolution=" + resolution + ", newValue=" + newValue);
        return Integer.toString(newValue);
    }

    public Vector getPieceTypes() {
        return getDataVector(PieceTypeItem.class);
    }

    public Vector getPackageTypes() {
        return getDataVector(PackageTypeItem.class);
    }

    public Vector getEventTypes() {
        return getDataVector(EventTypeItem.class);
    }
    // Whether this parameter set (or its parent) has any driver-createable
    // event types, set as events are loaded.
    public boolean hasDriverCreateableEvents() {
        // The own flag applies only when this set has its own event type list. Otherwise the
        // answer comes from the nearest ancestor, or false when there is none.
        boolean hasDEvents = false;
        if (vEventType != null)
            hasDEvents = bDriverCreateableEvents;
        else if (hasParent())
        hasDEvents = parent.hasDriverCreateableEvents();
        return hasDEvents;
    }
    // Whether this parameter set (or its parent) has any late reason
    // event types, set as events are loaded.
    public boolean hasLateReasonEvents() {
        boolean hasLREvents = false;
        if (vEventType != null) {
            hasLREvents = bLateReasonEvents;
        } else if (hasParent())
            hasLREvents = parent.hasLateReasonEvents();
        return hasLREvents;
    }
    public Vector getHubs() {
        return getDataVector(HubItem.class);
    }

    public Vector getEventReasons() {
        return getDataVector(EventReason.class);
    }

    /**
     * Returns this set's own list, else the nearest ancestor's. The result is the stored Vector
     * itself, so changes made by callers affect the cached set. When no set in the chain has a
     * list, an empty Vector is stored on the last set reached and returned from then on. An
     * unknown type gets a new empty Vector that is not stored.
     */
    public Vector getDataVector(Class type) {
        Vector v = null;
        
        if (type == PieceTypeItem.class)
            v = vPieceType;
        else if (type == PackageTypeItem.class)
            v = vPackageType;
        else if (type == EventTypeItem.class)
            v = vEventType;
        else if (type == HubItem.class)
            v = vHub;
        else if (type == EventReason.class)
            v = vEventReason;
        if (v != null)
            return v;
        else {
            if (hasParent())
                return parent.getDataVector(type);
            else {
                v = new Vector();
                if (type == PieceTypeItem.class)
                    vPieceType = v;
                else if (type == PackageTypeItem.class)
                    vPackageType = v;
                else if (type == EventTypeItem.class)
                    vEventType = v;
                else if (type == HubItem.class)
                    vHub = v;
                else if (type == EventReason.class)
                    vEventReason = v;
            }
        }
        return v;
    }

    /**
     * Returns null only for empty data, and the constructor never passes empty data.
     */
    private Vector loadDataVector(Class type, String data) {
        Vector v = null;
        String[] temp;

        // Flags are reset first so they describe only the list being loaded.
        if (type == EventTypeItem.class) {
            bDriverCreateableEvents = false;
            bLateReasonEvents = false;
        }
        if (!EcUtil.isNullEmpty(data)) {
            temp = EcUtil.sSplit(data, "|");
            v = new Vector(temp.length);
            for (int i = 0; i < temp.length; i++) {
                // Empty entries, such as the one in "a||b", are skipped.
                if (temp[i].length() > 0) {
                    Object item = null;
                    if (type == PieceTypeItem.class)
                        item = new PieceTypeItem(temp[i]);
                    else if (type == PackageTypeItem.class)
                        item = new PackageTypeItem(temp[i]);
                    else if (type == EventTypeItem.class) {
                        item = new EventTypeItem(temp[i]);
                        if (((EventTypeItem)item).driverCreateable.equals("1"))
                            bDriverCreateableEvents = true;
                        if (((EventTypeItem)item).lateReason.equals("1"))
                            bLateReasonEvents = true;
                    }
                    else if (type == HubItem.class)
                        item = new HubItem(temp[i]);
                    else if (type == EventReason.class)
                        item = new EventReason(temp[i]);
                    if (item != null)
                        v.addElement(item);
                }
            }
        }
        return v;
    }

    /**
     * Returns the compiled ship-to match regular expression, or null
     * if none is set.
     *
     * @see #getRegExp(int)
     */
    public IRegularExpression getShiptoRegExp() {
        return getRegExp(ShiptoMatchRegExp);
    }

    /**
     * Returns the compiled regular expression used to match scanned
     * piece identifiers, or null if none is set.
     *
     * @see #getRegExp(int)
     */
    public IRegularExpression getPieceFormatRegExp() {
        return getRegExp(PieceFormatMatchRegExp);
    }

    /**
     * Returns the compiled regular expression stored under the given
     * parameter key in this parameter set or its ancestors, or null
     * if none is set.
     * @see #getShiptoRegExp()
     * @see #getPieceFormatRegExp()
     */
    protected IRegularExpression getRegExp(int regExpID)
    {
        int index;
        IRegularExpression regexp = null;

        // When this set holds the key, only its own value is used. A blank value then masks any
        // ancestor's pattern and yields null.
        index = EcUtil.binarySearch(keys, 0, keys.length, regExpID);
        if (index >= 0)
        {
            switch(regExpID)
            {
                case ShiptoMatchRegExp:
                    regexp = shiptoRegEx;
                    break;

                case PieceFormatMatchRegExp:
                    regexp = pieceFormatRegEx;
                    break;
            }
            
            // The compiled pattern is kept per set for the two known keys. A blank pattern keeps
            // null, so it is decoded and checked again on every call. Any other key is compiled
            // afresh on every call.
            if (regexp == null) {
                // Stored patterns must pass through MobileDecode before compiling.
                String temp = EcUtil.MobileDecode(values[index]);
                
                if (temp.trim().length() > 0) {
                    regexp = (IRegularExpression)Factory.getInstance(app.getPlatform(), IRegularExpression.class);
                    if (regexp != null)
                        regexp.compile(temp);
                }
                switch(regExpID)
                {
                    case ShiptoMatchRegExp:
                        shiptoRegEx = regexp;
                        break;

                    case PieceFormatMatchRegExp:
                        pieceFormatRegEx = regexp;
                        break;
                }
            }
        }
        else
        {
            if (this.hasParent())
                regexp = this.parent.getRegExp(regExpID);
        }
        return regexp;
    }
}
