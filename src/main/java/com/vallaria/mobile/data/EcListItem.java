package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;

/**
 * Generic representation of a item in a list, a combo box, a menu, etc.
 * In other words, an object likely to have a String message and some data
 * such as an object, an index, or a flag.
 * The message is stored in an String[] so a message can be multiple lines 
 * or parts, but probably most commonly it's length 1.
 */
public class EcListItem {
    
    /** Parts of the display text for this item. */
    public String[] text;
    
    /** Integer representing an index or perhaps a flag. */
    public int intData;
    
    /** Object to store if needed. */
    public Object objData;
    
    /** For list items that have a checkbox. */
    public boolean bChecked;
    
    /**
     * Construct a new EcListItem with the given text, intData, and objData.
     * @param message
     * @param intData
     * @param objData
     */
    public EcListItem(String message, int intData, Object objData) {
        this(new String[] {message}, intData, objData);
    }
    
    /**
     * Construct a new EcListItem with the given (multiple-part) text, intData, and objData.
     * @param message
     * @param intData
     * @param objData
     */
    public EcListItem(String[] message, int intData, Object objData) {
        this.text = message;
        this.intData = intData;
        this.objData = objData;
    }

    /**
     * Clears out all the entries of text if bAll is true,
     * else clears all entries except the first one.
     * @param bAll
     */
    public void clearText(boolean bAll) {
        for (int i=(bAll?0:1); i<text.length; i++) {
            text[i] = "";
        }
    }

    /**
     * Return the message built from the non-empty text parts,
     * making sure each part is separated by an appropriate whitespace or line feed.
     * @return the joined text parts
     */
    public String toString() {
        String ret = "";
        for (int i=0; i<text.length; i++) {
            if(!EcUtil.isNullEmpty(text[i])) {
                if(ret.length() > 0 && (!ret.endsWith(" ") && !ret.endsWith("\n"))) {
                    ret += " ";
                }
                ret += text[i];
            }
        }
        return ret;
    }
}
