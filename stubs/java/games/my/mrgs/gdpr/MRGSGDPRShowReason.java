// Stand-in for MRGS GDPR's show reason: why the agreement must be shown, or NONE.
package games.my.mrgs.gdpr;

public enum MRGSGDPRShowReason {
	NONE,
	INITIAL,
	VERSION_UPDATE,
	PUBLISHER_UPDATE
}
