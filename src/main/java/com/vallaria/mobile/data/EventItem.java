package com.vallaria.mobile.data;

/**
 * Interface to be implemented by any class that wishes to display 
 * an event to the user 
 */
public interface EventItem {

    /**
     * returns the default display string for an item
     * @return
     */
    public String getDisplayString();
    
    /**
     * returns a mode appropriate display string for an item
     * @return
     */
    public String getDisplayString(int iMode);

    /**
     * returns the update string for an item
     * @return
     */
    public String getUpdateString();
}
