// Stand-in for MRGS's platform enum: the platforms MRGS runs on.
package games.my.mrgs;

public enum MRGSPlatform {
	ANDROID
}
