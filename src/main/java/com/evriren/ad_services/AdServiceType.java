/*
 * Ad service identifiers; numAdServices has ordinal 5, the count of entries before it.
 */
package com.evriren.ad_services;

public enum AdServiceType {
    asUnity,
    asAdMob,
    asTapligh,
    asFacebook,
    asAppLovin,

    numAdServices
}
