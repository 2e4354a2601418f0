// Stand-in for Facebook Audience Network's AdError: the error a failed ad reports.
package com.facebook.ads;

public class AdError {
}
