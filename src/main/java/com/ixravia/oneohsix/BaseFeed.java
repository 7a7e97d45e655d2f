package com.ixravia.oneohsix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseFeed {

    /**
     * 1 * 60 * 1000 = 60000 ms, one minute.
     */
    public static final long CACHE_LIFETIME = 1 * 60 * 1000;

    protected static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'Z";

    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(TIME_FORMAT);
    
    // parses feed's date strings, which might end in Z which SimpleDateFormat
    // doesn't like
    protected static Date parseDateString(String dateString) throws ParseException {
        // A string ending "T10:30Z" becomes "T10:30Z+0000", so the quoted literal Z and then the
        // numeric offset both match.
        String utcDateString = dateString;
        if(utcDateString.endsWith("Z")) {
            //parse with a +0000 offset
            utcDateString = dateString + "+0000";
        }
        return sDateFormat.parse(utcDateString);  
    }


}
