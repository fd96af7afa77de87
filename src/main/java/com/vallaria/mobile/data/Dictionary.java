package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;

import java.util.Vector;

/** Holds the dictionary vectors (names, addresses, cities, zips, dispatch zones, services). */
public class Dictionary {

    /**
     * These codes must match the cases in selectVector(), clear() and debugPrint(). NUM_TYPES
     * stays one more than the highest code.
     */
    public static final int NAME = 0;

    public static final int ADDRESS = 1;

    public static final int CITY = 2;

    public static final int ZIP = 3;

    public static final int DISPATCH_ZONE = 4;

    public static final int SERVICE = 5;

    public static final int NUM_TYPES = 6;

    /** Default string used to split segments of data. */
    public static final String DEFAULT_DELIMITER = "|";

    /** Singleton. */
    private static Dictionary singleton;

    private Vector vName;

    private Vector vAddress;

    private Vector vCity;

    private Vector vZip;

    private Vector vDispatchZone;

    private Vector vService;

    private Dictionary() {
        vName = new Vector();
        vAddress = new Vector();
        vCity = new Vector();
        vZip = new Vector();
        vDispatchZone = new Vector();
        vService = new Vector();
    }

    public static Dictionary getInstance() {
        if (singleton == null) {
            singleton = new Dictionary();
        }
        return singleton;
    }

    private Vector selectVector(int type) {
        Vector v = null;
        switch (type) {
            case NAME: v = vName; break;
            case ADDRESS: v = vAddress; break;
            case CITY: v = vCity; break;
            case ZIP: v = vZip; break;
            case DISPATCH_ZONE: v = vDispatchZone; break;
            case SERVICE: v = vService; break;
            // An unknown type logs and returns null. Callers then do nothing or return "".
            default: System.err.println("Dictionary type " + type + " not supported");
        }
        return v;
    }

    /**
     * Add the given segment of text to the Dictionary, split by DEFAULT_DELIMITER.
     *
     * @param text          Text to add.
     */
    public void add(int type, String text) {
        add(type, text, DEFAULT_DELIMITER);
    }

    /**
     * Add the given segment of text to the Dictionary.
     *
     * @param text          Text to add.
     * @param delimiter     Segment delimiter used to break up a list into individual elements.
     */
    public void add(int type, String text, String delimiter) {
        Vector v = selectVector(type);
        if (v != null) {
            add(v, text, delimiter);
        }
    }

    private void add(Vector v, String text, String delimiter) {
        // Only one trailing delimiter is stripped: "a|b|" becomes "a|b".
        if (text.endsWith(delimiter)) {
            text = text.substring(0, text.length()-delimiter.length());
        }
        String[] parts = EcUtil.sSplit(text, delimiter);
        // Entries are appended, not replaced, so the new ones get indexes after the existing ones.
        // Call clear() first to reload.
        for (int i=0; i<parts.length; i++) {
            v.addElement(parts[i]);
        }
    }

    /**
     * value is a position in the list; an out-of-range value gives "".
     */
    public String get(int type, int value) {
        String ret = "";
        Vector v = selectVector(type);
        if(v != null) {
            ret = get(v, value);
        }
        return ret;
    }

    public String get(int type, String value) {
        String ret = "";
        
        try {
            // "3" looks up index 3. Non-numeric text is printed and gives "".
            ret = get(type, Integer.parseInt(value));
        }
        catch (NumberFormatException nfEx) {
            nfEx.printStackTrace();
        }
        return ret;
    }

    private String get(Vector v, int value) {
        String ret = "";
        
        if (0 <= value && value < v.size()) {
            ret = (String)v.elementAt(value);
        }
        return ret;
    }

    /**
     * Return the contents of Dictionary using the default delimeter.
     *
     * @return Contents of the dictionary, in one string separated by DEFAULT_DELIMITER.
     * @see #persist(int, String)
     */
    public String persist(int type) {
        return persist(type, DEFAULT_DELIMITER);
    }

    /**
     * Return the contents of Dictionary delimited be the given string.
     *
     * @param delim         A string used to separate the elements.
     * @return Contents of the dictionary, in one string separated by <code>delim</code>.
     * @see #persist(int)
     */
    public String persist(int type, String delim) {
        String ret = "";
        Vector v = selectVector(type);
        if (v != null) {
            ret = persist(v, delim);
        }
        return ret;
    }

    /**
     * Output is the form add() reads back, provided no element contains the delimiter. For
     * example, ["A","B"] gives "A|B" and an empty list gives "".
     */
    private String persist(Vector v, String delim) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<v.size(); i++) {
            if (i > 0) {
                sb.append(delim);
            }
            sb.append((String)v.elementAt(i));
        }
        return sb.toString();
    }

    public void clear(int type) {
        Vector v = selectVector(type);
        if (v != null) {
            v.removeAllElements();
        }
    }

    public void clear() {
        clear(NAME);
        clear(ADDRESS);
        clear(CITY);
        clear(ZIP);
        clear(DISPATCH_ZONE);
        clear(SERVICE);
    }

    public void debugPrint(int type) {
        String typeStr = "";
        switch (type) {
            case NAME: typeStr="NAME"; break;
            case ADDRESS: typeStr="ADDRESS"; break;
            case CITY: typeStr="CITY"; break;
            case ZIP: typeStr="ZIP"; break;
            case DISPATCH_ZONE: typeStr="DISPATCH_ZONE"; break;
            case SERVICE: typeStr="SERVICE"; break;
            default:
                System.err.println("Dictionary type " + type + " not supported");
                return;
        }
        Vector v = selectVector(type);
        System.out.print("Dictionary: " + typeStr + ": " + v.size() + " elements:");
        for (int i=0; i<v.size(); i++) {
            // Prints ten entries per line.
            if (i % 10 == 0) {
                System.out.println();
                System.out.print(" ");
            }
            System.out.print(" " + i + ":'" + v.elementAt(i) + "'");
        }
        System.out.println();
    }
}
