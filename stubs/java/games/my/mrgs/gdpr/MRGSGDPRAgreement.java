// Stand-in for MRGS GDPR's accepted agreement: which app's agreement was accepted and when.
package games.my.mrgs.gdpr;

public class MRGSGDPRAgreement {
	public final String appId;
	public final long acceptedAt;

	MRGSGDPRAgreement(String appId, long acceptedAt) {
		this.appId = appId;
		this.acceptedAt = acceptedAt;
	}
}
