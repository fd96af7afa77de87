/*
 * Parses a "+"-separated string into an ID and a description, then writes both back in that order,
 * each followed by "+".
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

public class PackageTypeItem implements IPersistable {
	public String Description;
	public String _text;

	public PackageTypeItem(String text) {
		_text = text;
		final String[] parts = EcUtil.sSplit(text,"+");
		// With fewer than two parts, both fields stay null, and any parts after the second are
		// ignored.
		if (parts.length >= 2) {
	        PackageTypeID = parts[0];
	        Description = parts[1];
		}
	}
    
    public String getPersistenceString() {
        StringBuffer returnValue = new StringBuffer("");
        // A null field is appended as the text "null".
        returnValue.append(PackageTypeID + "+");
        returnValue.append(Description + "+");
        return returnValue.toString();
    }
	
	public String PackageTypeID;
}
