// Stand-in for Facebook Audience Network's AdSettings: records the data processing options it is given.
package com.facebook.ads;

public class AdSettings {
	private static String[] sDataProcessingOptions;

	public static void setDataProcessingOptions(String[] options) { sDataProcessingOptions = options; }
}
