// Stand-in for Facebook Audience Network's AdSettings: takes the data processing options.
package com.facebook.ads;

public class AdSettings {
	public static void setDataProcessingOptions(String[] options) {}
}
