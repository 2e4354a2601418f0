// Stand-in for MRGS GDPR's accepted agreement: an agreement the user accepted.
package games.my.mrgs.gdpr;

public class MRGSGDPRAgreement {
}
