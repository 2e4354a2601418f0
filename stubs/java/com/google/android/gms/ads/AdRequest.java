// Stand-in for Google Mobile Ads' AdRequest: a plain ad request built by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() { return new AdRequest(); }
	}
}
