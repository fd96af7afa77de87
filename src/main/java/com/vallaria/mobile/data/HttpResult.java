package com.vallaria.mobile.data;

/**
 * Wrapper class for the data returned by an HTTP transaction.
 */
public class HttpResult {

    public String response;

    public int statusCode;

    public String statusMessage;
        
    public int sessionDuration;

    /**
     * Return true if HTTP status is 200 and response is not null or "Error".
     */
    public boolean httpOK() {
        return httpOK(false);
    }

    /**
     * Return true if HTTP status is 200 and response is not null or "Error".
     * If bAllowEmpty==true, then response.trim().length() can be empty.
     */
    public boolean httpOK(boolean bAllowEmpty) {
        boolean bOK = true;
        if (statusCode != 200) {
            bOK = false;
            System.out.println("HttpResult.httpOK(): HTTP status=" + statusCode + " " + statusMessage);
        }
        else if (response == null) {
            bOK = false;
            System.out.println("HttpResult.httpOK(): HTTP response is null");
        }
        else if (response.equalsIgnoreCase("Error")) {
            bOK = false;
            System.out.println("HttpResult.httpOK(): HTTP response=" + response);
        }
        else if (response.trim().length() == 0) {
            bOK = bAllowEmpty;
            System.out.println("HttpResult.httpOK(): HTTP response is empty");
        }
        return bOK;
    }
}
