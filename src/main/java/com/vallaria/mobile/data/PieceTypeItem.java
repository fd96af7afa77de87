/*
 * Describes one piece type parsed from a '+'-separated record, with an optional format pattern
 * stored encoded at index 4. The pattern is compiled once, on first request, into a platform
 * regular-expression object from Factory, and is then cached.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.IRegularExpression;

public class PieceTypeItem implements IPersistable {
    public String PieceTypeID;
    public String PieceCode;
    public String RequireSignature;
    public String RequireReturn;

    public String format = "";
    public IRegularExpression   formatRegExp;



    public PieceTypeItem(String str)   {

        String[] arrStr = EcUtil.sSplit(str, "+");
        // With fewer than four parts the ID, code and flag fields stay null.
        if( arrStr.length > 3 ) {
            PieceTypeID = arrStr[0];
            PieceCode = arrStr[1];
            RequireSignature = arrStr[2];
            RequireReturn = arrStr[3];
        }
        if( arrStr.length > 4 ) {
            format = EcUtil.MobileDecode(arrStr[4]);
        }
    }

    public IRegularExpression getFormatRegExp(IApplication application)    {
        // A blank format never builds an object, so the call returns null. If Factory returns
        // null, nothing is cached and the next call tries again.
        if( formatRegExp == null && format.trim().length() > 0 ) {
            formatRegExp = (IRegularExpression)Factory.getInstance(application.getPlatform(),
                            IRegularExpression.class);
            if( formatRegExp != null )
                formatRegExp.compile(format);
        }
        return formatRegExp;
    }

    public String getPersistenceString()    {
        StringBuffer str = new StringBuffer("");
        str.append(PieceTypeID + "+");
        str.append(PieceCode + "+");
        str.append(RequireSignature + "+");
        str.append(RequireReturn + "+");
        str.append(EcUtil.MobileEncode(format) + "+");
        return str.toString();
    }

}

// End of class PieceTypeItem
