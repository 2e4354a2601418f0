// Stand-in for MRGS GDPR's show result: the agreement the user accepted.
package games.my.mrgs.gdpr;

public class MRGSGDRPShowResult {
	public final MRGSGDPRAgreement agreement;

	MRGSGDRPShowResult(MRGSGDPRAgreement agreement) {
		this.agreement = agreement;
	}
}
