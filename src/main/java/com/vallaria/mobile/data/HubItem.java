package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

public class HubItem implements IPersistable {
    
    public String _text;
    
    public String hubID;
    
    public String description;
    
    public HubItem(String s) {
        _text = s;
        String[] f = EcUtil.sSplit(s, "+");
        if (f.length >= 2) {
            hubID = f[0];
            description = f[1];
        }                
    }
    
    /**
     * Return the description, which is used in the hub list.
     * @return
     */
    public String toString() {
        return description;
    }

    /**
     * IPersistable interface method to store the data.
     */
    public String getPersistenceString() {
        StringBuffer sb = new StringBuffer();
        sb.append(hubID).append("+");
        sb.append(description).append("+");
        return sb.toString();
    }
}
