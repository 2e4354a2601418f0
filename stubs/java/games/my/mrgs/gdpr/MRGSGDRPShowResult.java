// Stand-in for MRGS GDPR's show result: the user accepted the agreement.
package games.my.mrgs.gdpr;

public class MRGSGDRPShowResult {
}
