/*
 * Reads ad service settings from AMTRoot as one pipe-separated string and splits it, returning
 * null when the string is empty; for example, "a|b" gives two entries.
 */
package com.evriren.ad_services;

import com.evriren.AMTRoot;

public class AdServicesHelper {

    public static String[] getParams(AdServiceType adServiceType) {
        String[] result = null;

        String params = AMTRoot.getAdServiceParams( adServiceType.ordinal() );

        if ( params.length() > 0 )
            result = params.split("\\|");

        return result;
    }

    public static Boolean isProvided(AdServiceType adServiceType) {
        Boolean result = false;
        String[] params = AdServicesHelper.getParams(adServiceType);

        // A lone "|" splits to an empty array, because split drops trailing empty strings, so it
        // counts as not provided.
        if ( params != null && params.length >= 1 )
            result = true;

        return result;
    }

    public static String[] getTapjoyParams() {
        String[] result = null;

        String params = AMTRoot.getTapjoyParams();

        if ( params.length() > 0 ) {
            result = params.split("\\|");
        }

        return result;
    }
}
