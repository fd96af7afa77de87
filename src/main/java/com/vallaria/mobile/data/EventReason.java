package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

public class EventReason implements IPersistable {

    public static final String FIELD_DELIMITER = "+";

	public String reasonID = "";

	public String reasonCode = "";

	public String description = "";

	/**
	 * Construct and initialize all the fields from the given line,
	 * assuming a particular pattern of fields delimited by FIELD_DELIMITER.
	 */
	public EventReason(String line) {
		String[] f = EcUtil.sSplit(line, FIELD_DELIMITER);
		if (f.length > 2) {
			reasonID = f[0];
			reasonCode = f[1];
			description = f[2];
		}
	}
	
	public String toString() {
		return reasonCode;
	}
        
    /** IPersistable interface method to store the data. */
    public String getPersistenceString() {
        return reasonID + FIELD_DELIMITER + reasonCode + FIELD_DELIMITER + description;    
    }
}
